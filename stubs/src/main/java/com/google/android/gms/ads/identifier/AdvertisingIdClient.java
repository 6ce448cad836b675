/*
 * Stand-in (stubs/) for com.google.android.gms.ads.identifier.AdvertisingIdClient of
 * play-services-ads (not served): there is no advertising id here; asking for one fails as it does
 * on a device without Google Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }

    public static final class Info {
        private Info() {
        }

        public String getId() {
            return null;
        }
    }
}

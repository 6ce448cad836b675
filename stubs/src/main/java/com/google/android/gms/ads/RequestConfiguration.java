/*
 * Stand-in (stubs/) for com.google.android.gms.ads.RequestConfiguration of play-services-ads (not
 * served): the settings go nowhere (there is no ad server here).
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    RequestConfiguration() {
    }

    public static class Builder {
        public Builder setTagForChildDirectedTreatment(int tag) {
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

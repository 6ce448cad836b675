/*
 * Stand-in (stubs/) for com.mopub.nativeads.RequestParameters of the MoPub SDK (not served).
 */
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    RequestParameters() {
    }

    public enum NativeAdAsset {
        TITLE,
        CALL_TO_ACTION_TEXT,
        ICON_IMAGE,
        STAR_RATING
    }

    public static final class Builder {
        /**
         * The assets are ignored here, unlike the SDK, which keeps them.
         */
        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}

/*
 * Stand-in (stubs/) for com.mopub.common.SdkConfiguration of the MoPub SDK (not served).
 */
package com.mopub.common;

public class SdkConfiguration {
    SdkConfiguration() {
    }

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}

/*
 * Stand-in (stubs/) for com.mopub.mobileads.MoPubErrorCode of the MoPub SDK (not served). The app
 * reads ordinal 1 as no fill and 2 as an invalid request; every load here ends in NO_FILL.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    INTERNAL_ERROR,
    NO_FILL,
    SERVER_ERROR,
    NETWORK_NO_FILL,
    ADAPTER_CONFIGURATION_ERROR,
    VIDEO_PLAYBACK_ERROR,
    NETWORK_TIMEOUT
}

/*
 * Stand-in (stubs/) for com.mopub.nativeads.NativeErrorCode of the MoPub SDK (not served).
 */
package com.mopub.nativeads;

public enum NativeErrorCode {
    UNSPECIFIED,
    NETWORK_NO_FILL,
    CONNECTION_ERROR,
    INVALID_REQUEST_URL,
    NATIVE_ADAPTER_CONFIGURATION_ERROR
}

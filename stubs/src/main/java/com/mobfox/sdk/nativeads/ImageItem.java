/*
 * Stand-in (stubs/) for com.mobfox.sdk.nativeads.ImageItem of the MobFox SDK (not served).
 */
package com.mobfox.sdk.nativeads;

public interface ImageItem {
    String getType();

    String getUrl();
}

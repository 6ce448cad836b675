/*
 * Stand-in (stubs/) for com.mobfox.sdk.nativeads.TextItem of the MobFox SDK (not served).
 */
package com.mobfox.sdk.nativeads;

public interface TextItem {
    String getType();

    String getText();
}

/*
 * Stand-in (stubs/) for com.applovin.sdk.AppLovinSdkSettings of the AppLovin SDK (not served):
 * settings that nothing reads.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    AppLovinSdkSettings() {
    }

    public void setVerboseLogging(boolean enabled) {
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
    }

    public void setMuted(boolean muted) {
    }
}

/*
 * Stand-in (stubs/) for com.applovin.sdk.AppLovinSdkConfiguration of the AppLovin SDK (not served).
 */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}

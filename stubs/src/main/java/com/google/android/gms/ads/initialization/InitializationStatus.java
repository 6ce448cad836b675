/*
 * Stand-in (stubs/) for com.google.android.gms.ads.initialization.InitializationStatus of
 * play-services-ads (not served).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

/*
 * Sets up the two ad SDKs and keeps their sound state in line with a saved preference. initialize
 * applies an AdMob request configuration and starts AdMob and AppLovin. Each SDK's completion
 * callback then applies the interstitial mute preference, and setMuted2 changes both SDKs later.
 */
package tw.mivetra.easyreader;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Arrays;

import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

public abstract class AdUtils {
    private static RequestConfiguration createRequestConfiguration(Context context) {
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // -1 marks both the child-directed and the under-age tags as unspecified in AdMob's
        // request configuration.
        builder.setTagForChildDirectedTreatment(-1);
        builder.setTagForUnderAgeOfConsent(-1);
        // Test device ids, and AppLovin's creative debugger below, are enabled only when
        // AppUtils.isSyncReady returns true.
        if (AppUtils.isSyncReady(context)) {
            builder.setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID_1", "YOUR_TEST_DEVICE_ID_2"));
        }

        return builder.build();
    }

    public static boolean initialize(Context context) {
        MobileAds.setRequestConfiguration(createRequestConfiguration(context));
        // Mute state is applied in the completion callback, after AdMob finishes initialising.
        MobileAds.initialize(context, (initializationStatus) -> {
             applyMuteState(context, initializationStatus);
        });
        initAppLovin(context);
        // Returns true whatever the SDKs later report.
        return true;
    }

    private static void initAppLovin(Context context) {
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(false);
        AppLovinSdk.getInstance(context).getSettings().setCreativeDebuggerEnabled(AppUtils.isSyncReady(context));
        AppLovinSdk.initializeSdk(context, (configuration) -> {
             configureAppLovinPrivacy(context, configuration);
        });
    }

    private static void applyMuteState(Context context, InitializationStatus initializationStatus) {
        boolean muted = PrefsHelper.getInstance(context).isInterstitialMuteFirst();
        MobileAds.setAppMuted(muted);
        // Muted means volume 0; otherwise AdMob plays at 0.1, a tenth of full app volume.
        MobileAds.setAppVolume(muted ? 0.0F : 0.1F);
    }

    private static void configureAppLovinPrivacy(Context context, AppLovinSdkConfiguration configuration) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
        AppLovinPrivacySettings.setDoNotSell(true, context);
        AppLovinSdk.getInstance(context).getSettings().setMuted(PrefsHelper.getInstance(context).isInterstitialMuteFirst());
    }

    public static void setMuted2(Context context, boolean muted) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(muted);
        MobileAds.setAppMuted(muted);
        MobileAds.setAppVolume(muted ? 0.0F : 0.1F);
    }
}

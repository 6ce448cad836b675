/*
 * Connects the AdMob rewarded video instance to MoPub's custom rewarded video event.
 * checkAndInitializeSdk stores the activity and installs a listener on the shared RewardedVideoAd.
 * That listener forwards load, start, click, close and reward events to MoPubRewardedVideoManager
 * under this class and one fixed network ID. loadWithSdkInitialized either reports an already
 * loaded video at once or requests one, and in that case the result reaches MoPub only through the
 * listener. hasVideoAvailable and showVideo depend on the stored activity, which onInvalidate
 * clears. A static lifecycle listener passes pause, resume and destroy on to the rewarded video
 * instance.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Map;

class MopubGpsCustomRewardedAd extends CustomEventRewardedVideo {

    /**
     * Set by both initialization and load and cleared by onInvalidate; while it is null,
     * hasVideoAvailable returns false.
     */
    private Activity activity = null;
    /**
     * A single static instance, shared by every object of this class.
     */
    private static final LifecycleListener lifecycleListener = new MyLifecycleListener();

    public MopubGpsCustomRewardedAd() {}

    /**
     * Remembers the current Activity and forwards the AdMob rewarded video
     * events to MoPub.
     *
     * @return always true
     */
    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {
        this.activity = launcherActivity;
        // getRewardedVideoAdInstance returns a shared instance, so a later
        // setRewardedVideoAdListener call puts a new listener in place of this one.
        RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(launcherActivity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The reward type passes through, but the amount is always reported as 1; for
                // example, an item of type "coins" with amount 10 becomes success("coins", 1).
                MoPubRewardedVideoManager.onRewardedVideoCompleted(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000", MoPubReward.success(rewardItem.getType(), 1));
            }

            @Override
            public void onRewardedVideoAdClosed() {
                MoPubRewardedVideoManager.onRewardedVideoClosed(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000");

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // Every AdMob failure code i is reported to MoPub as NETWORK_NO_FILL.
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000", MoPubErrorCode.NETWORK_NO_FILL);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // Leaving the application is reported to MoPub as a click.
                MoPubRewardedVideoManager.onRewardedVideoClicked(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000");
            }

            // Opening is not forwarded; MoPub learns of playback through onRewardedVideoStarted
            // instead.
            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {
                MoPubRewardedVideoManager.onRewardedVideoStarted(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000");
            }
        });

        // Returns true unconditionally, so MoPub goes straight on to loadWithSdkInitialized.
        return true;
    }

    /**
     * Reports success if a video is already loaded, otherwise requests one from AdMob.
     */
    @Override
    protected void loadWithSdkInitialized(final Activity launcherActivity,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {
        this.activity = launcherActivity;
        final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(launcherActivity);
        if (rewardedVideoAd == null) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000", MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }

        // The check and the request run on the handler's thread, and an outcome from loadAd is
        // reported by the listener installed in checkAndInitializeSdk, not here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An already loaded video is reported as a success without sending a new request.
                if (rewardedVideoAd.isLoaded()) {
                    MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000");
                } else {

                    AdRequest adRequest = new AdRequest.Builder().build();
                    rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", adRequest);
                }
            }
        });
    }

    @Override
    protected boolean hasVideoAvailable() {
        boolean available = false;
        // A finishing activity, or one cleared by onInvalidate, makes the video count as
        // unavailable.
        if ( activity != null && ! activity.isFinishing() ) {
            RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            available = rewardedVideoAd != null && rewardedVideoAd.isLoaded();
        }

        return available;
    }

    /**
     * A Handler with no arguments binds to the Looper of the thread that creates this object, and
     * field initializers run before any method, so the handler already exists by the time load
     * posts to it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void showVideo() {
        // If no video is available, MoPub receives VIDEO_PLAYBACK_ERROR and show is never called.
        if (!hasVideoAvailable()) {
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000", MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            return ;
        }

        RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        if (rewardedVideoAd == null) {
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(MopubGpsCustomRewardedAd.class, "ca-app-pub-0000000000000000/0000000000", MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        } else {
            rewardedVideoAd.show();
        }
    }

    @Override
    protected void onInvalidate() {
        // After this, hasVideoAvailable returns false and showVideo reports a playback error until
        // a new init or load sets the activity again.
        activity = null;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    @Override
    protected String getAdNetworkId() {
        // The same ID string appears in every MoPubRewardedVideoManager call, so MoPub can match
        // those events to this network.
        return "ca-app-pub-0000000000000000/0000000000";
    }

    private static final class MyLifecycleListener implements LifecycleListener {
        @Override
        public void onCreate(final Activity activity) {
            // Do nothing
        }

        @Override
        public void onStart(Activity activity) {
            // Do nothing
        }

        @Override
        public void onRestart(Activity activity) {
            // Do nothing
        }

        @Override
        public void onStop(Activity activity) {
            // Do nothing
        }

        @Override
        public void onDestroy(Activity activity) {
            // Activity destruction releases the rewarded video instance for that activity.
            RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            if ( rewardedVideoAd != null ) {
                rewardedVideoAd.destroy(activity);
            }
        }

    /**
     * Resume and pause are passed on to the rewarded video instance so that its state follows the
     * host activity.
     */
    @Override
    public void onResume(Activity activity) {
        RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        if ( rewardedVideoAd != null ) {
            rewardedVideoAd.resume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        if ( rewardedVideoAd != null ) {
            rewardedVideoAd.pause(activity);
        }

    }

        @Override
        public void onBackPressed(Activity activity) {
            // Do nothing
        }
    }

}

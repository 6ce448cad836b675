package tw.mivetra.easyreader;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application. Every member is static: callers never cast getApplication() to it. One pool
 * runs all background work whatever name a caller asks for it by; one executor posts to the main
 * thread. Visibility follows the activities' lifecycle callbacks.
 */
public class NovelApp extends Application {

    private static final String CHANNEL_ID = "tw.mivetra.easyreader.channel.GENERAL";
    private static final String CHANNEL_DOWNLOAD = "tw.mivetra.easyreader.channel.DOWNLOAD";
    private static final String CHANNEL_SYNC = "tw.mivetra.easyreader.channel.SYNC";
    private static final String CHANNEL_MESSAGE = "tw.mivetra.easyreader.channel.MESSAGE";

    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "NovelApp-" + threadCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Executor MAIN_EXECUTOR = MAIN_HANDLER::post;

    private static NovelApp instance;
    private static volatile boolean initialised = false;
    private static volatile boolean visible = false;
    private static final AtomicInteger activities = new AtomicInteger();

    /** window brightness last applied, 0..1, or -1 for the system's */
    private static volatile float brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    private static volatile boolean adPass = false;
    private static volatile boolean adScreenActive = false;
    private static volatile boolean ttsRunning = false;
    private static Drawable coverDrawable;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { activities.incrementAndGet(); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { activityResumed(); }
            @Override public void onActivityPaused(Activity a) { activityPaused(); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { activities.decrementAndGet(); }
        });
        createNotificationChannels(this);
    }

    /**
     * Called by the splash once its checks pass; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (initialised) return;
        initialised = true;
        createNotificationChannels(context.getApplicationContext());
    }

    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.noti_channel_general), NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_DOWNLOAD, context.getString(R.string.noti_channel_download), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_SYNC, context.getString(R.string.noti_channel_sync), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGE, context.getString(R.string.noti_channel_message), NotificationManager.IMPORTANCE_DEFAULT));
    }

    // executors: one pool under the names callers use most

    public static Executor getExecutor() { return EXECUTOR; }
    public static Executor getBackgroundExecutor() { return EXECUTOR; }
    public static Executor backgroundExecutor() { return EXECUTOR; }
    public static Executor executor() { return EXECUTOR; }
    public static Executor ioExecutor() { return EXECUTOR; }
    public static Executor getIoExecutor() { return EXECUTOR; }
    public static Executor getDbExecutor() { return EXECUTOR; }
    public static Executor getDatabaseExecutor() { return EXECUTOR; }
    public static Executor getAThreadExecutor() { return EXECUTOR; }
    public static Executor diskIO() { return EXECUTOR; }
    public static Executor getDiskExecutor() { return EXECUTOR; }
    public static Executor diskExecutor() { return EXECUTOR; }
    public static Executor networkExecutor() { return EXECUTOR; }
    public static Executor getNetworkExecutor() { return EXECUTOR; }

    public static Executor mainExecutor() { return MAIN_EXECUTOR; }

    public static void runInBackground(Runnable r) { EXECUTOR.execute(r); }

    // visibility

    public static void activityResumed() { visible = true; }

    public static void activityPaused() { visible = false; }

    public static boolean isAppVisible() { return visible; }

    public static boolean hasActivities() { return activities.get() > 0; }

    // notification channels

    public static String getNotificationChannelId() { return CHANNEL_ID; }

    public static String getDownloadChannelId() { return CHANNEL_DOWNLOAD; }

    public static String getSyncChannelId() { return CHANNEL_SYNC; }

    public static String getMessageChannelId() { return CHANNEL_MESSAGE; }

    // brightness

    /** Gives the window's brightness back to the system. */
    public static void useSystemBrightness(Context context) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            a.getWindow().setAttributes(lp);
        }
    }

    /**
     * Remembers the window brightness (0..1) the reader applied; system true means the system's
     * own brightness is in use, which is kept as -1.
     */
    public static void setBrightness(float value, boolean system) {
        brightness = system ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : value;
    }

    public static float getBrightness() { return brightness; }

    // ads

    /** Ads are allowed unless the user holds an ad pass. */
    public static boolean isAdAllowed() { return !adPass; }

    public static void setAdPass(boolean pass) {
        adPass = pass;
        adScreenActive = !pass;
    }

    /**
     * Whether the ad screen is active; consume true clears the mark so that only one caller acts
     * on it.
     */
    public static synchronized boolean isAdScreenActive(boolean consume) {
        boolean active = adScreenActive;
        if (consume) adScreenActive = false;
        return active;
    }

    public static boolean isAdScreenEnabled() { return !adPass; }

    // reading and TTS

    public static boolean isTtsRunning() { return ttsRunning; }

    /** Set by service.TTSService while it speaks. */
    public static void setTtsRunning(boolean running) { ttsRunning = running; }

    /** Text to speech needs a running speech service; none runs without one being bound. */
    public static boolean isTtsAvailable() { return ttsRunning; }

    // misc

    /** Sync runs through the separate sync-agent app, so it is on when that app is installed. */
    public static boolean isSyncEnabled() {
        if (instance == null) return false;
        try {
            instance.getPackageManager().getPackageInfo("tw.mivetra.easyreader.sync.syncagentgoogledrive", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebugBuild() {
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isLargeScreen() {
        return instance != null && (instance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The app's log file, or null when there is none yet. */
    public static String getLogFilePath() {
        if (instance == null) return null;
        File f = new File(instance.getFilesDir(), "log/app.log");
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /** The drawable shown while a cover loads and when it fails; made once. */
    public static synchronized Drawable getCoverDrawable(Context context) {
        if (coverDrawable == null) {
            coverDrawable = ContextCompat.getDrawable(context.getApplicationContext(), R.mipmap.ic_launcher);
        }
        return coverDrawable;
    }
}

package tw.mivetra.easyreader;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

/**
 * The app as Robolectric hosts it. On a device the manifest merger adds androidx.startup's
 * InitializationProvider, which starts WorkManager before the application's onCreate; Robolectric
 * starts no manifest provider, so this does that step. The previous test's WorkManager is dropped
 * first, as its statics outlive that test's application.
 */
public class HostNovelApp extends NovelApp {

    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}

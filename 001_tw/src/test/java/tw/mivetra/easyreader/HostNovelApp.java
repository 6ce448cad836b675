package tw.mivetra.easyreader;

import android.os.Environment;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * The app as Robolectric hosts it. On a device the manifest merger adds androidx.startup's
 * InitializationProvider, which starts WorkManager before the application's onCreate; Robolectric
 * starts no manifest provider, so this does that step. The previous test's WorkManager is dropped
 * first (initialize would reuse its default instance, with that test's application), as its statics outlive that test's application; so are the previous PrefsHelper and
 * databases, which hold that application's files (a new process starts without them; an earlier
 * test's screens would go on observing a shared database). A device has its
 * shared storage mounted; Robolectric reports it removed unless told.
 */
public class HostNovelApp extends NovelApp {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MyDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(MyDatabase.class, "cacheInstance", null);
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}

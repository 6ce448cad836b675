/*
 * Holds three executors handed out by plain getters: a single-thread executor for disk work, a
 * fixed pool of five threads for other background work, and one that runs tasks on the Android
 * main thread. Every AppExecutors instance starts its own thread pools, so each extra instance
 * adds another set of threads.
 */
package tw.mivetra.easyreader.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    private final Executor diskIOExecutor;
    private final Executor mainThreadExecutor;
    private final Executor backgroundExecutor;

    public AppExecutors() {
        this.diskIOExecutor = new DiskIOThreadExecutor();
        // At most five tasks run at once. Further tasks wait in the pool's queue until a thread is
        // free.
        this.backgroundExecutor = Executors.newFixedThreadPool(5);
        this.mainThreadExecutor = new MainThreadExecutor();
    }

    public Executor getDiskIOExecutor() {
        return diskIOExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * Wraps a single-thread executor, so disk tasks run one at a time in the order they were
     * submitted.
     */
    private static class DiskIOThreadExecutor implements Executor {
        private final Executor executor;

        public DiskIOThreadExecutor() {
            this.executor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void execute(@NonNull Runnable command) {
            executor.execute(command);
        }
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            // The runnable is queued on the main looper and runs later, even when execute is
            // itself called on the main thread.
            handler.post(command);
        }
    }

}

package tw.mivetra.easyreader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A started service that runs the intents it is given one after another, in the order they came,
 * on one background thread, and stops itself when none is left. A start that isRedundantStart
 * refuses is dropped.
 */
public abstract class MyJobService extends Service {

    /**
     * Shared by the services and their static helpers to keep scheduling steps apart.
     */
    public static final Object LOCK = new Object();

    private static final Set<Class<?>> running = new HashSet<>();

    private ExecutorService worker;
    private final AtomicInteger pending = new AtomicInteger();

    public static void enqueueWork(Context context, Class<? extends MyJobService> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setClass(context, cls));
    }

    public static void enqueue(Context context, Class<? extends MyJobService> cls, int jobId, Intent work) {
        enqueueWork(context, cls, jobId, work);
    }

    /**
     * Whether a service of that class has been created and not yet destroyed.
     */
    public static boolean isRunning(Context context, Class<? extends MyJobService> cls) {
        synchronized (running) {
            return running.contains(cls);
        }
    }

    /**
     * Runs on the worker thread, once for each queued intent.
     */
    protected abstract void onHandleWork(Intent intent);

    /**
     * Runs on the main thread when the service is created, before any work.
     */
    protected void onJobCreate() {
    }

    /**
     * Runs on the main thread after onJobCreate, to put the service in the foreground.
     */
    protected void startForegroundNotification() {
    }

    /**
     * Runs on the worker thread after the last queued intent, before the service stops itself.
     */
    protected void onJobStopped() {
    }

    /**
     * Runs on the main thread when the service is destroyed.
     */
    protected void onJobDestroy() {
    }

    /**
     * True drops that start instead of queueing it.
     */
    protected boolean isRedundantStart(Intent intent, int startId) {
        return false;
    }

    /**
     * True asks the system to deliver the intent again if the process dies while it waits or runs.
     */
    protected boolean isPersistent() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        synchronized (running) {
            running.add(getClass());
        }
        onJobCreate();
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || isRedundantStart(intent, startId)) {
            if (pending.get() == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        pending.incrementAndGet();
        worker.execute(() -> runWork(intent, startId));
        return isPersistent() ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    private void runWork(Intent intent, int startId) {
        try {
            onHandleWork(intent);
        } finally {
            if (pending.decrementAndGet() == 0) {
                onJobStopped();
                stopSelf(startId);
            }
        }
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        synchronized (running) {
            running.remove(getClass());
        }
        onJobDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

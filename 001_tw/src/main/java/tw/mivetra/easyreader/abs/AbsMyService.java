package tw.mivetra.easyreader.abs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start commands run one at a time on a HandlerThread. Longer work goes to an executor that by
 * default has one thread, so tasks also run in order.
 */
public abstract class AbsMyService extends Service {

    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private volatile ExecutorService executor;
    private static volatile PowerManager.WakeLock wakeLock = null;

    protected boolean started = false;
    protected int startId = -1;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            // A null intent yields command -1, and subclasses must accept that value.
            int cmd = intent != null ? intent.getIntExtra("tw.mivetra.easyreader.services.EXTRA_CMD", -1) : -1;
            // Holds the start id of the command being handled; each new message overwrites it.
            startId = msg.arg1;

            handleCommand(cmd, intent);
        }
    }

    protected abstract void handleCommand(int cmd, Intent intent);

    protected final void execute(Runnable runnable) {
        // After onDestroy the executor is shut down and submit rejects new tasks. Use
        // isExecutorStopped to check first.
        executor.submit(runnable);
    }

    protected final boolean isExecutorStopped() {
        return executor.isTerminated() || executor.isShutdown();
    }

    protected int getThreadPoolSize() {
        return 1;
    }

    protected int getStartMode() {
        // The system does not recreate the service after killing it unless start requests are
        // pending.
        return START_NOT_STICKY;
    }

    protected abstract String getWakeLockName();

    protected abstract String getServiceName();

    protected abstract int getCommandId();

    protected abstract int getRequestCode();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread(getServiceName());
        thread.start();

        executor = Executors.newFixedThreadPool(getThreadPoolSize());
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        Log.i(getServiceName(), "Service is started");
    }

    @Override
    public void onDestroy() {
        // Looper.quit drops messages not yet handled, while shutdown still lets queued executor
        // tasks finish.
        acquireWakeLock(this, getWakeLockName(), false);
        looper.quit();
        executor.shutdown();

        Log.i(getServiceName(), "Service is stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock(this, getWakeLockName(), true);
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        return getStartMode();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        acquireWakeLock(this, getWakeLockName(), false);
        Log.i(getServiceName(), "Service is forced stopped. Restart it.");
        Context c = getApplicationContext();
        if (c != null) {
            long currentTime = System.currentTimeMillis();
            AlarmManager alarmMgr = (AlarmManager) c.getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(c, this.getClass());
            // Command 999 marks a start caused by this restart.
            intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 999);
            prepareRestartIntent(intent);
            PendingIntent alarmIntent = PendingIntent.getService(c, getRequestCode(), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // Any earlier alarm for the same request code is cancelled before the new one is set.
            alarmMgr.cancel(alarmIntent);
            // From KitKat set() may be delayed, so setExact keeps the restart at about 2000 ms.
            // For example, a removal at t schedules t + 2000, and RTC_WAKEUP wakes the device for
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, currentTime + 2000, alarmIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, currentTime + 2000, alarmIntent);
            }
        }

        super.onTaskRemoved(rootIntent);
    }

    protected void prepareRestartIntent(Intent intent) {
    }

    /**
     * One static lock is shared by every subclass and is created with the tag of its first caller.
     * Because it is not reference counted, a single release undoes any number of acquires.
     */
    private static synchronized void acquireWakeLock(Context context, String tag,
                                                     boolean isAcquire) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock != null) {
            if (isAcquire) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }
}

/*
 * Turns pause, retry, resume and clear broadcasts for the download queue into database updates
 * plus a start or stop of the download service. Each factory builds an intent limited to this
 * app's package, with its own action and a message code from 1 to 4. onReceive switches only on
 * that code.
 */
package tw.mivetra.easyreader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.DownloadService;

public class DownloadServiceReceiver extends BroadcastReceiver {

    public static Intent createPauseAllIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.PAUSE_ALL");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 1);
        return intent;
    }

    public static Intent createRetryAllIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.RETRY_ALL");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 2);
        return intent;
    }

    public static Intent createResumeAllIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.RESUME_ALL");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 3);
        return intent;
    }

    public static Intent createClearAllIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.CLEAR_ALL");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 4);
        return intent;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing code gives -1 and does nothing. The action string is not checked.
        int msg = intent.getIntExtra("tw.mivetra.easyreader.EXTRA_MSG", -1);
        switch (msg) {
            case 1:
                // Database work runs as a task on the app executor, not on the receiver's thread.
                // Within each task the queue is changed first, then the service is started or
                // stopped.
                NovelApp.getExecutor().execute(() -> {
                    MyDatabase.getInstance(context).dlQueueDao().pauseAll();
                    // Pause and clear stop the service. Retry and resume, below, start it.
                    DownloadService.sendStopCommand(context);
                });
                break;
            case 2:
                NovelApp.getExecutor().execute(() -> {
                    MyDatabase.getInstance(context).dlQueueDao().retryAll();
                    DownloadService.start(context);
                });
                break;
            case 3:
                NovelApp.getExecutor().execute(() -> {
                    MyDatabase.getInstance(context).dlQueueDao().resumeAll();
                    DownloadService.start(context);
                });
                break;
            case 4:
                NovelApp.getExecutor().execute(() -> {
                    MyDatabase.getInstance(context).dlQueueDao().clearAll();
                    DownloadService.sendStopCommand(context);
                });
                break;
        }
    }

}

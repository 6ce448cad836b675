/*
 * Receives the app's scheduled-work broadcasts and starts the job each one names. Code 1 starts
 * the routine novel update check, and code 2 queues an auto backup. The two factories build
 * intents limited to this app's package that carry those codes.
 */
package tw.mivetra.easyreader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.mivetra.easyreader.service.AutoBackupService;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;

public class MyServiceReceiver extends BroadcastReceiver {

    public static Intent createCheckUpdateIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.CHECK_NOVEL_UPDATE_SERVICE_RECEIVER");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 1);
        return intent;
    }

    public static Intent createAutoBackupIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.AUTO_BACKUP_SERVICE_RECEIVER");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 2);
        return intent;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the int code is read. A missing extra gives -1, which, like any other unknown
        // value, does nothing. Both jobs are called directly on the receiver's thread.
        int msg = intent.getIntExtra("tw.mivetra.easyreader.EXTRA_MSG", -1);
        switch (msg) {
            case 1:
                CheckNovelUpdateService.startRoutineCheck(context);
                break;
            case 2:
                AutoBackupService.enqueue(context);
                break;
        }
    }

}

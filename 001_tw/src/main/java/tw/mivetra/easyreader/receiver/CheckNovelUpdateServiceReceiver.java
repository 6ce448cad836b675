/*
 * Lets a broadcast ask the novel update check to stop. The factory builds an intent limited to
 * this app's package, and onReceive turns it into a cancel request.
 */
package tw.mivetra.easyreader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.mivetra.easyreader.service.CheckNovelUpdateService;

public class CheckNovelUpdateServiceReceiver extends BroadcastReceiver {

    public static Intent createStopCheckUpdateIntent(Context context) {
        Intent intent = new Intent("tw.mivetra.easyreader.broadcast.STOP_CHECK_UPDATE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.EXTRA_MSG", 1);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch goes by the int extra alone. A missing extra gives -1 and, like any code other
        // than 1, is ignored.
        int msg = intent.getIntExtra("tw.mivetra.easyreader.EXTRA_MSG", -1);
        switch (msg) {
            case 1:
                CheckNovelUpdateService.setCancelRequested(context, true);
                break;
        }
    }

}

/*
 * Reports phone call state changes to a Callback while a lifecycle owner exists. It is a broadcast
 * receiver for the PHONE_STATE action, registered on ON_CREATE and unregistered on ON_DESTROY.
 * Both steps happen only if READ_PHONE_STATE was granted when the observer was constructed.
 */
package tw.mivetra.easyreader.util.observer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import tw.mivetra.easyreader.util.PermissionUtils;

public class IncomingCallObserver extends BroadcastReceiver implements LifecycleObserver {
    private final Context context;
    private final boolean permissionGranted;
    private final Callback callback;

    public IncomingCallObserver(@NonNull Context context, @NonNull Callback callback) {
        this.context = context;
        this.callback = callback;
        // Captured once at construction. Because register and unregister test this same value,
        // unregister runs only when register was also allowed to run.
        this.permissionGranted = PermissionUtils.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras, or without a state string, are ignored. Otherwise the
        // callback receives true only for the idle state, and false for any other state, such as
        // ringing or off-hook.
        BaseBundle extra = intent.getExtras();
        if(extra==null) return;

        String state;
        if(extra.containsKey(TelephonyManager.EXTRA_STATE)) {
            state = extra.getString(TelephonyManager.EXTRA_STATE);
            if(state==null) return;
            callback.onIdleStateChanged(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void register() {
        if(permissionGranted) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            context.registerReceiver(this, filter);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void unregister() {
        if(permissionGranted) {
            context.unregisterReceiver(this);
        }
    }

    public interface Callback{
        void onIdleStateChanged(boolean isIdle);
    }
}

/*
 * Ties a subscriber's registration on the BusHelper event bus to a lifecycle owner's state. The
 * event passed to the constructor picks one pair of callbacks: ON_CREATE pairs onCreate with
 * onDestroy, ON_START pairs onStart with onStop, and ON_RESUME pairs onResume with onPause. For
 * any other event, every callback does nothing. Each registration and unregistration is logged
 * with the subscriber's class name.
 */
package tw.mivetra.easyreader.util.observer;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.log.AppLogger;

public class BusEventObserver<T> implements DefaultLifecycleObserver {

    private static final String tag = "BusEventObserver";
    private final Lifecycle.Event event;
    private final Object subscriber;

    public BusEventObserver(Lifecycle.Event event, Object subscriber) {
        this.event = event;
        this.subscriber = subscriber;
    }

    /**
     * getCanonicalName is null for anonymous and local classes; in that case the replace is
     * skipped and the log shows null. Otherwise the package prefix is stripped, so
     * tw.mivetra.easyreader.ui.MainActivity logs as .ui.MainActivity.
     */
    private void logRegistration() {
        String caller = subscriber.getClass().getCanonicalName();
        if(caller!=null) {
            caller = caller.replace("tw.mivetra.easyreader", "");
        }
        AppLogger.logInfo(tag, "%s reg bus event", caller);
    }

    private void logUnregistration() {
        String caller = subscriber.getClass().getCanonicalName();
        if(caller!=null) {
            caller = caller.replace("tw.mivetra.easyreader", "");
        }
        AppLogger.logInfo(tag, "%s unreg bus event", caller);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if(event==Lifecycle.Event.ON_CREATE) {
            logRegistration();
            BusHelper.getInstance().register(subscriber);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Tests ON_CREATE rather than ON_DESTROY because each teardown callback undoes the
        // registration made by its matching setup callback. The same pattern holds for onPause and
        // onStop.
        if(event==Lifecycle.Event.ON_CREATE) {
            logUnregistration();
            BusHelper.getInstance().unregister(subscriber);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if(event==Lifecycle.Event.ON_RESUME) {
            logUnregistration();
            BusHelper.getInstance().unregister(subscriber);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        if(event==Lifecycle.Event.ON_RESUME) {
            logRegistration();
            BusHelper.getInstance().register(subscriber);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if(event==Lifecycle.Event.ON_START) {
            logRegistration();
            BusHelper.getInstance().register(subscriber);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if(event==Lifecycle.Event.ON_START) {
            logUnregistration();
            BusHelper.getInstance().unregister(subscriber);
        }
    }
}

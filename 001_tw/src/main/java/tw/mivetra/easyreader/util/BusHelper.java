/*
 * Wraps one process-wide Otto Bus so that events from any thread reach subscribers on the main
 * thread. A post from a background thread is re-posted through a main-looper Handler. A post made
 * on the main thread is delivered immediately, before post returns. Registrations are recorded in
 * a set, so registering or unregistering the same object twice reaches the bus only once.
 */
package tw.mivetra.easyreader.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Set;

/**
 * a helper to wrap around Otto Bus for main thread posting
 */
public class BusHelper {

    private static final Object lock = new Object();
    private static BusHelper instance;

    private final Handler mainHandler;
    private final Bus bus;
    /**
     * Membership uses the receivers' equals and hashCode, so two receivers that compare equal
     * count as one registration.
     */
    private final Set registeredObjects;

    public static BusHelper getInstance() {
        // Created lazily on the first call; the lock and the second null check stop two threads
        // from each creating an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BusHelper();
                }
            }
        }
        return instance;
    }

    private BusHelper() {
        mainHandler = new Handler(Looper.getMainLooper());
        bus = new Bus();
        registeredObjects = new HashSet();
    }

    /**
     * post an event
     *
     * @param event
     */
    public void post(final Object event) {
        // The default Otto Bus accepts posts only on the main thread, hence the thread check here.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            // The event is delivered on a later main-loop pass. Its order relative to other
            // main-thread work is that of the Handler queue.
            mainHandler.post(() -> dispatchOnMainThread(event));
        }
    }

    /**
     * register a receiver
     *
     * @param object
     */
    public void register(Object object) {
        if (object == null) {
            return;
        }

        // Skips objects already registered, so a second register call does not reach Otto.
        if (!registeredObjects.contains(object)) {
            bus.register(object);
            registeredObjects.add(object);
        }
    }

    /**
     * unregister a receiver
     *
     * @param object
     */
    public void unregister(Object object) {
        if (object == null) {
            return;
        }

        // Only objects registered through this helper are passed to Otto's unregister.
        if (registeredObjects.contains(object)) {
            bus.unregister(object);
            registeredObjects.remove(object);
        }
    }

    private void dispatchOnMainThread(Object event) {
        bus.post(event);
    }
}

/*
 * Delivers each value set on it at most once. setValue raises a pending flag, and each wrapped
 * observer clears the flag with compareAndSet before passing the value on. With several observers,
 * only the first one notified receives the value. An observer that subscribes again later does not
 * get the old value replayed.
 */
package tw.mivetra.easyreader.viewmodel;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import tw.mivetra.easyreader.util.log.AppLogger;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer observer) {
        // This only warns: the second observer is still added, but it competes for the same
        // pending flag.
        if(hasActiveObservers()) {
            AppLogger.logWarn("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(owner, t -> dispatchIfPending(observer, t));
    }

    private void dispatchIfPending(Observer observer, Object t) {
        if(this.pending.compareAndSet(true, false)) observer.onChanged(t);
    }

    @MainThread
    public void setValue(T t) {
        this.pending.set(true);
        super.setValue(t);
    }

    /**
     * Emits a null value.
     */
    @MainThread
    public void sendEmpty() {
        // null goes through the pending flag and reaches the observer like any other value.
        setValue(null);
    }

    @MainThread
    public void call() {
        sendEmpty();
    }
}

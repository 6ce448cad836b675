package tw.mivetra.easyreader.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

public class SnackbarMessage extends SingleLiveEvent<String> {

    private static void notifyObserver(SnackbarObserver observer, String message) {
        // Null values, such as those from sendEmpty(), are dropped, so observers get only real
        // messages.
        if(message==null) return;

        observer.onMessage(message);
    }

    public void observeMessages(LifecycleOwner lifecycleOwner, final SnackbarObserver observer) {
        // Goes through SingleLiveEvent.observe, so each message reaches the observer at most once.
        super.observe(lifecycleOwner, (Observer<String>) s -> notifyObserver(observer, s));
    }

    public interface SnackbarObserver {
        /**
         * Called when there is a new message to be shown.
         *
         * @param snackbarMessage The new message, non-null.
         */
        void onMessage(@NonNull String snackbarMessage);
    }
}

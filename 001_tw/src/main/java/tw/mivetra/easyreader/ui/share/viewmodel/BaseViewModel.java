/*
 * Base view model holding the application context, a SavedStateHandle and two message channels.
 * ViewModelProviderFactory calls init once with the provider's handle, which then runs onInit.
 * showToast and showSnackbar push strings into LiveData that screens observe, and they can be
 * called from any thread.
 */
package tw.mivetra.easyreader.ui.share.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;

/**
 * View model of the screens: the application context, the saved state handed over by
 * {@link ViewModelProviderFactory}, and the toast and snackbar messages the base activity and
 * fragment show.
 */
public class BaseViewModel extends AndroidViewModel {

    private final SingleLiveEvent<String> toastMessage = new SingleLiveEvent<>();
    private final SnackbarMessage snackbarMessage = new SnackbarMessage();
    /**
     * Starts as an empty handle so getSavedState and getSavedStateHandle never return null, even
     * when init gets no handle or is never called.
     */
    private SavedStateHandle savedState = new SavedStateHandle();

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Called once by the factory, after the saved state is set.
     */
    protected void onInit() {
    }

    public void onLoad() {
    }

    /**
     * A null handle keeps the empty default; onInit runs after the swap, so subclasses see the
     * final handle.
     */
    final void init(SavedStateHandle handle) {
        if (handle != null) {
            savedState = handle;
        }
        onInit();
    }

    public Context getContext() {
        return getApplication();
    }

    protected final SavedStateHandle getSavedStateHandle() {
        return savedState;
    }

    protected final SavedStateHandle getSavedState() {
        return savedState;
    }

    protected final String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    protected final String getString(@StringRes int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    /**
     * formatString and getFormattedString make the same call as getString with arguments.
     */
    protected final String formatString(@StringRes int resId, Object... args) {
        return getString(resId, args);
    }

    protected final String getFormattedString(@StringRes int resId, Object... args) {
        return getString(resId, args);
    }

    public final LiveData<String> getToastMessage() {
        return toastMessage;
    }

    public final SnackbarMessage getSnackbarMessage() {
        return snackbarMessage;
    }

    public final void showToast(String msg) {
        send(toastMessage, msg);
    }

    public final void showToast(@StringRes int resId) {
        showToast(getString(resId));
    }

    public final void showSnackbar(String msg) {
        send(snackbarMessage, msg);
    }

    public final void showSnackbar(@StringRes int resId) {
        showSnackbar(getString(resId));
    }

    /**
     * Shows the message as a snackbar.
     */
    public final void showMessage(@StringRes int resId) {
        showSnackbar(resId);
    }

    /**
     * Sets the value on the main thread, posts it from any other.
     */
    private static void send(MutableLiveData<String> data, String msg) {
        // LiveData.setValue must run on the main thread, so other threads use postValue, which
        // delivers later on the main thread and keeps only the last value when several posts
        // arrive before delivery. SnackbarMessage goes through the same path, being a
        // MutableLiveData of String.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(msg);
        } else {
            data.postValue(msg);
        }
    }
}

/*
 * A ViewModel base that keeps the application context for resource lookups and permission checks.
 * It offers no-op hooks that subclasses override, and a single-shot event that reports whether the
 * app's required permissions are granted. The event fires only when that state is first known or
 * when it changes.
 */
package tw.mivetra.easyreader.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.ArrayRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModel;

import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public abstract class BaseViewModel extends ViewModel {

    /**
     * Holds the application context from the constructor, not the passed activity, so it is not
     * tied to one activity's lifetime.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;

    private SingleLiveEvent<Boolean> permissionState = new SingleLiveEvent<>();

    public BaseViewModel(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * No-op by default; subclasses override it.
     */
    public void onInit(@Nullable Bundle savedInstanceState) {

    }

    public void onRestoreState(Bundle savedInstanceState) {

    }

    public void onLoad() {

    }

    /**
     * Compares the current grant result of AppUtils.REQUIRED_PERMISSIONS with the last emitted
     * value. If the last value was true and the permissions are still granted, nothing is emitted
     * and observers are not re-triggered.
     */
    public final void updatePermissionState() {
        boolean yes = PermissionUtils.hasPermissions(getContext(), AppUtils.REQUIRED_PERMISSIONS);
        // only set the value when it is unset or has changed
        if (permissionState.getValue() == null || permissionState.getValue()!= yes) {
            // setValue must be called on the main thread.
            permissionState.setValue(yes);
        }
    }

    public Context getContext() {
        return context;
    }

    public final SingleLiveEvent<Boolean> getPermissionState() {
        return permissionState;
    }

    protected final String getString(@StringRes int resId) {
        return context.getString(resId);
    }

    protected final String getString(@StringRes int resId, Object... args) {
        return context.getString(resId, args);
    }

    protected final String[] getStringArray2(@ArrayRes int resId) {
        return context.getResources().getStringArray(resId);
    }
}

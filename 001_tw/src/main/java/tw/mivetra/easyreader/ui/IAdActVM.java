package tw.mivetra.easyreader.ui;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * View model of {@link IAdActivity}: whether the progress shown while an ad opens is visible, and
 * the intent to start when the ad is gone.
 */
public class IAdActVM extends BaseViewModel {

    private final MutableLiveData<Boolean> progressVisible = new MutableLiveData<>(false);
    private Intent targetIntent;

    public IAdActVM(@NonNull Application application) {
        super(application);
    }

    public final LiveData<Boolean> getProgressVisible() {
        return progressVisible;
    }

    public final boolean isProgressVisible() {
        return Boolean.TRUE.equals(progressVisible.getValue());
    }

    public final void setProgressVisible(boolean visible) {
        progressVisible.setValue(visible);
    }

    public final Intent getTargetIntent() {
        return targetIntent;
    }

    public final void setTargetIntent(Intent intent) {
        targetIntent = intent;
    }
}

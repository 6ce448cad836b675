/*
 * Holds the battery status text for a reader activity and mirrors it into the SavedStateHandle, so
 * onInit can restore it after the view model is recreated.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;

import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public class BaseNovelActVM extends BaseViewModel {

    // state
    private String batteryInfo = null;

    public BaseNovelActVM(@NonNull Application app) {
        super(app);
    }

    void setBatteryInfo(String newStatus) {
        this.batteryInfo = newStatus;
        // Stored under the same key that onInit reads back.
        getSavedStateHandle().set("tw.mivetra.easyreader.args.BUNDLE_BATTERY_INFO", newStatus);
    }

    String getBatteryInfo() {
        return this.batteryInfo;
    }

    @Override
    protected void onInit() {
        super.onInit();

        SavedStateHandle state = getSavedStateHandle();
        // Restored only when the key is present; otherwise the value stays null.
        if (state.contains("tw.mivetra.easyreader.args.BUNDLE_BATTERY_INFO")) {
            this.batteryInfo = state.get("tw.mivetra.easyreader.args.BUNDLE_BATTERY_INFO");
        }
    }

}

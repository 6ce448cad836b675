/*
 * Adds no members of its own and exposes only what BaseViewModel provides, built with the
 * application.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Application;

import androidx.annotation.NonNull;

import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public class SimplePrefVM extends BaseViewModel {

    public SimplePrefVM(@NonNull Application application) {
        super(application);
    }
}

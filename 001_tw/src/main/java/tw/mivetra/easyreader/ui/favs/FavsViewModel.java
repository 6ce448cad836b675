/*
 * Passes the context to the base view model and does nothing when it is loaded.
 */
package tw.mivetra.easyreader.ui.favs;

import android.content.Context;

import tw.mivetra.easyreader.ui.base.BaseViewModel;

public class FavsViewModel extends BaseViewModel {

    public FavsViewModel(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
    }
}

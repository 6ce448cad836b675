/*
 * Activity-level view model for the favourites screen; it keeps base behaviour but leaves onStart
 * empty.
 */
package tw.mivetra.easyreader.ui.mynovels.fav;

import android.content.Context;

import tw.mivetra.easyreader.ui.base.BaseViewModelOld;

public class FavsActivityViewModel extends BaseViewModelOld {

    public FavsActivityViewModel(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
    }

}

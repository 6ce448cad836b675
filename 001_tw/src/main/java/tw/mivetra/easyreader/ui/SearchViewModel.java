/*
 * Search view model that only passes its context to BaseViewModel.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;

import tw.mivetra.easyreader.ui.base.BaseViewModel;

public class SearchViewModel extends BaseViewModel {

    public SearchViewModel(Context context) {
        super(context);
    }

}

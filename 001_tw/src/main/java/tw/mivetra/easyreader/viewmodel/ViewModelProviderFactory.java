/*
 * Gives ViewModelProvider an already built BaseViewModel instead of constructing one, and calls
 * that instance's onLoad each time create matches the requested class.
 */
package tw.mivetra.easyreader.viewmodel;

import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import tw.mivetra.easyreader.ui.base.BaseViewModel;

public class ViewModelProviderFactory<V extends BaseViewModel> implements ViewModelProvider.Factory {
    private static final String tag = ViewModelProviderFactory.class.getSimpleName();

    private V viewModel;

    public ViewModelProviderFactory(V viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Matches when the requested class is the instance's own class or one of its supertypes;
        // any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(viewModel.getClass())) {
            Log.d(tag, modelClass.getSimpleName() + " init");
            viewModel.onLoad();
            return (T) viewModel;
        }
        throw new IllegalArgumentException("Unknown class name");
    }
}

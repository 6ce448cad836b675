package tw.mivetra.easyreader.ui.share.viewmodel;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * Hands the view model it was built with to the ViewModelProvider, with the owner's saved state
 * (seeded by the given arguments) and runs its onInit once.
 */
public class ViewModelProviderFactory<V extends BaseViewModel> extends AbstractSavedStateViewModelFactory {

    private final V viewModel;

    public ViewModelProviderFactory(@NonNull SavedStateRegistryOwner owner, Bundle args, V viewModel) {
        super(owner, args);
        this.viewModel = viewModel;
    }

    /**
     * Without arguments: the saved state comes from the provider's owner.
     */
    public ViewModelProviderFactory(V viewModel) {
        this.viewModel = viewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass,
                                             @NonNull SavedStateHandle handle) {
        if (!modelClass.isAssignableFrom(viewModel.getClass())) {
            throw new IllegalArgumentException("Unknown class name " + modelClass.getName());
        }
        viewModel.init(handle);
        return (T) viewModel;
    }
}

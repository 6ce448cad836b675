/*
 * Base for fragments with no view model of their own: each gets a plain BaseViewModel built from
 * the application.
 */
package tw.mivetra.easyreader.ui.share.fragment;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public abstract class SimpleFrag<V extends ViewDataBinding> extends BaseFrag<BaseViewModel, V> {

    @Override
    protected final BaseViewModel createViewModel() {
        return new BaseViewModel(requireActivity().getApplication());
    }
}

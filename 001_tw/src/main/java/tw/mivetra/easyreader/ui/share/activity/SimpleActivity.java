/*
 * Activity base for screens that need no ViewModel of their own: it always supplies a plain
 * BaseViewModel, and the final override stops subclasses from swapping it.
 */
package tw.mivetra.easyreader.ui.share.activity;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * ViewModel = {@link BaseViewModel}
 */
public abstract class SimpleActivity<V extends ViewDataBinding> extends BaseActivity<BaseViewModel, V>{

	@Override
	protected final BaseViewModel createViewModel() {
		return new BaseViewModel(getApplication());
	}
}

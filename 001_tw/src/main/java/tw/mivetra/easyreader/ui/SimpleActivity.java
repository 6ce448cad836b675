/*
 * Minimal activity that shows the act_basic layout with a plain BaseViewModel created for the
 * application.
 */
package tw.mivetra.easyreader.ui;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

public class SimpleActivity extends BaseActivity<BaseViewModel, ActBasicBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new BaseViewModel(getApplication());
    }

}

/*
 * Declares the row binding for an online site favourite: the four views it holds and the four
 * variables (fav, label, position, view model) that ItemOnlinesitefavBindingImpl binds into them.
 * The static inflate methods create it from the item_onlinesitefav layout.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.ui.sites.OnlineSitesVM;

public abstract class ItemOnlinesitefavBinding extends ViewDataBinding {
    public final ImageView mIconView;
    public final LinearLayout mMainLayout;
    public final TextView mTitleView;
    public final TextView mSubtitleView;
    protected OnlineSiteFav mFav;
    protected String mLabel;
    protected Integer mPosition;
    protected OnlineSitesVM mViewModel;

    /**
     * _localFieldCount is the number of LiveData slots that the subclass observes.
     */
    protected ItemOnlinesitefavBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView mIconView, LinearLayout mMainLayout, TextView mTitleView, TextView mSubtitleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.mIconView = mIconView;
        this.mMainLayout = mMainLayout;
        this.mTitleView = mTitleView;
        this.mSubtitleView = mSubtitleView;
    }

    public static ItemOnlinesitefavBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates using the default binding component set on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ItemOnlinesitefavBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast assumes that item_onlinesitefav maps to this binding type.
        return (ItemOnlinesitefavBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_onlinesitefav, root, attachToRoot, bindingComponent);
    }

    public abstract void setPosition(Integer position);

    public abstract void setFav(OnlineSiteFav fav);

    public abstract void setLabel(String label);

    public abstract void setViewModel(OnlineSitesVM viewModel);
}

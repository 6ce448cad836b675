/*
 * Declares the binding for a recent-reading row. It holds the cover, the favourite icon, an
 * included favourite layout binding and the text views for title, author, site, category, update
 * time and progress, plus the variables a subclass binds into them. Callers create it through the
 * static inflate methods from the item_recent_reading layout and fill it through the setters.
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
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.ui.main.RecentReadingFragVM;

public abstract class ItemRecentReadingBinding extends ViewDataBinding {
    public final ImageView mCoverView;
    public final ImageView mFavoriteIcon;
    /**
     * Views inside the included layout are reached through this nested binding rather than
     * directly.
     */
    public final IncludeFavoriteBinding mIncludeFavorite;
    public final LinearLayout mMainLayout;
    public final TextView mTitleView;
    public final TextView mAuthorView;
    public final TextView mSiteView;
    public final TextView mCategoryView;
    public final TextView mUpdateView;
    public final TextView mProgressView;
    /**
     * These protected fields hold the last values passed to the setters, for a subclass to read
     * when binding.
     */
    protected RecentReadingData mData;
    protected RecentReadingFragVM mViewModel;
    protected String mNovelName;
    protected String mCategory;
    protected String mUpdateText;
    protected Boolean mIsFaved;

    protected ItemRecentReadingBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView mCoverView, ImageView mFavoriteIcon, IncludeFavoriteBinding mIncludeFavorite, LinearLayout mMainLayout, TextView mTitleView, TextView mAuthorView, TextView mSiteView, TextView mCategoryView, TextView mUpdateView, TextView mProgressView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.mCoverView = mCoverView;
        this.mFavoriteIcon = mFavoriteIcon;
        this.mIncludeFavorite = mIncludeFavorite;
        this.mMainLayout = mMainLayout;
        this.mTitleView = mTitleView;
        this.mAuthorView = mAuthorView;
        this.mSiteView = mSiteView;
        this.mCategoryView = mCategoryView;
        this.mUpdateView = mUpdateView;
        this.mProgressView = mProgressView;
    }

    public static ItemRecentReadingBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ItemRecentReadingBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast assumes that item_recent_reading maps to this binding type.
        return (ItemRecentReadingBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_recent_reading, root, attachToRoot, bindingComponent);
    }

    public abstract void setData(RecentReadingData data);

    public abstract void setNovelName(String novelName);

    public abstract void setCategory(String category);

    public abstract void setUpdateText(String updateText);

    public abstract void setViewModel(RecentReadingFragVM viewModel);
}

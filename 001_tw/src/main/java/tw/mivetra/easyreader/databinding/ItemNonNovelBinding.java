/*
 * Declares the binding for R.layout.item_non_novel. Its views are fixed at construction, and its
 * variables sit in protected fields that a subclass fills through the abstract setters. Two static
 * inflate overloads create it, and the shorter one uses the default DataBindingComponent.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.ui.sites.BaseNovelsVM;

/**
 * Base binding for a non-novel list item: layout, cover, icon, summary and title views. Its
 * variables are novel, subtitle, title and viewModel.
 */
public abstract class ItemNonNovelBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final ImageView coverImage;
    @NonNull
    public final ImageView iconImage;
    @NonNull
    public final TextView summaryView;
    @NonNull
    public final TextView titleView;
    /**
     * These fields hold the last values given to the setters, for a subclass to read; each is null
     * until its setter is called.
     */
    protected Novel mNovel;
    protected String mSubtitle;
    protected String mTitle;
    protected BaseNovelsVM mViewModel;

    /**
     * Views are stored in parameter order. The parameters myLayout, photoView and sepLineView land
     * in rootLayout, coverImage and iconImage.
     */
    protected ItemNonNovelBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout myLayout, ImageView photoView, ImageView sepLineView, TextView summaryView, TextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = myLayout;
        this.coverImage = photoView;
        this.iconImage = sepLineView;
        this.summaryView = summaryView;
        this.titleView = titleView;
    }

    /**
     * Every setter accepts null.
     */
    public abstract void setNovel(@Nullable Novel novel);

    public abstract void setSubtitle(@Nullable String subtitle);

    public abstract void setTitle(@Nullable String title);

    public abstract void setViewModel(@Nullable BaseNovelsVM viewModel);

    @NonNull
    public static ItemNonNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemNonNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast relies on inflateInternal returning the binding tied to item_non_novel. Callers
        // receive the concrete subclass typed as this base.
        return (ItemNonNovelBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_non_novel, root, attachToRoot, bindingComponent);
    }
}

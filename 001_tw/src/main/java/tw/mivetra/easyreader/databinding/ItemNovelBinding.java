/*
 * Declares the views and the two variables of a novel list row for the item_novel layout and
 * inflates that layout into a binding of this type. Subclasses implement the novel and view-model
 * setters and do the binding; this class stores the view references given to its constructor and
 * the protected fields the setters fill. One inflate overload uses the default binding component
 * from DataBindingUtil, the other takes one explicitly.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class ItemNovelBinding extends ViewDataBinding {

    public final android.widget.ImageView iconView;
    public final android.widget.ImageView favoriteView;
    public final android.widget.ImageView statusView;
    public final android.widget.LinearLayout contentLayout;
    public final android.widget.ImageView menuView;
    public final android.widget.TextView titleView;
    public final android.widget.TextView authorView;
    public final android.widget.TextView subtitleView;
    public final android.widget.TextView infoView;
    public final android.widget.TextView timeView;
    public final android.widget.TextView tagView;
    /**
     * These hold the last values passed to the setters, for the subclass to read when binding and
     * handling clicks.
     */
    protected tw.mivetra.easyreader.dao.Novel mNovel;
    protected tw.mivetra.easyreader.ui.sites.BaseNovelsVM mViewModel;

    protected ItemNovelBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView iconView
        , android.widget.ImageView coverView
        , android.widget.ImageView statusView
        , android.widget.LinearLayout contentLayout
        , android.widget.ImageView menuView
        , android.widget.TextView titleView
        , android.widget.TextView authorView
        , android.widget.TextView subtitleView
        , android.widget.TextView infoView
        , android.widget.TextView timeView
        , android.widget.TextView tagView
    ) {
        // The local field count fixes how many observable values the subclass may register for
        // change tracking.
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        // The second view argument, named coverView, is exposed as favoriteView.
        this.favoriteView = coverView;
        this.statusView = statusView;
        this.contentLayout = contentLayout;
        this.menuView = menuView;
        this.titleView = titleView;
        this.authorView = authorView;
        this.subtitleView = subtitleView;
        this.infoView = infoView;
        this.timeView = timeView;
        this.tagView = tagView;
    }
    /**
     * Setters store the value and schedule a rebind; the views change on the next binding pass,
     * not during this call.
     */
    public abstract void setNovel(tw.mivetra.easyreader.dao.Novel Novel);
    public abstract void setViewModel(tw.mivetra.easyreader.ui.sites.BaseNovelsVM ViewModel);

    public static ItemNovelBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // The default binding component held by DataBindingUtil is used here, and it can be null
        // when none was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ItemNovelBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only if item_novel maps to a subclass of this type; attachToRoot decides
        // whether the row is added to root.
        return (ItemNovelBinding) ViewDataBinding.inflateInternal(inflater, tw.mivetra.easyreader.R.layout.item_novel, root, attachToRoot, bindingComponent);
    }
}

/*
 * Holds the four views of a text-style novel row and its bound Novel. The constructor stores
 * coverView, moreOptionsView, titleView and updateView in that parameter order, and the subclass's
 * setNovel override stores mNovel, marks it dirty and requests a rebind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.dao.Novel;

public abstract class ListItemNovelTextBinding extends ViewDataBinding {
    public final ImageView coverView;
    public final ImageView moreOptionsView;
    public final TextView titleView;
    public final TextView updateView;
    protected Novel mNovel;

    protected ListItemNovelTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView coverView, ImageView moreOptionsView, TextView titleView, TextView updateView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.coverView = coverView;
        this.moreOptionsView = moreOptionsView;
        this.titleView = titleView;
        this.updateView = updateView;
    }

    public abstract void setNovel(Novel novel);

}

/*
 * Recycler view holder for the sites screen that passes its binding to BaseRecyclerViewHolder
 * unchanged.
 */
package tw.mivetra.easyreader.ui.sites;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;

class SiteViewHolder<T extends ViewDataBinding> extends BaseRecyclerViewHolder<T> {

    SiteViewHolder(T b) {
        super(b);
    }
}

/*
 * Shows a mixed list of favorite notes and favorite categories in one RecyclerView, and binds each
 * row to the shared FavsFragVM through data binding. getItemViewType turns the base adapter's
 * data-row type into 100 for a note or 101 for a category. onCreateItemViewHolder inflates the
 * matching layout, and onBindViewHolder casts the item to FavNote or FavCat by that same type.
 * Each holder sends taps on its menu button to the view model, and list updates are compared
 * through FavsDiffUtil.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.databinding.ItemFavBinding;
import tw.mivetra.easyreader.databinding.ItemFavCatBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class FavsAdapter extends BaseRecyclerAdapter<FavObj, FavsAdapter.ViewHolder<?>> {

    /**
     * Common base so both row kinds fit one holder type parameter; each subclass is the click
     * listener for its own menu button.
     */
    abstract static class ViewHolder<T extends ViewDataBinding>
            extends BaseRecyclerViewHolder<T>
            implements View.OnClickListener
    {

        public ViewHolder(T binding) {
            super(binding);
        }

    }

    static class FavViewHolder extends ViewHolder<ItemFavBinding> {

        /**
         * Built once per holder from the menu icon and the row's root layout; apply() is then run
         * on every bind.
         */
        TouchDelegateRunnable touchDelegate;

        public FavViewHolder(ItemFavBinding binding)
        {
            super(binding);
            // Text sizes are set only here, from the list-menu text size preference, so holders
            // already created keep their sizes and binds never touch them.
            int sz = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.tagView.setTextSize(UiUtils.getPaddingWidth12(sz));
            binding.authorView.setTextSize(UiUtils.getBodyWidth14(sz));
            binding.countView.setTextSize(UiUtils.getMarginWidth12(sz));
            binding.dateView.setTextSize(UiUtils.getSpacingWidth18(sz));
            binding.nameView.setTextSize(UiUtils.getBodyWidth12(sz));
            binding.statusView.setTextSize(UiUtils.getEdgeWidth12(sz));

            binding.menuIcon.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(binding.menuIcon, binding.rootLayout);
        }

        @Override
        public void onClick(View v)
        {
            // Only the menu icon is registered, and the id check keeps any other view from opening
            // the note menu; the note is read from the binding, so it is the one bound last.
            int id = v.getId();
            if (id == getBinding().menuIcon.getId()) {
                getBinding().getViewModel().onNoteLongClick(getBinding().getFavNote());
            }
        }
    }

    static class FavCatViewHolder extends ViewHolder<ItemFavCatBinding> {

        TouchDelegateRunnable touchDelegate;

        public FavCatViewHolder(ItemFavCatBinding binding)
        {
            super(binding);
            int sz = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.titleText.setTextSize(UiUtils.getSpacingWidth18(sz));

            binding.moreOptions.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(binding.moreOptions, binding.consMain);
        }

        @Override
        public void onClick(View v)
        {
            // Same pattern as the note row: a tap on the more-options button hands the bound
            // category to onCatLongClick.
            int id = v.getId();
            if (id == getBinding().moreOptions.getId()) {
                getBinding().getViewModel().onCatLongClick(getBinding().getFavCat());
            }
        }
    }

    /**
     * Raw lists are used. Every non-null element must be a FavObj, and an element whose isCat() is
     * true must be a FavCat and otherwise a FavNote, or the casts below throw ClassCastException.
     */
    static class FavsDiffUtil extends DiffUtil.Callback {

        List oldList;
        List newList;

        FavsDiffUtil(List oldList, List newList)
        {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Object oItem = oldList.get(oldItemPosition);
            Object nItem = newList.get(newItemPosition);
            // Two nulls count as the same item; exactly one null never does.
            if (oItem == null && nItem == null) {
                return true;
            } else if (oItem == null || nItem == null) {
                return false;
            }
            // Identity is only the row kind, so any note matches any note; a note replaced by a
            // different note is treated as a content change, not as a removal and an insert.
            return (((FavObj) oItem).isCat() == ((FavObj) nItem).isCat());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Object oItem = oldList.get(oldItemPosition);
            Object nItem = newList.get(newItemPosition);
            if (oItem == null && nItem == null) {
                return true;
            } else if (oItem == null || nItem == null) {
                return false;
            }

            // A change of kind is always a difference; items of the same kind defer to that type's
            // own isTheSame.
            if (((FavObj) oItem).isCat() != ((FavObj) nItem).isCat()) {
                return false;
            } else if (((FavObj) oItem).isCat()) {
                return ((FavCat) oItem).isTheSame((FavCat) nItem);
            } else {
                return ((FavNote) oItem).isTheSame((FavNote) nItem);
            }
        }
    }

    private final FavsFragVM viewModel;

    /**
     * lo is handed to the base adapter; vm is set on the binding of every bound row.
     */
    public FavsAdapter(FavsFragVM vm, LifecycleOwner lo)
    {
        super(lo);
        this.viewModel = vm;
    }

    @Override
    public int getItemViewType(int position) {
        // data rows are split into note and category layouts
        int type = super.getItemViewType(position);
        // Only base type 2 is split; any other type passes through unchanged. For example, a data
        // row holding a category becomes 101.
        if (type == 2) {
            boolean cat = getItem(position).isCat();
            return cat ? 101 : 100;
        }
        return type;
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, FavObj item, int position, int viewType)
    {
        // 100 means a note row; every other type is bound as a category, which matches the layout
        // choice in onCreateItemViewHolder.
        if (viewType == 100) {
            FavNote note = (FavNote) item;

            ((FavViewHolder) holder).getBinding().setFavNote(note);
            ((FavViewHolder) holder).getBinding().setViewModel(viewModel);
            ((FavViewHolder) holder).getBinding().setSubtitle(PluginsHelper.getInstance(holder.getContext()).getNovelSiteName(note.host, false));

            // The count line shows the field that matches the current sort. Sort 3 always shows
            // it, sorts 4 and 6 hide it when the value is 0 or less, and any other sort hides it.
            int sortBy = PrefsHelper.getInstance(holder.getContext()).getFavSort();
            if (sortBy == 3) {  // added time
                ((FavViewHolder) holder).getBinding().countView.setVisibility(View.VISIBLE);
                ((FavViewHolder) holder).getBinding().setUrl(TimeUtils.formatRelativeTime(holder.getContext(), note.addedTime));
            } else if (sortBy == 4) {   // click count
                ((FavViewHolder) holder).getBinding().countView.setVisibility(note.clickCount > 0 ? View.VISIBLE : View.GONE);
                ((FavViewHolder) holder).getBinding().setUrl(holder.getContext().getString(R.string.label_click_count, note.clickCount));
            } else if (sortBy == 6) { // update time
                ((FavViewHolder) holder).getBinding().countView.setVisibility(note.recentTimestamp > 0 ? View.VISIBLE: View.GONE);
                ((FavViewHolder) holder).getBinding().setUrl(TimeUtils.formatRelativeTime(holder.getContext(), note.recentTimestamp));
            } else {
                ((FavViewHolder) holder).getBinding().countView.setVisibility(View.GONE);
            }
            String title = note.lastChapterName;
            int pageIdx = PluginsHelper.getInstance(holder.getContext()).getContentURLPageIdx(note.host, note.lastChapterUrl);
            // A page index other than 1 is put in front of the last chapter name, e.g. index 3
            // with "Ch 10" shows "3/Ch 10".
            if (pageIdx != 1) {
                title = pageIdx + "/" + title;
            }
            ((FavViewHolder) holder).getBinding().setTitle(title);
            ((FavViewHolder) holder).touchDelegate.apply();

        } else {
            FavCat cat = (FavCat) item;
            ((FavCatViewHolder) holder).getBinding().setFavCat(cat);
            ((FavCatViewHolder) holder).getBinding().setViewModel(viewModel);
            ((FavCatViewHolder) holder).touchDelegate.apply();
        }
    }

    @Override
    protected FavsAdapter.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
    {
        ViewDataBinding binding;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any type other than 100 inflates the category layout, so 101 and any type the base
        // adapter passes through end up here.
        if (viewType == 100) {
            binding = ItemFavBinding.inflate(inflater, parent, false);
            return new FavViewHolder((ItemFavBinding) binding);
        } else {
            binding = ItemFavCatBinding.inflate(inflater, parent, false);
            return new FavCatViewHolder((ItemFavCatBinding) binding);
        }
    }

    @Override
    protected boolean useDiffUtil() {
        return true;
    }

    @Override
    protected DiffUtil.Callback createDiffCallback(List oldList, List newList) {
        return new FavsDiffUtil(oldList, newList);
    }
}

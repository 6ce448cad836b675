/*
 * Lists downloaded novels, with one ItemMyDownloadBinding row each. onCreateItemViewHolder sets
 * the view model once per row, and the holder fixes its text sizes from the list-menu text size
 * preference. onBindViewHolder writes the novel, its site label and a progress line on every bind.
 * DataDiffCallback decides which rows change when the list is replaced.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.databinding.ItemMyDownloadBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

class MyDownloadAdapter extends BaseRecyclerAdapter<DLNovelData, MyDownloadAdapter.MyVH> {

    static class MyVH extends BaseRecyclerViewHolder<ItemMyDownloadBinding> {

        TouchDelegateRunnable touchDelegate;

        public MyVH(ItemMyDownloadBinding binding)
        {
            super(binding);
            int sz = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.textviewCount.setTextSize(UiUtils.getTrailWidth12(sz));
            binding.textviewTime.setTextSize(UiUtils.getEdgeWidth18(sz));
            binding.textviewName.setTextSize(UiUtils.getRailWidth14(sz));
            binding.textviewStatus.setTextSize(UiUtils.getEdgeWidth12(sz));

            // Applied again in onBindViewHolder on every bind.
            touchDelegate = new TouchDelegateRunnable(binding.retryIcon);
        }

    }

    /**
     * Raw lists are used; every non-null element must be a DLNovelData, or the casts in
     * areContentsTheSame throw ClassCastException.
     */
    static class DataDiffCallback extends DiffUtil.Callback {

        List oldList;
        List newList;

        DataDiffCallback(List oldList, List newList)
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
            if (oItem == null && nItem == null) {
                return true;
            } else if (oItem == null || nItem == null) {
                return false;
            }
            // Any two non-null items count as the same, so positions are matched as they stand and
            // every difference shows up as a content change.
            return true;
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

            // Only url, both counts and the fav flag are compared; a change limited to other
            // fields, such as the name or aid, leaves the row as it was drawn.
            return ((DLNovelData) oItem).url.equals(((DLNovelData) nItem).url) &&
                    ((DLNovelData) oItem).downloadedCount == ((DLNovelData) nItem).downloadedCount &&
                    ((DLNovelData) oItem).totalCount == ((DLNovelData) nItem).totalCount &&
                    ((DLNovelData) oItem).isFav() == ((DLNovelData) nItem).isFav();
        }

    }

    private final MyDownloadFragVM viewModel;

    MyDownloadAdapter(MyDownloadFragVM viewModel, LifecycleOwner lo)
    {
        super(lo);
        this.viewModel = viewModel;
    }

    @Override
    protected void onBindViewHolder(MyVH h, DLNovelData item, int position, int type) {
        h.getBinding().setNovel(item);
        // aid, when not null, goes in parentheses after the site name, e.g. "Site (vol2)". An
        // empty string still adds " ()".
        String name = item.aid != null ? " (" + item.aid + ")" : "";
        h.getBinding().textviewCount.setText(PluginsHelper.getInstance(h.getContext()).getNovelSiteName(item.host, false) + name);

        String progress;
        // Both counts must be 0 or more to show progress, e.g. 5 and 20 give an orange bold 5 over
        // a green 20. A negative value in either count shows the importing label instead.
        if (item.downloadedCount >= 0 && item.totalCount >= 0) {
            progress = "<font color='#FF8800'><b>"+item.downloadedCount
                    + "</b></font> / <font color='#008800'>"+ item.totalCount + "</font>";
        } else {
            progress = h.getContext().getString(R.string.frag_my_download_item_textview_importing);
        }
        h.getBinding().textviewName.setText(ToolUtils.toSpanned(progress));
        h.touchDelegate.apply();
    }

    @Override
    protected MyVH onCreateItemViewHolder(ViewGroup parent, int viewType)
    {
        ItemMyDownloadBinding b = ItemMyDownloadBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // Set once when the row is created; later binds only change the novel.
        b.setViewModel(viewModel);
        return new MyVH(b);
    }

    @Override
    protected boolean useDiffUtil() {
        return true;
    }

    @Override
    protected DiffUtil.Callback createDiffCallback(List oldList, List newList) {
        return new DataDiffCallback(oldList, newList);
    }
}

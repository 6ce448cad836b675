/*
 * Binds recent-reading entries into list rows backed by RecentReadingFragVM. Each bind fills the
 * binding's variables: a category from the bookshelf or site name, a relative update time, and the
 * last chapter name, which gets a page prefix for remote entries. Local entries disable the
 * favourite icon. Remote ones enable it and apply the holder's touch delegate, which MyViewHolder
 * builds once from the favourite icon and the main layout.
 */
package tw.mivetra.easyreader.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.databinding.ItemRecentReadingBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class RecentReadingFragAdapter extends BaseRecyclerAdapter<RecentReadingData, RecentReadingFragAdapter.MyViewHolder> {
    private final RecentReadingFragVM viewModel;

    public RecentReadingFragAdapter(LifecycleOwner lifecycleOwner, RecentReadingFragVM viewModel) {
        super(lifecycleOwner);
        this.viewModel = viewModel;
    }

    @Override
    protected void onBindViewHolder(MyViewHolder holder, RecentReadingData data, int pos, int total) {
        Context context = holder.getContext();
        ItemRecentReadingBinding binding = holder.getBinding();
        binding.setData(data);
        if (data.isLocal()) {
            String local = context.getString(R.string.frag_recent_reading_textview_label_bookshelf);
            // A paired URI adds its cloud provider in brackets after the bookshelf label; any
            // other local entry adds the local label there.
            if (IOUtils.isPairedUri(data.url)) {
                local += " (" + FileUtils.cloudProviderName(IOUtils.getUriFromPair(data.url)) + ")";
            } else {
                local += " (" + context.getString(R.string.frag_recent_reading_textview_label_bookshelf_local) + ")";
            }
            binding.setCategory(local);
        } else {
            final String site = PluginsHelper.getInstance(context).getNovelSiteName(data.host, false);
            binding.setCategory(site);
        }
        binding.setUpdateText(TimeUtils.formatRelativeTime(context, data.timestamp));
        // The chapter name is fetched twice, once for the null check and once for use; a null name
        // clears the bound value so a recycled row does not keep the previous entry's text.
        if (data.getLastChapterName(context) != null) {
            String name = data.getLastChapterName(context);
            if (!data.isLocal()) {
                int page = PluginsHelper.getInstance(context).getContentURLPageIdx(data.host, data.favLastChapterURL);
                // Remote names carry the page index unless it is 1: page 3 with name "Ch 10"
                // becomes "3/Ch 10".
                if (page != 1) name = page + "/" + name;
            }
            binding.setNovelName(name);
        } else {
            binding.setNovelName(null);
        }

        // Only remote rows enable the favourite icon and apply the touch delegate; local rows
        // leave the delegate as it was.
        if (data.isLocal()) {
            holder.getBinding().mFavoriteIcon.setEnabled(false);
        } else {
            holder.getBinding().mFavoriteIcon.setEnabled(true);
            holder.touchDelegate.apply();
        }
    }

    @Override
    protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        ItemRecentReadingBinding binding = ItemRecentReadingBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // Each row binding gets the view model, so the layout's bindings can reach it.
        binding.setViewModel(viewModel);
        return new MyViewHolder(binding);
    }

    static class MyViewHolder extends BaseRecyclerViewHolder<ItemRecentReadingBinding> {
        TouchDelegateRunnable touchDelegate;

        public MyViewHolder(ItemRecentReadingBinding binding) {
            super(binding);

            // set text size
            final int menuTextSize = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.mSiteView.setTextSize(UiUtils.getPaddingWidth12(menuTextSize));
            binding.mUpdateView.setTextSize(UiUtils.getGapWidth12(menuTextSize));
            binding.mProgressView.setTextSize(UiUtils.getSpacingWidth18(menuTextSize));
            binding.mAuthorView.setTextSize(UiUtils.getPaddingWidth14(menuTextSize));
            binding.mCategoryView.setTextSize(UiUtils.getEdgeWidth12(menuTextSize));
            binding.mTitleView.setTextSize(UiUtils.getBodyWidth12(menuTextSize));

            // Built once per holder here and applied in onBindViewHolder for remote rows only.
            touchDelegate = new TouchDelegateRunnable(binding.mFavoriteIcon, binding.mMainLayout);
        }
    }
}

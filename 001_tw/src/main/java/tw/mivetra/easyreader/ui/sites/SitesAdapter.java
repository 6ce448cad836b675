/*
 * Binds NovelSite entries to list rows and updates them with DiffUtil. Every row binding gets the
 * same SitesViewModel, and bindViewHolder stores each row's display number in the root view's tag.
 * The static bindSiteView builds the shown title from the plugin's site name, an offline mark and,
 * in plugin test mode, that number, and highlights the current query when there is one.
 */
package tw.mivetra.easyreader.ui.sites;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.databinding.ListItemSiteBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.SimpleViewHolder;
import tw.mivetra.easyreader.util.UiUtils;

public class SitesAdapter extends MyRecyclerAdapter<NovelSite,SimpleViewHolder> {

    private SitesViewModel viewModel;

    public SitesAdapter(SitesViewModel vm) {
        super(true);
        viewModel=vm;
    }

    @Override
    protected void bindViewHolder(SimpleViewHolder holder, NovelSite site,int position) {
        // in plugin test mode the displayed number starts at 1
        if(PrefsHelper.getInstance(holder.itemView.getContext()).pluginsTest()) {
            position = position+1;
        }
        ListItemSiteBinding binding = DataBindingUtil.getBinding(holder.itemView);
        binding.setSite(site);
        // bindSiteView reads this tag back as the number in its "#n " prefix, so it is set before
        // the pending bindings are executed.
        binding.getRoot().setTag(position);
        binding.executePendingBindings();
    }

    @Override
    protected SimpleViewHolder createItemViewHolder(ViewGroup vg, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(vg.getContext());
        ListItemSiteBinding binding = ListItemSiteBinding.inflate(inflater,vg,false);
        binding.setViewModel(viewModel);
        return new SimpleViewHolder(binding.getRoot());
    }

    public void updateSites(List<NovelSite> novelSites) {
        // The old list is fetched before setItems replaces it, so DiffUtil compares the contents
        // shown before and after the update. dispatchUpdatesTo then sends only the row changes it
        // found.
        List<NovelSite> oldList = getItems();
        setItems(novelSites,false);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DataDiffCallback(oldList,getItems()));
        diffResult.dispatchUpdatesTo(this);
    }


    public static void bindSiteView(final View v, final NovelSite s) {
        ListItemSiteBinding binding = DataBindingUtil.getBinding(v);

        String name = PluginsHelper.getInstance(v.getContext()).getNovelSiteName(s.host);
        // When the plugin helper reports the site as unsupported, the site's own name is shown
        // instead.
        if(name.equalsIgnoreCase(v.getContext().getString(R.string.label_unsupported_site))) {
            name = s.name;
        }

        // offset where the highlighted part of the name starts
        int begin = 0;

        if(s.offline) {
            begin = 2;
            name = "$ " + name;
        }

        if(PrefsHelper.getInstance(v.getContext()).pluginsTest()) {
            int position = (Integer)binding.getRoot().getTag();
            String PREFIX = "#"+position+" ";
            // Example: an offline site at position 3 in test mode becomes "#3 $ Name" with begin 2
            // + 3 = 5, which is the index of the first character of the name.
            begin = begin + PREFIX.length();
            name = PREFIX + name;
        }

        // With no query both texts are set plainly; otherwise title and URL go through
        // highlightText with the query, the URL from offset 0.
        if(TextUtils.isEmpty(s.query)) {
            binding.titleView.setText(name);
            binding.urlView.setText(s.url);
        } else {
            UiUtils.highlightText(binding.titleView,begin,name,s.query);
            UiUtils.highlightText(binding.urlView,0,s.url,s.query);
        }
    }

    static class DataDiffCallback extends DiffUtil.Callback {

        List<NovelSite> oldList, newList;

        DataDiffCallback(List<NovelSite> oldlist, List<NovelSite> newlist) {
            this.oldList = oldlist;
            this.newList = newlist;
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
            NovelSite oldinfo = oldList.get(oldItemPosition);
            NovelSite newinfo = newList.get(newItemPosition);
            if(oldinfo != null && newinfo != null) {
                return oldinfo.getClass().equals(newinfo.getClass());
            }

            return oldinfo == null && newinfo == null;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            NovelSite oldinfo = oldList.get(oldItemPosition);
            NovelSite newinfo = newList.get(newItemPosition);
            if(oldinfo != null && newinfo !=null) {

                if(oldinfo.query == null && newinfo.query != null) return false;
                if(oldinfo.query != null && newinfo.query == null) return false;

                return oldinfo.equals(newinfo) && (oldinfo.query != null
                        && oldinfo.query.equals(newinfo.query));
            } else {
                return oldinfo == null && newinfo == null;
            }
        }
    }
}

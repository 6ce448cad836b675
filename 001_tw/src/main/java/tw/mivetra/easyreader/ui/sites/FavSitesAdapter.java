/*
 * Binds favourite sites to item rows, titling each one with the plugin's site name for its host,
 * or with the stored name plus an "unsupported" label when no name is returned. Text sizes and the
 * view model are set once when a row's binding is inflated, so recycled rows keep them and binding
 * only updates the site and title.
 */
package tw.mivetra.easyreader.ui.sites;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.databinding.ItemFavsiteBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;

class FavSitesAdapter extends BaseRecyclerAdapter<FavSite, SiteViewHolder<ItemFavsiteBinding>> {

    private final FavSitesVM viewModel;
    private final int nameTextSize;
    private final int descTextSize;
    FavSitesAdapter(FavSitesVM vm, int nameTextSize, int descTextSize, LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
        viewModel = vm;
        this.nameTextSize = nameTextSize;
        this.descTextSize = descTextSize;
    }

    @Override
    protected void onBindViewHolder(SiteViewHolder<ItemFavsiteBinding> holder, FavSite site, int position, int hint) {
        // A null result means no plugin name is known for this host, and the fallback title below
        // is used.
        String title = PluginsHelper.getInstance(holder.getContext()).getNovelSiteName(site.host, true);

        if (title == null) {
            title = site.name + " " + holder.getContext().getString(R.string.label_unsupported_site);
        }

        ItemFavsiteBinding binding = holder.getBinding();
        binding.setFavSite(site);
        binding.setSiteName(title);
    }

    @Override
    protected SiteViewHolder<ItemFavsiteBinding> onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemFavsiteBinding binding = ItemFavsiteBinding.inflate(inflater, parent, false);
        // The first size goes to `urlText` and the second to `titleText`; they are set at
        // creation, not on each bind.
        binding.urlText.setTextSize(nameTextSize);
        binding.titleText.setTextSize(descTextSize);
        // Gives the row layout access to the view model, for example to forward clicks.
        binding.setViewModel(viewModel);
        return new SiteViewHolder<>(binding);
    }
}

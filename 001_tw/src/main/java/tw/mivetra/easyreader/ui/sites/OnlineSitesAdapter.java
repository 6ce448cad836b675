/*
 * Lists the user's favourite online sites, labelling each one with the site name from
 * PluginsHelper and binding the label together with the length of its added prefix.
 */
package tw.mivetra.easyreader.ui.sites;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.databinding.ItemOnlinesitefavBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;

class OnlineSitesAdapter extends BaseRecyclerAdapter<OnlineSiteFav,
	SiteViewHolder<ItemOnlinesitefavBinding>> {

	private final int primaryTextSize;
	private final int secondaryTextSize;

	private final OnlineSitesVM viewModel;
	private boolean showIndex = false;

	OnlineSitesAdapter(OnlineSitesVM viewModel, int primaryTextSize, int secondaryTextSize, LifecycleOwner lifecycleOwner) {
		super(lifecycleOwner);
		this.viewModel = viewModel;
		this.primaryTextSize = primaryTextSize;
		this.secondaryTextSize = secondaryTextSize;
	}

	/**
	 * Prefixes are added in order: "* " for offline sites, then "#n " when showIndex is on, and
	 * offset counts both. An offline site at position 9 reads "#10 * Name" with offset 4 + 2 = 6.
	 * A host the plugins cannot name falls back to the stored name plus the unsupported-site
	 * label.
	 */
	@Override
	protected void onBindViewHolder(SiteViewHolder holder, OnlineSiteFav item, int position, int vT) {
		String label = PluginsHelper.getInstance(holder.getContext()).getNovelSiteName(item.host, true);
		if (label == null) {
			label = item.name + " " + holder.getContext().getString(R.string.label_unsupported_site);
		}
		int offset = 0;
		if (item.isOffline()) {
			label = "* " + label;
			offset += 2;
		}
		if (showIndex) {
			label = "#" + (position + 1) + " " + label;
			offset += ("#" + (position + 1) + " ").length();
		}

		ItemOnlinesitefavBinding binding = (ItemOnlinesitefavBinding) holder.getBinding();
		binding.setFav(item);
		binding.setLabel(label);
		binding.setPosition(offset);
	}

	@Override
	protected SiteViewHolder onCreateItemViewHolder(ViewGroup parent, int vT) {
		ItemOnlinesitefavBinding binding = ItemOnlinesitefavBinding.inflate(LayoutInflater.from(parent.getContext()),
				parent, false);
		binding.mSubtitleView.setTextSize(primaryTextSize);
		binding.mTitleView.setTextSize(secondaryTextSize);
		binding.setViewModel(viewModel);
		return new SiteViewHolder<>(binding);
	}

	/**
	 * Rows already bound keep their old label until they are bound again.
	 */
	void setShowIndex(boolean showIndex) {
		this.showIndex = showIndex;
	}
}

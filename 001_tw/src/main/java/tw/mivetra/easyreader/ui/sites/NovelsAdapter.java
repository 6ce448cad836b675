/*
 * Binds a site's novel list to a RecyclerView with two row layouts: ItemNonNovelBinding rows for
 * author-only, group and separator entries, and ItemNovelBinding rows for regular novels, plus the
 * footer row from the base adapter. Each row binding gets the view model, so its layout can route
 * clicks to it. A group is expanded or collapsed by inserting or removing its child rows directly
 * after the group's position. The footer's retry also asks the view model to clear.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.databinding.ItemNonNovelBinding;
import tw.mivetra.easyreader.databinding.ItemNovelBinding;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PicassoHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Adapts the data set to proper view.
 *
 */
public class NovelsAdapter extends BaseRecyclerAdapter<Novel, BaseRecyclerViewHolder<? extends ViewDataBinding>> {

	private final BaseNovelsVM viewModel;

	public NovelsAdapter(LifecycleOwner lifecycleOwner, BaseNovelsVM viewModel) {
		super(lifecycleOwner);
		this.viewModel = viewModel;
	}

	/**
	 * View type 1 from the base adapter is kept for the footer; every other row becomes 3 or 4,
	 * which onCreateItemViewHolder and onBindViewHolder switch on.
	 */
	@Override
	public int getItemViewType(int position) {
		int pType = super.getItemViewType(position);
		// footer row
		if (pType == 1) {
			return pType;
		}

		Novel novel = getItemAt(position);
		// 3: author, group or separator row; 4: regular novel row
		if (novel.authoronly || novel.isGroup || novel.sep) {
			pType = 3;
		} else {
			pType = 4;
		}

		return pType;
	}

	@Override
	protected void onFooterRetry() {
		super.onFooterRetry();
		viewModel.requestClear();
	}

	void appendItems(List<Novel> novels) {
		List<Novel> list = getItems();
		list.addAll(novels);
		setItems(list);
	}

	/**
	 * The rows of an expanded group go right after the group's row at pos.
	 */
	void insertItems(int pos, List<Novel> novels) {
		List<Novel> list = getItems();
		list.addAll(pos + 1, novels);
		setItems(list);
	}

	/**
	 * Removes as many rows as the group has children, starting after pos and clamped to the end of
	 * the list: pos 2 with 3 children on 10 rows clears indices 3 to 5, but on 5 rows it clears
	 * only 3 and 4.
	 */
	void removeItems(int pos, List<Novel> novels) {
		List<Novel> list = getItems();
		list.subList(pos + 1, Math.min(list.size(), pos + 1 + novels.size())).clear();
		setItems(list);
	}

	@Override
	protected BaseRecyclerViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 3) {
			ItemNonNovelBinding binding = ItemNonNovelBinding.inflate(
					LayoutInflater.from(parent.getContext()), parent, false);
			return new NonNovelViewHolder(binding);
		} else {
			ItemNovelBinding binding = ItemNovelBinding.inflate(
					LayoutInflater.from(parent.getContext()), parent, false);

			return new NovelViewHolder(binding);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected void onBindViewHolder(BaseRecyclerViewHolder holder, Novel item, int position, int viewType) {
		if (viewType == 3) {
			NonNovelViewHolder vh = (NonNovelViewHolder) holder;

			vh.getBinding().setViewModel(viewModel);
			vh.getBinding().setNovel(item);
			// A group reads as its name, child count and an expand marker, e.g. "Fantasy (3) +"
			// when collapsed; an empty group gets no marker because there is nothing to expand.
			if (item.isGroup) {
				String name = item.name + " (" + item.novels.size() + ") ";
				if (!item.novels.isEmpty()) {
					name += (item.expanded ? "-" : "+");
				}
				vh.getBinding().setSubtitle(name);
				vh.getBinding().setTitle(item.errMsg);
				vh.touchDelegate.apply();
			} else {
				vh.getBinding().setSubtitle(item.name);
			}
		} else {
			NovelViewHolder vh = (NovelViewHolder) holder;

			vh.getBinding().setViewModel(viewModel);
			vh.getBinding().setNovel(item);
			vh.touchDelegate.apply();

			// Holders are recycled, so a non-VIP row restores the colors saved when the holder was
			// created instead of keeping the VIP color.
			if (item.vip) {
				vh.getBinding().tagView.setTextColor(ContextCompat.getColor(vh.getContext(), R.color.vip_novel_title_text));
			} else {
				vh.getBinding().tagView.setTextColor(vh.tagTextColors);
			}

			PicassoHelper.getInstance(vh.getContext()).loadRemoteCover(item.host, item.cover,
					item.coverreferer, vh.getBinding().iconView);
		}
	}

	/**
	 * Text sizes are read from preferences once per holder, so a changed setting reaches only
	 * holders created afterwards.
	 */
	static class NovelViewHolder extends BaseRecyclerViewHolder<ItemNovelBinding> {

		TouchDelegateRunnable touchDelegate;
		ColorStateList tagTextColors;

		public NovelViewHolder(ItemNovelBinding binding) {
			super(binding);

			int size = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
			binding.authorView.setTextSize(UiUtils.getIndentWidth12(size));
			binding.tagView.setTextSize(UiUtils.getEdgeWidth18(size));
			binding.subtitleView.setTextSize(UiUtils.getBodyWidth14(size));
			binding.timeView.setTextSize(UiUtils.getHeadWidth12(size));
			binding.titleView.setTextSize(UiUtils.getBodyWidth12(size));
			binding.infoView.setTextSize(UiUtils.getEdgeWidth12(size));

			// Built once per holder and applied on each bind, after the row's data is set.
			touchDelegate = new TouchDelegateRunnable(binding.menuView, binding.contentLayout);
			tagTextColors = binding.tagView.getTextColors();

		}
	}

	/**
	 * Follows the same text-size rule as NovelViewHolder; only group rows apply its touch delegate
	 * on bind.
	 */
	static class NonNovelViewHolder extends BaseRecyclerViewHolder<ItemNonNovelBinding> {

		TouchDelegateRunnable touchDelegate;

		public NonNovelViewHolder(ItemNonNovelBinding binding) {
			super(binding);

			int size = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
			binding.summaryView.setTextSize(UiUtils.getEdgeWidth18(size));
			binding.titleView.setTextSize(UiUtils.getOffsetWidth12(size));

			touchDelegate = new TouchDelegateRunnable(binding.iconImage, binding.rootLayout);
		}
	}
}

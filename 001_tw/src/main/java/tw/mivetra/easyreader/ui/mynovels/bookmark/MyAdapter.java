/*
 * Shows the bookmark list in three row layouts: one novel row per entry in global mode, and
 * otherwise a bookmark row or a chapter row per entry. getItemViewType remaps the base type 2 to
 * 101 for bookmarks and 100 for chapters. onCreateItemViewHolder inflates the matching binding and
 * hands it the view model and lifecycle owner. onBindViewHolder then fills the text fields. Both
 * create and bind check viewModel.isGlobal() before viewType, so that flag must agree between the
 * two calls or the holder casts fail. Each holder opens a popup menu from its menu button and
 * passes the chosen action, with the bound item, to the view model.
 */
package tw.mivetra.easyreader.ui.mynovels.bookmark;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.databinding.ItemBookmarkBinding;
import tw.mivetra.easyreader.databinding.ItemBookmarkChapterBinding;
import tw.mivetra.easyreader.databinding.ItemBookmarkNovelBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;

class MyAdapter extends BaseRecyclerAdapter<BookmarkData, MyAdapter.ViewHolder<?>> {

	private final BookmarksFragmentViewModel viewModel;
	private final LifecycleOwner lifecycleOwner;

	MyAdapter(BookmarksFragmentViewModel viewModel, LifecycleOwner lifecycleOwner) {
		this.viewModel = viewModel;
		this.lifecycleOwner = lifecycleOwner;
	}

	@Override
	protected ViewHolder<?> onCreateItemViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder<?> viewHolder;

		// In global mode the view type is not consulted at all. When not global, any type other
		// than 101 gets the chapter layout.
		if (viewModel.isGlobal()) {
			ItemBookmarkNovelBinding binding = ItemBookmarkNovelBinding.inflate(inflater, parent, false);
			binding.setLifecycleOwner(lifecycleOwner);
			binding.setViewModel(viewModel);
			viewHolder = new NovelViewHolder(binding);
		}
		else if (viewType == 101) {
			ItemBookmarkBinding binding = ItemBookmarkBinding.inflate(inflater, parent, false);
			binding.setLifecycleOwner(lifecycleOwner);
			binding.setViewModel(viewModel);
			viewHolder = new BookmarkViewHodler(binding);
		}
		else {
			ItemBookmarkChapterBinding binding = ItemBookmarkChapterBinding.inflate(inflater, parent, false);
			binding.setLifecycleOwner(lifecycleOwner);
			binding.setViewModel(viewModel);
			viewHolder = new ChapterViewHolder(binding);
		}

		return viewHolder;
	}

	@Override
	protected void onBindViewHolder(ViewHolder<?> holder, BookmarkData item, int position, int viewType) {
		Context context = holder.getContext();

		if (viewModel.isGlobal()) {
			NovelViewHolder viewHolder = (NovelViewHolder) holder;
			// View.post queues the runnable on the UI thread's message queue, so it runs after the
			// current pass rather than inside this bind; it is posted again on every bind.
			viewHolder.getBinding().btnMenu.post(viewHolder.touchDelegate);
			viewHolder.getBinding().setSiteName(PluginsHelper.getInstance(context).getNovelSiteName(item.host));
			viewHolder.getBinding().setData(item);
		}
		else if (viewType == 101) {
			BookmarkViewHodler viewHolder = (BookmarkViewHodler) holder;
			viewHolder.getBinding().btnMenu.post(viewHolder.touchDelegate);
			viewHolder.getBinding().time.setText(TimeUtils.formatTime(viewHolder.getContext(), item.addedTime));
			// The percent is computed only when none is stored and both scroll offset and content
			// height are positive. It is written back into the item, so later binds reuse it. For
			// example, scrolly 450 and contentHeight 1200 give floor(37.5) = 37; a scroll past the
			// content height is clamped to 100.
			if (item.percent == 0 && item.scrolly > 0 && item.contentHeight > 0) {
				double percent = Math.floor(item.scrolly * 100.0f / item.contentHeight);
				if (percent < 0) {
					item.percent = 0;
				}
				else if (percent > 100) {
					item.percent = 100;
				}
				else {
					item.percent = (int) percent;
				}
			}

			// show chapter vol info if any
			Pattern p = Pattern.compile("(\\d+)/[^/]+");
			Matcher m = p.matcher(item.chapterName);
			int amountOfVols = 1;
			if (m.find()) {
				amountOfVols = Integer.parseInt(m.group(1));
			}
			if (amountOfVols > 1) {
				// With 3 volumes the text starts "3 / ", so start is 4 and the span begins at
				// index 3, the space after the slash.
				String name = amountOfVols + " / " +
						viewHolder.getContext().getString(R.string.item_bookmark_label_percent, item.percent);
				viewHolder.getBinding().setDisplayText(name);
				int start = (amountOfVols + " / ").length();
				viewHolder.getBinding().setSpanStart(start - 1);
			}
			else {
				viewHolder.getBinding().setDisplayText(viewHolder.getContext().getString(R.string.item_bookmark_label_percent, item.percent));
			}

			viewHolder.getBinding().setData(item);
		}
		else {
			ChapterViewHolder viewHolder = (ChapterViewHolder) holder;
			viewHolder.getBinding().btnMenu.post(viewHolder.touchDelegate);
			boolean selected = viewModel.isSelected(item);

			bindChapterText(viewHolder.getContext(), viewHolder.getBinding(), item, selected);
			viewHolder.getBinding().setData(item);
		}

		// Forces the pending binding updates to run now, so the row shows the new item before it
		// is measured and drawn.
		holder.getBinding().executePendingBindings();
	}

	/**
	 * Builds the chapter row text as an optional "#idx. " prefix, a selection sign ("-" when
	 * selected, "+" otherwise), the count in parentheses, and then the name with its first
	 * "digits/" removed. For chapterIdx 5, not selected, count 12 and name "2/Prologue", the text
	 * is "#5. + (12) Prologue". The name starts at index 11 and the span start is 12. A negative
	 * chapterIdx drops the prefix.
	 */
	private void bindChapterText(Context context, ItemBookmarkChapterBinding one,
	                             BookmarkData item, boolean selected) {
		String name = item.chapterName;
		Pattern p = Pattern.compile("\\d+/");
		Matcher m = p.matcher(name);
		if (m.find()) {
			name = m.replaceFirst("");
		}
		StringBuilder b = new StringBuilder();
		if (item.chapterIdx >= 0) {
			b.append("#").append(item.chapterIdx).append(". ");
		}
		CharSequence tmp = b.toString();
		b.setLength(0);

		String extra = selected ? "-" : "+";
		b.append(tmp).append(extra).append(" (").append(item.count).append(") ");
		int start = b.length() + 1;
		b.append(name);
		one.setDisplayText(b.toString());
		one.setSpanStart(start);
	}

	/**
	 * Subclasses must implement OnClickListener, because each one registers itself as its menu
	 * button's click listener.
	 */
	abstract static class ViewHolder<T extends ViewDataBinding> extends MyRecyclerViewHolder<T> implements View.OnClickListener {
		public ViewHolder(T view) {
			super(view);
		}
	}

	/**
	 * Text sizes are set from the font-size preference only in the constructor, so a changed
	 * preference affects only holders created afterwards.
	 */
	static class NovelViewHolder extends ViewHolder<ItemBookmarkNovelBinding> {

		private final TouchDelegateRunnable touchDelegate;

		public NovelViewHolder(ItemBookmarkNovelBinding one) {
			super(one);
			int fontSize = PrefsUtils.getFontSize(getContext());
			one.title.setTextSize(UiUtils.getBookmarkNovelTitleTextSize(fontSize));
			one.site.setTextSize(UiUtils.getBookmarkNovelSiteTextSize(fontSize));
			one.info.setTextSize(UiUtils.getBookmarkNovelInfoTextSize(fontSize));
			one.btnMenu.setOnClickListener(this);

			touchDelegate = new TouchDelegateRunnable(one.btnMenu);
		}

		@Override
		public void onClick(View v) {
			// The item is read from the binding when the button is clicked, so the menu acts on
			// whatever entry was last bound to this recycled holder.
			if (v.getId() == getBinding().btnMenu.getId()) {
				PopupMenu menu = new PopupMenu(new ContextThemeWrapper(v.getContext(), UiUtils.getPopupMenuTheme(v.getContext())), v);
				menu.inflate(R.menu.item_bookmark_novel_context);
				menu.setOnMenuItemClickListener(this::handleMenuItem);

				Menu m = menu.getMenu();
				BookmarkData item = getBinding().getData();
				// Only one of the two favourite entries is made visible here; the other keeps the
				// visibility set by the menu resource.
				if (item.isFav()) {
					m.findItem(R.id.menu_remove_from_fav).setVisible(true);
				}
				else {
					m.findItem(R.id.menu_add_to_fav).setVisible(true);
				}

				menu.show();
			}
		}

		/**
		 * Returns true for the three handled ids so the click counts as consumed, and false for
		 * any other item.
		 */
		private boolean handleMenuItem(MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.menu_open_novel) {
				getBinding().getViewModel().openNovel(getBinding().getData());
				return true;
			}
			else if (id == R.id.menu_add_to_fav) {
				getBinding().getViewModel().addToFav(getBinding().getData());
				return true;
			}
			else if (id == R.id.menu_remove_from_fav) {
				getBinding().getViewModel().removeFromFav(getBinding().getData());
				return true;
			}
			return false;
		}
	}

	static class BookmarkViewHodler extends ViewHolder<ItemBookmarkBinding> {

		private final TouchDelegateRunnable touchDelegate;

		public BookmarkViewHodler(ItemBookmarkBinding one) {
			super(one);
			int fontSize = PrefsUtils.getFontSize(getContext());
			one.time.setTextSize(UiUtils.getBookmarkTimeTextSize(fontSize));
			one.label.setTextSize(UiUtils.getBookmarkLabelTextSize(fontSize));
			one.desc.setTextSize(UiUtils.getBookmarkDescTextSize(fontSize));
			one.btnMenu.setOnClickListener(this);

			touchDelegate = new TouchDelegateRunnable(one.btnMenu);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == getBinding().btnMenu.getId()) {
				PopupMenu menu = new PopupMenu(new ContextThemeWrapper(v.getContext(), UiUtils.getPopupMenuTheme(v.getContext())), v);
				menu.inflate(R.menu.item_bookmark_context);
				menu.setOnMenuItemClickListener(this::handleMenuItem);
				menu.show();
			}
		}

		private boolean handleMenuItem(MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.menu_edit_desc) {
				getBinding().getViewModel().editDescription(getBinding().getData());
				return true;
			}
			return false;
		}
	}

	static class ChapterViewHolder extends ViewHolder<ItemBookmarkChapterBinding> {

		private final TouchDelegateRunnable touchDelegate;

		public ChapterViewHolder(ItemBookmarkChapterBinding one) {
			super(one);
			int fontSize = PrefsUtils.getFontSize(getContext());
			one.name.setTextSize(UiUtils.getBookmarkChapterTextSize(fontSize));
			one.btnMenu.setOnClickListener(this);

			touchDelegate = new TouchDelegateRunnable(one.btnMenu);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == getBinding().btnMenu.getId()) {
				PopupMenu menu = new PopupMenu(new ContextThemeWrapper(v.getContext(), UiUtils.getPopupMenuTheme(v.getContext())), v);
				menu.inflate(R.menu.item_bookmark_chapter_context);
				menu.setOnMenuItemClickListener(this::handleMenuItem);
				menu.show();
			}
		}

		private boolean handleMenuItem(MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.menu_moddify_idx) {
				getBinding().getViewModel().modifyIndex(getBinding().getData());
				return true;
			}
			return false;
		}
	}

	/**
	 * In global mode the base type is returned unchanged; otherwise only base type 2 is split, and
	 * every other type passes through.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = super.getItemViewType(position);
		if (viewModel.isGlobal()) {
			return viewType;
		}

		// items with a mark id use the bookmark layout, the rest the chapter layout
		if (viewType == 2) {
			BookmarkData item = getItem(position);
			// A markId of 0 or below falls to the chapter type 100.
			if (item.markId > 0) {
				return 101;
			}
			else {
				return 100;
			}
		}

		return viewType;
	}
}

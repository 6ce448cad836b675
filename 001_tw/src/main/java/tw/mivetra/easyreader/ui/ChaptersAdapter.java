/*
 * List adapter for a book's chapters with three row types: normal rows, vip rows, and separator
 * rows for chapters without a url. setChapters stores the list and a cached count that getItem and
 * getCount use. getView binds recycled holders and sets title style, read mark, cached marker,
 * checkbox and the more button. markCached checks each chapter's foFile slots on disk, and while
 * drawing it also prunes missing files, empty folders and duplicate cache entries. The more button
 * opens a popup whose choice goes to the OnPopupListener with the row position.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class ChaptersAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The text size comes from preferences once, when the holder is created; touchDelegate is
	 * posted again on every bind that shows the more button.
	 */
	static class ViewHolder {
		@Bind(R.id.checked)
		View checked;
		@Bind(R.id.title)
		TextView title;
		@Bind(R.id.cached)
		View cached;
		@Bind(R.id.readed)
		View readed;
		@Bind(R.id.more_options)
		View more;
		TouchDelegateRunnable touchDelegate;

		ViewHolder(View view) {
			ButterKnife.bind(this, view);
			title.setTextSize(UiUtils.toItemTextSize(PrefsUtils.getListMenuTextSize(view.getContext())));
			touchDelegate = new TouchDelegateRunnable(more);
		}

	}

	static class SepViewHolder {
		@Bind(R.id.title)
		TextView title;

		SepViewHolder(View view) {
			ButterKnife.bind(this, view);
			title.setTextSize(UiUtils.toSeparatorTextSize(PrefsUtils.getListMenuTextSize(view.getContext())));
		}

	}

	/**
	 * Mirrors chapters.size() as of the last setChapters; changes to the list made without
	 * setChapters are not counted.
	 */
	private int count;
	private List<Chapter> chapters;
	private boolean checkable = false;
	private final boolean boldTitle;
	private final boolean showReadMark;
	private boolean showMore = false;
	private OnPopupListener<Integer> popupListener = null;
	Context context;

	/**
	 * Prepares the book folder on construction; the read-mark and bold settings are read once
	 * here, so a preference change needs a new adapter.
	 */
	public ChaptersAdapter(Context context, String bookSiteFolder, String bookSiteUrl,
	                       String bookSid) {
		super();
		this.context = context;
		count = 0;
		IOUtils.prepareBookFolder(context, PrefsHelper.getInstance(context).dLFolder(), bookSiteFolder, bookSiteUrl, bookSid);
		showReadMark = PrefsUtils.isReadlogEvenMode(context);
		boldTitle = PrefsUtils.isReadlogOddMode(context);
	}

	/**
	 * Shows the cached marker and returns true when a live cache slot is found. Groups check only
	 * slots 0 and 1; groupOnly true scans slots 0–4 with dl_cached, and false scans slots 5 and up
	 * with cached. Missing files are nulled and empty folders deleted. After the first live slot
	 * i, any later existing slot that differs from it is deleted along with its path plus "_" and
	 * then nulled. For example, live slots 5 and 7 with different files remove slot 7.
	 */
	private boolean markCached(View cached, Chapter chapter, boolean groupOnly) {

		if (chapter.url == null) {
			return false;
		}

		if (chapter.isGroup) {
			for (int i = 0; i < 2; i++) {
				if (chapter.foFile[i] != null && chapter.foFile[i].exists()) {
					cached.setVisibility(View.VISIBLE);
					cached.setBackgroundResource(R.color.dl_cached);
					return true;
				}
			}
			return false;
		}

		// A chapter with no url returns false before this point.
		if (!groupOnly) {
			// files from index 5 on are shown as cached
			for (int i = 5; i < chapter.foFile.length; i++) {
				if (chapter.foFile[i] != null) {
					if (!chapter.foFile[i].exists()) {
						chapter.foFile[i] = null;
						continue;
					}

					if (chapter.foFile[i].isDirectory() && chapter.foFile[i].countFiles() == 0) {
						chapter.foFile[i].delete();
						chapter.foFile[i] = null;
						continue;
					}

					cached.setVisibility(View.VISIBLE);
					cached.setBackgroundResource(R.color.cached);

					int j = i + 1;

					while (j < chapter.foFile.length) {
						if (chapter.foFile[j] == null) {
							j++;
							continue;
						}

						if (!chapter.foFile[j].exists()) {
							chapter.foFile[j] = null;
						} else if (!chapter.foFile[i].equals(chapter.foFile[j])) {
							chapter.foFile[j].deleteFileOrDirectory();
							File file = new File(chapter.foFile[j].getAbsolutePath() + "_");
							new FileObj(cached.getContext(), file).deleteFileOrDirectory();
							chapter.foFile[j] = null;
						}

						j++;
					}

					return true;
				}
			}
			return false;
		}

		// Reached when groupOnly is true; the inner loop still runs to the array's end, so slot 6
		// differing from slot 2 is deleted too.
		for (int i = 0; i < 5; i++) {
			if (chapter.foFile[i] != null) {
				if (!chapter.foFile[i].exists()) {
					chapter.foFile[i] = null;
					continue;
				}
				if (chapter.foFile[i].isDirectory() && chapter.foFile[i].countFiles() == 0) {
					chapter.foFile[i].delete();
					chapter.foFile[i] = null;
					continue;
				}

				cached.setVisibility(View.VISIBLE);
				cached.setBackgroundResource(R.color.dl_cached);

				int j = i + 1;

				while (j < chapter.foFile.length) {
					if (chapter.foFile[j] == null) {
						j++;
						continue;
					}

					if (!chapter.foFile[j].exists()) {
						chapter.foFile[j] = null;
					} else if (!chapter.foFile[i].equals(chapter.foFile[j])) {
						chapter.foFile[j].deleteFileOrDirectory();
						File file = new File(chapter.foFile[j].getAbsolutePath() + "_");
						new FileObj(cached.getContext(), file).deleteFileOrDirectory();
						chapter.foFile[j] = null;
					}

					j++;
				}

				return true;
			}
		}

		return false;
	}

	private boolean onPopupItemClick(MenuItem item, int position) {
		return popupListener != null && popupListener.onPopupSelected(item.getItemId(), position);
	}

	@Override
	public Chapter getItem(int position) {
		// Out-of-range positions return null.
		return position >= 0 && position < count ? chapters.get(position) : null;
	}

	public List<Chapter> getChapters() {
		return chapters;
	}

	public int indexOfChapter(Chapter chapter) {
		// indexOf matches by Chapter.equals.
		return count == 0 ? -1 : chapters.indexOf(chapter);
	}

	public void setChapters(List<Chapter> cc) {
		count = 0;
		chapters = cc;
		if (chapters != null) {
			count = chapters.size();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int viewType = getItemViewType(position);
		Chapter c = getItem(position);
		LayoutInflater inflater = LayoutInflater.from(context);

		// Types 2 and 0 share ViewHolder and differ only in layout; getViewTypeCount of 3 keeps
		// recycled views within their own type.
		switch (viewType) {
			case 2:
			case 0:
				ViewHolder holder;
				if (view == null) {
					if (viewType == 2) {
						view = inflater.inflate(R.layout.list_item_chapter_vip, parent
								, false);
					} else {
						view = inflater.inflate(R.layout.list_item_chapter, parent, false);
					}
					holder = new ViewHolder(view);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				// Groups show " - " when expanded and " + " when collapsed, and child chapters are
				// indented with spaces.
				if (c.isGroup) {
					String s;
					if (c.expanded) {
						s = view.getContext().getString(R.string.label_text_pattern, " - " + c.name);
					} else {
						s = view.getContext().getString(R.string.label_text_pattern, " + " + c.name);
					}
					holder.title.setText(s);
				} else if (c.hasParent) {
					holder.title.setText(view.getContext().getString(R.string.label_text_pattern, "       " + c.name));
				} else {
					holder.title.setText(c.name);
				}

				// Every state is reset on each bind because rows are recycled.
				holder.readed.setVisibility(View.INVISIBLE);

				if (boldTitle && !c.isGroup) {
					holder.title.setTypeface(null, Typeface.BOLD);
				} else {
					holder.title.setTypeface(null, Typeface.NORMAL);
				}

				if (c.hasLog == 1) {
					if (showReadMark) {
						holder.readed.setVisibility(View.VISIBLE);
					}

					// read chapters are not bold
					if (boldTitle) {
						holder.title.setTypeface(null, Typeface.NORMAL);
					}
				}

				holder.cached.setVisibility(View.INVISIBLE);
				// For a non-group chapter, slots 0–4 are tried first and slots 5+ only if none is
				// live, so dl_cached takes priority; for a group, markCached returns from its
				// group branch.
				if (c.isGroup) {
					markCached(holder.cached, c, false);
				} else {
					if (!markCached(holder.cached, c, true)) {
						markCached(holder.cached, c, false);
					}
				}

				if (checkable && !c.isGroup) {
					holder.checked.setVisibility(View.VISIBLE);
				} else {
					holder.checked.setVisibility(View.GONE);
				}

				// The position in the tag is read back in onClick.
				if (showMore || c.isGroup) {
					holder.more.setVisibility(View.VISIBLE);
					holder.more.setTag(position);
					holder.more.setOnClickListener(this);
					view.post(holder.touchDelegate);
				} else {
					holder.more.setVisibility(View.GONE);
				}

				break;
			case 1:
				SepViewHolder holder1;
				if (view == null) {
					view = inflater.inflate(R.layout.list_item_chapter_sep, parent, false);
					holder1 = new SepViewHolder(view);
					view.setTag(holder1);
				} else {
					holder1 = (SepViewHolder) view.getTag();
				}

				if (holder1 != null) {
					if (c.hasParent) {
						holder1.title.setText(view.getContext().getString(R.string.label_text_pattern, "       " + c.name));
					} else {
						holder1.title.setText(c.name);
					}
				}

				break;
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	public void setShowMoreOptions(boolean b) {
		showMore = b;
	}

	public void setCheckable(boolean b) {
		checkable = b;
		notifyDataSetChanged();
	}

	/**
	 * A vip chapter takes precedence over a missing url.
	 */
	@Override
	public int getItemViewType(int position) {
		Chapter c = getItem(position);

		if (c.vip) {
			return 2;
		}

		return c.url == null ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		Chapter c = getItem(position);
		// Separators and chapters with an empty url are not clickable.
		return getItemViewType(position) != 1 && c != null && !TextUtils.isEmpty(c.url);
	}

	public void setPopupListener(OnPopupListener<Integer> l) {
		popupListener = l;
	}

	/**
	 * For each incoming chapter, cidx is used when it is in range, looked up by equals when
	 * negative, and stored back on the incoming object. A slot holding a different chapter is
	 * skipped. hasLog is copied only when it is 0 or more, while keys are always copied. Does not
	 * call notifyDataSetChanged.
	 */
	public void updateChapterStates(HashMap<String, Chapter> cc) {

		if (chapters == null || chapters.isEmpty()) {
			return;
		}

		for (final Chapter c : cc.values()) {
			if (c.cidx >= chapters.size()) continue;

			if (c.cidx < 0) {
				c.cidx = indexOfChapter(c);
			}

			if (c.cidx < 0) {
				continue;
			}

			Chapter c1 = chapters.get(c.cidx);

			if (!c.equals(c1)) {
				continue;
			}

			if (c.hasLog >= 0) {
				c1.hasLog = c.hasLog;
			}

			c1.setKeys(c);
		}
	}

	@Override
	public void onClick(View view) {
		final int pos = (int) view.getTag();
		final Chapter c = getItem(pos);
		// In checkable mode, group rows get no menu.
		if (checkable && c != null && c.isGroup) {
			return;
		}
		PopupMenu popupMenu = new PopupMenu(context, view);
		popupMenu.setOnMenuItemClickListener(item -> onPopupItemClick(item, pos));
		popupMenu.inflate(R.menu.contextmenu_chapters);

		Menu menu = popupMenu.getMenu();
		// Refresh and download show only for groups, which also hide the three selection-to items.
		if (c != null) {
			UiUtils.setMenuItemVisible(menu, R.id.menu_refresh, c.isGroup);
			UiUtils.setMenuItemVisible(menu, R.id.menu_download, c.isGroup);

			if (c.isGroup) {
				UiUtils.setMenuItemVisible(menu, R.id.menu_selection_to_first, false);
				UiUtils.setMenuItemVisible(menu, R.id.menu_selection_to_last, false);
				UiUtils.setMenuItemVisible(menu, R.id.menu_selection_to, false);
			}
		}

		popupMenu.show();
	}

}

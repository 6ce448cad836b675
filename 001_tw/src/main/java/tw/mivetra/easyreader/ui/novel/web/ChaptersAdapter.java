/*
 * Backs a chapter list with three row kinds: separators (chapters without a URL), VIP chapters and
 * ordinary chapters, the last two bound through one holder type. setChapters supplies the list and
 * caches its size, which getCount, getItem and indexOfChapter depend on. mergeChapterState copies
 * saved read state and keys onto matching entries. getView rebuilds each row from the chapter's
 * flags, including a cached marker that markCached derives by probing, pruning and deduplicating
 * the chapter's files on disk. A row's options handle opens a popup menu whose choices reach the
 * listener from setPopupListener together with the row position.
 */
package tw.mivetra.easyreader.ui.novel.web;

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

import java.io.File;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.databinding.ListItemChapterBinding;
import tw.mivetra.easyreader.databinding.ListItemChapterSepBinding;
import tw.mivetra.easyreader.databinding.ListItemChapterVipBinding;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class ChaptersAdapter extends BaseAdapter  implements View.OnClickListener {

    private boolean selectable = false;
    private boolean reorderable = false;

    private List<Chapter> chapters;
    /**
     * Cached size of chapters, changed only in setChapters, so changing the list's size elsewhere
     * is not seen by getCount or getItem until setChapters is called again.
     */
    private int itemCount;

    /**
     * Receives popup menu choices; while it is null, onMenuItemSelected reports every choice as
     * unhandled.
     */
    private OnPopupListener<Integer> menuLsnr = null;
    Context context;

    /**
     * Both preferences are read once in the constructor, so a changed setting only applies to a
     * newly created adapter.
     */
    private final boolean showLogIcon;
    private final boolean boldTitles;

    public ChaptersAdapter(Context context) {
        this.context = context;
        itemCount = 0;
        showLogIcon = PrefsUtils.showReadIcon(context);
        boldTitles = PrefsUtils.boldUnreadChapters(context);
    }

    /**
     * Holds either a normal or a VIP row binding, with only one of them set, and copies their
     * shared views into common fields so getView binds both layouts with the same code.
     */
    static class ViewHolder {

        ListItemChapterBinding binding;
        ListItemChapterVipBinding vipBinding;
        View container;
        TextView titleView;
        View cachedMark;
        View logIcon;
        View dragHandle;
        TouchDelegateRunnable touchDelegate;

        /**
         * Title size comes from the font size preference at the time the holder is created, and
         * recycled rows keep that size.
         */
        ViewHolder(ListItemChapterBinding binding) {
            this.binding = binding;
            binding.title.setTextSize(UiUtils.getChapterTextSize(PrefsUtils.getFontSize(binding.getRoot().getContext())));
            touchDelegate = new TouchDelegateRunnable(binding.moreOptions);
            this.container = binding.checked;
            this.titleView = binding.title;
            this.cachedMark = binding.cached;
            this.logIcon = binding.readed;
            this.dragHandle = binding.moreOptions;
        }

        ViewHolder(ListItemChapterVipBinding vipBinding) {
            this.vipBinding = vipBinding;
            vipBinding.title.setTextSize(UiUtils.getChapterTextSize(PrefsUtils.getFontSize(vipBinding.getRoot().getContext())));
            touchDelegate = new TouchDelegateRunnable(vipBinding.moreOptions);
            this.container = vipBinding.checked;
            this.titleView = vipBinding.title;
            this.cachedMark = vipBinding.cached;
            this.logIcon = vipBinding.readed;
            this.dragHandle = vipBinding.moreOptions;
        }
    }

    static class SepViewHolder {

        ListItemChapterSepBinding binding;

        SepViewHolder(ListItemChapterSepBinding binding) {
            this.binding = binding;
            binding.title.setTextSize(UiUtils.getSepTextSize(PrefsUtils.getFontSize(binding.getRoot().getContext())));
        }
    }

    /*
    Mark chapter as downloaded if one of its downloaded files exists
     */
    private boolean markCached(View mark, Chapter chapter, boolean isFast) {

        // Separators have no URL and never get a marker. The result is true exactly when the
        // marker was made visible; the method never hides it, so the caller must reset it first.
        if (chapter.url == null) return false;

        // Groups look only at the first two file slots and never prune them.
        if (chapter.isGroup) {

            // check the files exist or not
            for (int i = 0; i < 2; i++) {
                if (chapter.foFile[i] != null && chapter.foFile[i].exists()) {
                    mark.setVisibility(View.VISIBLE);
                    mark.setBackgroundResource(R.color.dl_cached);
                    return true;
                }
            }

            return false;
        }

        // Slow path: slots 5 to the end are checked. Missing files and empty directories are
        // cleared from the array, and empty directories are also deleted. The first surviving slot
        // shows the marker in the cached colour.
        if (!isFast) {
            // check the files exist or not
            for (int i = 5; i < chapter.foFile.length; i++) {

                if (chapter.foFile[i] == null)
                    continue;

                if (!chapter.foFile[i].exists()) {
                    chapter.foFile[i] = null;
                    continue;
                }

                if (chapter.foFile[i].isDirectory()) {
                    int num = chapter.foFile[i].countFiles();
                    if (num == 0) {
                        chapter.foFile[i].delete();
                        chapter.foFile[i] = null;
                        continue;
                    }

                }

                mark.setVisibility(View.VISIBLE);
                mark.setBackgroundResource(R.color.cached);
                // Later slots holding a different file are treated as duplicates: each is deleted
                // together with the same path plus a trailing underscore, then cleared. For
                // example, with slot 5 valid and slot 7 a different file, slot 7's file and its
                // underscore sibling are removed.
                for (int j = i + 1; j < chapter.foFile.length; j++) {

                    if (chapter.foFile[j] == null)
                        continue;

                    if (!chapter.foFile[j].exists()) {
                        chapter.foFile[j] = null;
                        continue;
                    }

                    if (!chapter.foFile[i].equals(chapter.foFile[j])) {
                        chapter.foFile[j].deleteFileOrDirectory();
                        FileObj rawTxt = new FileObj(mark.getContext(), new File(chapter.foFile[j].getAbsolutePath()
                                + "_"));
                        rawTxt.deleteFileOrDirectory();
                        chapter.foFile[j] = null;
                    }
                }

                return true;
            }

            return false;
        }

        // Fast path: the same pruning runs over slots 0 to 4, and the first survivor uses the
        // dl_cached colour instead of cached.
        for (int i = 0; i < 5; i++) {

            if (chapter.foFile[i] == null)
                continue;

            if (!chapter.foFile[i].exists()) {
                chapter.foFile[i] = null;
                continue;
            }

            if (chapter.foFile[i].isDirectory()) {
                int num = chapter.foFile[i].countFiles();
                if (num == 0) {
                    chapter.foFile[i].delete();
                    chapter.foFile[i] = null;
                    continue;
                }
            }

            mark.setVisibility(View.VISIBLE);
            mark.setBackgroundResource(R.color.dl_cached);

            // Deduplication here scans to the end of the array, so it also removes distinct files
            // held in slots 5 and up.
            for (int j = i + 1; j < chapter.foFile.length; j++) {

                if (chapter.foFile[j] == null)
                    continue;

                if (!chapter.foFile[j].exists()) {
                    chapter.foFile[j] = null;
                    continue;
                }

                if (!chapter.foFile[i].equals(chapter.foFile[j])) {
                    chapter.foFile[j].deleteFileOrDirectory();
                    FileObj rawTxt = new FileObj(mark.getContext(), new File(chapter.foFile[j].getAbsolutePath()
                            + "_"));
                    rawTxt.deleteFileOrDirectory();
                    chapter.foFile[j] = null;
                }

            }

            return true;
        }

        return false;
    }

    /**
     * Forwards the menu item id and row position; the returned flag tells the popup whether the
     * click was consumed.
     */
    private boolean onMenuItemSelected(int position, MenuItem item) {

        if (menuLsnr != null) {
            return menuLsnr.onPopupItemSelected(item.getItemId(), position);
        }

        return false;
    }

    @Override
    public Chapter getItem(int position) {
        // Bounds are checked against itemCount, so out-of-range positions, or any position while
        // the list is empty, give null instead of throwing.
        if (position < 0 || position >= itemCount) {
            return null;
        }

        return chapters.get(position);
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    // Note: the chapters cannot be null
    public int indexOfChapter(Chapter chapter) {
        // The itemCount check keeps a null list from being searched; matching relies on
        // Chapter.equals.
        if (itemCount == 0) {
            return -1;
        }

        return chapters.indexOf(chapter);
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {

        // Type numbers must stay below getViewTypeCount, which is 3, because the list recycles
        // views per type.
        Chapter item = getItem(position);
        // none url means the separator
        if (item.url == null)
            return 1;
        if (item.vip)
            return 2;
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is only reused for the same view type, so its tag can be cast to the holder
        // class that this type created.
        View view = convertView;
        ViewHolder holder;

        int type = getItemViewType(position);
        Chapter item = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(context);

        switch (type) {
        case 1:
            SepViewHolder shd;
            if (view == null) {
                ListItemChapterSepBinding binding = ListItemChapterSepBinding.inflate(
                        LayoutInflater.from(context), parent, false);
                shd = new SepViewHolder(binding);
                view = shd.binding.getRoot();
                view.setTag(shd);
            } else {
                shd = (SepViewHolder) view.getTag();
            }

            // Child separators are indented by seven spaces before the label pattern is applied.
            if (item.hasParent) {
                String label = view.getContext()
                                   .getString(R.string.label_text_pattern, "       " + item.name);
                shd.binding.setTitle(label);
            } else {
                shd.binding.setTitle(item.name);
            }
            shd.binding.C();
            break;
        case 2:
        default:
            if (view == null) {
                if (type == 2) {
                    ListItemChapterVipBinding binding = ListItemChapterVipBinding.inflate(inflater, parent, false);
                    holder = new ViewHolder(binding);
                    view = holder.vipBinding.getRoot();
                } else {
                    ListItemChapterBinding binding = ListItemChapterBinding.inflate(inflater, parent, false);
                    holder = new ViewHolder(binding);
                    view = holder.binding.getRoot();
                }

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Without a holder the recycled view is returned unbound.
            if (holder == null)
                break;

            // set chapter's name
            if (item.isGroup) {
                // Groups show " - " before their name when expanded and " + " when collapsed. For
                // example, an expanded group named Vol 1 becomes " - Vol 1", which is then run
                // through the label pattern.
                String label;
                if (item.expanded) {
                    label = " - " + item.name;
                    label = view.getContext().getString(R.string.label_text_pattern, label);
                } else {
                    label = " + " + item.name;
                    label = view.getContext().getString(R.string.label_text_pattern, label);
                }

                holder.titleView.setText(label);

            } else if (item.hasParent) {
                String sep = "       ";
                String label = sep + item.name;
                label = view.getContext().getString(R.string.label_text_pattern, label);
                holder.titleView.setText(label);
            } else {
                holder.titleView.setText(item.name);
            }

            // Every visual state is reset before this chapter's flags are applied, because a
            // recycled row may still show a previous chapter's icon, font or marker.
            holder.logIcon.setVisibility(View.INVISIBLE);
            // Bold marks unread chapters: non-group titles start bold, and the hasLog check below
            // returns read ones to normal.
            if (boldTitles && !item.isGroup) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            } else {
                holder.titleView.setTypeface(null, Typeface.NORMAL);
            }

            // 已讀(1)/未讀(0)
            if (item.hasLog == 1) {
                if (showLogIcon) {
                    holder.logIcon.setVisibility(View.VISIBLE);
                }
                if (boldTitles) {
                    holder.titleView.setTypeface(null, Typeface.NORMAL);
                }
            }

            holder.cachedMark.setVisibility(View.INVISIBLE);
            if (item.isGroup) {
                markCached(holder.cachedMark, item, false);
            } else {
                // Non-group rows try slots 0 to 4 first and only scan slots 5 and up when none of
                // those survived; groups take the group branch whatever the flag is.
                if (!markCached(holder.cachedMark, item, true)) {     // run the fast method first
                    markCached(holder.cachedMark, item, false);
                }
            }

            // 是否要顯示選擇框
            if (selectable && !item.isGroup) {
                // Checkboxes never appear on group rows, even in selection mode.
                holder.container.setVisibility(View.VISIBLE);
            } else {
                holder.container.setVisibility(View.GONE);
            }

            // Group rows always show the options handle. Its tag holds the position that onClick
            // reads back, and the touch delegate is posted to the row's message queue, so it runs
            // later rather than during binding.
            if (reorderable || item.isGroup) {
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.dragHandle.setTag(position);
                holder.dragHandle.setOnClickListener(this);

                view.post(holder.touchDelegate);
            } else {
                holder.dragHandle.setVisibility(View.GONE);
            }

            break;
        }


        return view;
    }

    public void setChapters(List<Chapter> chapters) {
        // A null list gives zero items instead of an error.
        itemCount = 0;
        this.chapters = chapters;
        if (this.chapters != null) {
            itemCount = this.chapters.size();
        }

        notifyDataSetChanged();
    }

    public void setReorderable(boolean reorderable) {
        // Unlike setSelectable, this does not refresh the list, so visible rows only change on the
        // next notify or rebind.
        this.reorderable = reorderable;
    }

    @Override
    public boolean isEnabled(int position) {

        Chapter item = getItem(position);
        // Separators and chapters with a null or empty URL cannot be clicked.
        return getItemViewType(position) != 1 && item != null && !TextUtils.isEmpty(item.url);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    public void setPopupListener(OnPopupListener<Integer> listener) {
        this.menuLsnr = listener;
    }

    public void mergeChapterState(HashMap<String, Chapter> chapters) {

        if (this.chapters == null || this.chapters.isEmpty())
            return;

        for (Chapter state : chapters.values()) {

            // 有可能章節已被刪除
            if (state.cidx >= this.chapters.size())
                continue;

            // 可能會有 -1 的情況
            if (state.cidx < 0) {
                // A negative cidx is resolved by an equality search and written back into the
                // saved state. For example, cidx -1 for a chapter now at index 3 becomes 3, and
                // the chapter is merged there.
                state.cidx = indexOfChapter(state);
            }

            if (state.cidx < 0)
                continue;

            Chapter chapter = this.chapters.get(state.cidx);
            // name 相同且順序相同才合併
            if (state.equals(chapter)) {
                // A negative hasLog leaves the list's read state unchanged; keys are copied
                // whenever the chapters match.
                if (state.hasLog >= 0) {
                    chapter.hasLog = state.hasLog;
                }
                chapter.setKeys(state);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the position that getView stored on the options handle.
        int position = (int) v.getTag();
        Chapter chapter = getItem(position);
        // In selection mode a group's handle opens no menu.
        if (selectable && chapter != null && chapter.isGroup) return;

        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(position, item));
        popup.inflate(R.menu.contextmenu_chapters);
        Menu menu = popup.getMenu();
        if(chapter != null) {
            // Refresh and download are offered only for groups, and groups lose the three
            // range-selection items.
            UiUtils.setMenuItemVisible(menu, R.id.menu_refresh, chapter.isGroup);
            UiUtils.setMenuItemVisible(menu, R.id.menu_download, chapter.isGroup);

            if(chapter.isGroup) {
                UiUtils.setMenuItemVisible(menu, R.id.menu_selection_to_first, false);
                UiUtils.setMenuItemVisible(menu, R.id.menu_selection_to_last, false);
                UiUtils.setMenuItemVisible(menu, R.id.menu_selection_to, false);
            }
        }

        popup.show();
    }
}

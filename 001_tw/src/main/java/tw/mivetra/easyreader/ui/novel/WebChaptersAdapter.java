/*
 * Feeds a ListView with a novel's web chapter list and draws each row by its kind and by the
 * chapter's files on disk. setChapters swaps the backing list and caches its size in count, which
 * getCount, getItem and indexOfChapter read. updateChapter and mergeChapterKeys copy keys from
 * incoming Chapter objects onto matching entries in place, without rebuilding the list. getView
 * picks one of three row layouts through getItemViewType, binds the chapter and the shared view
 * model, and calls applyCachedState, which shows the cache marker and also prunes stale or
 * conflicting entries in the chapter's foFile array, deleting files on disk as it goes.
 */
package tw.mivetra.easyreader.ui.novel;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.databinding.ListItemChapterBinding;
import tw.mivetra.easyreader.databinding.ListItemChapterSepBinding;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class WebChaptersAdapter extends BaseAdapter {

    private final LifecycleOwner lifecycleOwner;
    private final WebChaptersFragVM viewModel;

    private List chapters;
    /**
     * Mirrors chapters.size() as of the last setChapters call; items added to or removed from the
     * list afterwards are not counted until setChapters runs again.
     */
    private int count;

    public WebChaptersAdapter(LifecycleOwner lifecycleOwner, WebChaptersFragVM vm) {
        this.lifecycleOwner = lifecycleOwner;
        this.viewModel = vm;
        count = 0;
    }

    public int indexOfChapter(Chapter chapter) {
        // A zero count also covers a null list, so chapters is never dereferenced here when empty;
        // otherwise the lookup relies on Chapter.equals.
        if (count == 0)   return -1;

        return chapters.indexOf(chapter);
    }

    public void setChapters(List l) {
        // A null list is accepted and leaves count at 0, so the adapter shows no rows.
        count = 0;

        chapters = l;
        if (chapters != null) {
            count = l.size();
        }

        notifyDataSetChanged();
    }

    public void updateChapter(Chapter snew) {
        if (chapters == null || chapters.isEmpty())     return;

        final int pos = indexOfChapter(snew);
        // The lookup result, including -1 for no match, is stored on the incoming chapter before
        // the early return, so the caller can see whether it matched.
        snew.cidx = pos;
        if (pos < 0)    return;

        final Chapter s = (Chapter) chapters.get(pos);
        // Only keys are copied onto the existing entry; no notifyDataSetChanged is called here.
        s.setKeys(snew);
    }

    public void mergeChapterKeys(HashMap map) {
        if (chapters == null || chapters.isEmpty())     return;

        // The map's values carry cidx as an index hint into chapters.
        Collection<Chapter> values = (Collection<Chapter>) map.values();
        for (Chapter snew : values) {
            // A hint at or past the end is skipped; a negative hint is resolved by a search, e.g.
            // cidx -1 becomes indexOfChapter's result and stays on the map value for the next
            // merge.
            if (snew.cidx >= chapters.size())     continue;

            if (snew.cidx < 0) {
                snew.cidx = indexOfChapter(snew);
            }
            if (snew.cidx >= 0) {
                Chapter s = (Chapter) chapters.get(snew.cidx);
                // The hint is checked with equals, so a stale cidx that now points at a different
                // chapter does not get its keys overwritten.
                if (!snew.equals(s))  continue;

                s.setKeys(snew);
            }

        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Chapter s = getItem(position);
        if (s.url == null)  return 1;

        if (s.vip) return 2;

        return 0;
    }

    @Override
    public Chapter getItem(int i) {
        if (i < 0 || i >= count)   return null;

        return (Chapter) chapters.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        final int type = getItemViewType(position);
        final Chapter s = getItem(position);
        // Only rows with a non-empty url are clickable.
        return type != 1 && s != null && !TextUtils.isEmpty(s.url);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final int type = getItemViewType(position);
        final Chapter s = getItem(position);
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (type) {
            case 1:
                SepViewHolder sepHolder;

                // ListView recycles views per view type, so a reused view here always carries a
                // SepViewHolder tag.
                if (view == null) {
                    sepHolder = new SepViewHolder(ListItemChapterSepBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
                    view = sepHolder.binding.getRoot();
                    view.setTag(sepHolder);
                } else {
                    sepHolder = (SepViewHolder) view.getTag();
                }

                // Child separators are indented by prefixing spaces to the name before it is
                // formatted with label_text_arg.
                if (s.hasParent) {
                    String text = view.getContext().getString(R.string.label_text_arg, "       " + s.name);
                    sepHolder.binding.setText(text);
                } else {
                    sepHolder.binding.setText(s.name);
                }
                // Applies the binding now rather than on the next frame, so a recycled row does
                // not briefly show the previous text.
                sepHolder.binding.executePendingBindings();
                break;
            case 2:
            case 0:
                ViewHolder holder;

                if (view == null) {
                    ListItemChapterBinding binding = ListItemChapterBinding.inflate(inflater, parent, false);
                    binding.setLifecycleOwner(lifecycleOwner);
                    binding.setViewModel(viewModel);
                    holder = new ViewHolder(binding);
                    view = holder.binding.getRoot();
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.binding.setChapter(s);

                // The title colour selector is resolved from the current theme, with a separate
                // attribute for vip chapters.
                final int titleColor = UiUtils.resolveThemeResourceId(parent.getContext(), s.vip ? R.attr.chapter_vip_title_selector : R.attr.chapter_title_selector);
                holder.binding.titleText.setTextColor(ContextCompat.getColorStateList(parent.getContext(), titleColor));
                // Hidden first so a recycled row drops the previous chapter's marker;
                // applyCachedState makes it visible again when a file is found.
                holder.binding.dividerView.setVisibility(View.INVISIBLE);

                // Group rows check their first two slots only; other rows try the download slots
                // first and fall back to the other slots only if none qualifies.
                if (s.isGroup) {
                    applyCachedState(holder.binding.dividerView, s, false);
                } else {
                    if (!applyCachedState(holder.binding.dividerView, s, true)) {
                        applyCachedState(holder.binding.dividerView, s, false);
                    }
                }

                if (s.isGroup) {
                    // Posts the holder's TouchDelegateRunnable to run after the current layout
                    // pass, only for group rows.
                    view.post(holder.touchDelegate);
                }

                holder.binding.executePendingBindings();
                break;
        }

        return view;
    }

    // Shows the cache marker on view when a cached file exists; "downloaded" true checks the download slots 0-4, false slots 5 and up.
    private boolean applyCachedState(View view, Chapter s, boolean downloaded) {
        // Chapters without url get no marker and their slots are left untouched.
        if (s.url == null) return false;

        if (s.isGroup) {
            // Group chapters only test slots 0 and 1 for existence; nothing is pruned on this
            // path.
            for (int j = 0; j < 2; j++) {
                if (s.foFile[j] != null && s.foFile[j].exists()) {
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundResource(R.color.dl_cached);
                    return true;
                }
            }

        } else {
            if (!downloaded) {
                // Slots 5 and up: a missing file or an empty directory clears its slot (the
                // directory is deleted) and the scan moves on.
                for (int j = 5; j < s.foFile.length; j++) {
                    if (s.foFile[j] == null)    continue;

                    if (!s.foFile[j].exists()) {
                        s.foFile[j] = null;
                        continue;
                    }

                    if (s.foFile[j].isDirectory() && s.foFile[j].countFiles() == 0) {
                        s.foFile[j].delete();
                        s.foFile[j] = null;
                        continue;
                    }

                    // The first usable slot wins: the marker shows, then each later slot holding a
                    // different file is deleted together with its path plus "_" sibling, so only
                    // copies equal to the winner remain.
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundResource(R.color.cached);

                    for (int k = j + 1; k < s.foFile.length; k++) {
                        if (s.foFile[k] == null)    continue;

                        if (!s.foFile[k].exists()) {
                            s.foFile[k] = null;
                            continue;
                        }

                        if (!s.foFile[j].equals(s.foFile[k])) {
                            // remove files that differ from the one found
                            s.foFile[k].deleteFileOrDirectory();

                            // also delete its "_" sibling
                            File f = new File(s.foFile[k].getAbsolutePath() + "_");
                            new FileObj(view.getContext(), f).deleteFileOrDirectory();
                            s.foFile[k] = null;
                        }
                    }

                    return true;
                }
                return false;
            }

            // Same pruning over slots 0-4, but the cleanup loop below runs to the end of the
            // array, so it can also clear slots 5 and up.
            for (int j = 0; j < 5; j++) {
                if (s.foFile[j] == null)    continue;

                if (!s.foFile[j].exists()) {
                    s.foFile[j] = null;
                    continue;
                }

                if (s.foFile[j].isDirectory() && s.foFile[j].countFiles() == 0) {
                    s.foFile[j].delete();
                    s.foFile[j] = null;
                    continue;
                }

                view.setVisibility(View.VISIBLE);
                view.setBackgroundResource(R.color.dl_cached);

                for (int k = j + 1; k < s.foFile.length; k++) {
                    if (s.foFile[k] == null)    continue;

                    if (!s.foFile[k].exists()) {
                        s.foFile[k] = null;
                        continue;
                    }

                    if (!s.foFile[j].equals(s.foFile[k])) {
                        // remove files that differ from the one found
                        s.foFile[k].deleteFileOrDirectory();

                        // also delete its "_" sibling
                        File f = new File(s.foFile[k].getAbsolutePath() + "_");
                        new FileObj(view.getContext(), f).deleteFileOrDirectory();
                        s.foFile[k] = null;
                    }
                }

                return true;
            }
        }

        // Reached by a group whose first two slots are both absent, or by a download scan that
        // found nothing usable.
        return false;
    }

    public List getChapters() {
        return chapters;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Text size is read from the list menu preference once, when the row is inflated, so a later
     * preference change only affects newly inflated rows.
     */
    static class ViewHolder {

        ListItemChapterBinding binding;
        TouchDelegateRunnable touchDelegate;

        ViewHolder(ListItemChapterBinding binding) {
            this.binding = binding;
            final int textSize = PrefsHelper.getInstance(binding.getRoot().getContext()).getListMenuTextSize();
            this.binding.titleText.setTextSize(UiUtils.getOffsetWidth16(textSize));
            touchDelegate = new TouchDelegateRunnable(binding.bookmarkIcon, binding.contentLayout);
        }
    }

    /**
     * Sizes the separator text once at inflation from the same list menu preference.
     */
    static class SepViewHolder {

        ListItemChapterSepBinding binding;

        SepViewHolder(ListItemChapterSepBinding binding) {
            this.binding = binding;
            final int textSize = PrefsHelper.getInstance(binding.getRoot().getContext()).getListMenuTextSize();
            this.binding.textView.setTextSize(UiUtils.getOffsetWidth14(textSize));
        }
    }

}

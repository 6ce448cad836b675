/*
 * Renders bookmark rows for BookmarksFragVM in two layout families: in novel mode every row is a
 * novel card, otherwise rows split into chapter headers and individual bookmarks. getItemViewType
 * picks the row kind, onCreateItemViewHolder inflates the matching binding and hands it the view
 * model so the layout can call back into it, and onBindViewHolder fills in text derived from each
 * BookmarkData. Each holder sizes its text once from the list-menu text size preference and owns a
 * TouchDelegateRunnable that is reapplied on every bind.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;

@SuppressWarnings("rawtypes")
class BookmarksAdapter extends BaseRecyclerAdapter<BookmarkData, BookmarksAdapter.ViewHolder<?>> {
    /**
     * isNovelMode is read in getItemViewType, onCreateItemViewHolder and onBindViewHolder alike;
     * the casts in onBindViewHolder rely on it giving the same answer at create time and bind
     * time.
     */
    private final BookmarksFragVM vm;

    BookmarksAdapter(BookmarksFragVM vm, @NonNull LifecycleOwner owner) {
        super(owner);
        this.vm = vm;
    }

    @Override
    public int getItemViewType(int pos) {
        // In novel mode the base type passes through unchanged; onCreateItemViewHolder ignores it
        // there and always builds a NovelViewHolder.
        int type = super.getItemViewType(pos);

        // outside novel mode, items with a mark id are bookmarks, the rest are chapter headers
        if (!vm.isNovelMode() && type == 2) {
            // A positive markId gives 101, a bookmark row; zero or negative gives 100, a chapter
            // header. Any base type other than 2 is kept as is and later falls into the chapter
            // header branch.
            if (getItemAt(pos).markId > 0)
                type = 101;
            else
                type = 100;
        }

        return type;
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, BookmarkData data, int pos, int type) {
        Context context = holder.getContext();
        if (vm.isNovelMode()) {
            NovelViewHolder h = (NovelViewHolder) holder;
            // The host is resolved from the url only once and stored on the item, so later binds
            // of the same item skip the lookup.
            if (data.host == null)
                data.host = PluginsHelper.getInstance(context).getNovelHost(data.url);

            h.getBinding().setLabel(PluginsHelper.getInstance(context).getNovelSiteName(data.host, false));
            h.getBinding().setBookmark(data);
            h.touchDelegate.apply();

        } else if (type == 101) {
            BookmarkViewHodler hodler = (BookmarkViewHodler) holder;
            hodler.getBinding().timestamp.setText(TimeUtils.formatTime(hodler.getContext(), data.addedTime));

            // recalculate page percentage
            if (data.percent == 0 && data.scrolly > 0 && data.contentHeight > 0) {
                // Only fills in a percent that is still 0, and writes it back to the item.
                // Example: scrolly 450 over contentHeight 1200 gives floor(37.5) = 37; scrolly
                // 1500 gives 125, which is clamped to 100.
                double p = Math.floor(data.scrolly * 100.0f / data.contentHeight);
                if (p < 0)
                    data.percent = 0;
                else if (p > 100)
                    data.percent = 100;
                else
                    data.percent = (int) p;
            }

            // the chapter name may carry a page number as "N/..."
            Matcher matcher = Pattern.compile("(\\d+)/[^/]+").matcher(data.chapterName);
            // Example: chapterName "3/Intro" yields 3. A name with no digits-slash-text run keeps
            // the default 1 and gets no page prefix.
            int chapterIdx = 1;
            if (matcher.find()) {
                chapterIdx = Integer.parseInt(matcher.group(1));
            }
            if (chapterIdx > 1) {
                String idxStr = chapterIdx + " / ";
                String chapterTxt = idxStr + hodler.getContext().getString(R.string.item_bookmark_label_percent, data.percent);
                hodler.getBinding().setTitleText(chapterTxt);
                // For "3 / " the offset is 4 - 1 = 3, the index of the trailing space.
                hodler.getBinding().setTitleStyle(idxStr.length() - 1);

            } else {
                hodler.getBinding().setTitleText(hodler.getContext().getString(R.string.item_bookmark_label_percent, data.percent));
            }

            hodler.getBinding().setBookmark(data);
            hodler.touchDelegate.apply();

        } else {
            ChapterViewHolder h = (ChapterViewHolder) holder;
            bindChapterHeader(h.getContext(), h.getBinding(), data, vm.isUrlSelected(data));
            h.getBinding().setBookmark(data);
            h.touchDelegate.apply();
        }
    }

    @NonNull
    @Override
    protected ViewHolder onCreateItemViewHolder(@NonNull ViewGroup parent, int type) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Novel mode is checked before the type, so it always gets the novel layout; outside it,
        // every type other than 101 gets the chapter header layout.
        if (vm.isNovelMode()) {
            ItemBookmarkNovelBinding binding = ItemBookmarkNovelBinding.inflate(inflater, parent, false);
            binding.setViewModel(vm);
            holder = new NovelViewHolder(binding);

        } else if (type == 101) {
            ItemBookmarkBinding binding = ItemBookmarkBinding.inflate(inflater, parent, false);
            binding.setViewModel(vm);
            holder = new BookmarkViewHodler(binding);

        } else {
            ItemBookmarkChapterBinding binding = ItemBookmarkChapterBinding.inflate(inflater, parent, false);
            binding.setViewModel(vm);
            holder = new ChapterViewHolder(binding);
        }

        return holder;
    }

    /**
     * Example: chapterName "2/Prologue", chapterIdx 5, count 3 and a selected url give "#5. - (3)
     * Prologue". An unselected url shows "+" instead of "-", and a negative chapterIdx drops the
     * "#5. " prefix.
     */
    private void bindChapterHeader(Context context, ItemBookmarkChapterBinding binding, BookmarkData data, boolean selected) {
        String chapterName = data.chapterName;
        Matcher matcher = Pattern.compile("\\d+/").matcher(chapterName);
        if (matcher.find()) {
            // remove the first "N/" part of the name
            chapterName = matcher.replaceFirst("");
        }

        String chapterIdx = (data.chapterIdx >= 0) ? "#" + data.chapterIdx + ". " : "";
        String titleTxt = chapterIdx + (selected ? "-" : "+") + " (" + data.count + ") ";

        // The style offset is the prefix length plus one; for "#5. - (3) " that is 10 + 1 = 11.
        int chIdx = titleTxt.length() + 1;
        titleTxt = titleTxt + chapterName;
        binding.setTitleText(titleTxt);
        binding.setTitleStyle(chIdx);
    }

    abstract static class ViewHolder<T extends ViewDataBinding> extends BaseRecyclerViewHolder<T> {
        public ViewHolder(T binding) {
            super(binding);
        }
    }

    static class NovelViewHolder extends ViewHolder<ItemBookmarkNovelBinding> {

        private final TouchDelegateRunnable touchDelegate;

        public NovelViewHolder(ItemBookmarkNovelBinding binding) {
            super(binding);

            // The size preference is read only here, so rows already created keep their size until
            // new holders are made.
            int size = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.titleView.setTextSize(UiUtils.getEdgeWidth18(size));
            binding.labelView.setTextSize(UiUtils.getTrailWidth12(size));
            binding.urlView.setTextSize(UiUtils.getTailWidth12(size));
            binding.tagView.setTextSize(UiUtils.getEdgeWidth12(size));

            // onBindViewHolder calls apply on this delegate after each bind of the row.
            touchDelegate = new TouchDelegateRunnable(binding.moreButton);
        }
    }


    static class BookmarkViewHodler extends ViewHolder<ItemBookmarkBinding> {
        private final TouchDelegateRunnable touchDelegate;

        public BookmarkViewHodler(ItemBookmarkBinding binding) {
            super(binding);

            int size = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.timestamp.setTextSize(UiUtils.getHeadWidth12(size));
            binding.title.setTextSize(UiUtils.getInsetWidth12(size));
            binding.description.setTextSize(UiUtils.getSpacingWidth14(size));

            touchDelegate = new TouchDelegateRunnable(binding.icon);
        }
    }


    static class ChapterViewHolder extends ViewHolder<ItemBookmarkChapterBinding> {

        private final TouchDelegateRunnable touchDelegate;

        public ChapterViewHolder(ItemBookmarkChapterBinding binding) {
            super(binding);

            int size = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.title.setTextSize(UiUtils.getOffsetWidth16(size));

            touchDelegate = new TouchDelegateRunnable(binding.icon);
        }
    }

}

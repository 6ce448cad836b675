/*
 * Binds bookmark records into list_item_bookmark rows, each sharing one view model. It provides
 * static helpers that build the chapter line and the description line. Rows with markId 0 show a
 * chapter summary with its bookmark count. Rows with a positive markId show a single mark with its
 * read progress and note. What is shown depends on the expand preference, whether the host plugin
 * supports fake pages, selection, and any search query. Text sizes all come from one list
 * text-size preference.
 */
package tw.mivetra.easyreader.ui.bookmarks;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.databinding.ListItemBookmarkBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.widget.SimpleRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.SimpleViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class BookmarkAdapter extends SimpleRecyclerAdapter<BookmarkData> {

    private BookmarksViewModel viewModel;

    BookmarkAdapter(BookmarksViewModel BookmarksViewModel) {
        viewModel = BookmarksViewModel;
    }

    public static void bindChapterText(TextView textView, BookmarkData item, String query, boolean isSelected) {
        Context ctx = textView.getContext();
        boolean expand = PrefsUtils.isExpandBookmarks(ctx);
        // Marks whether the host plugin numbers pages inside the chapter name ("n/") rather than
        // in the URL.
        boolean sup_fake = PluginsHelper.getInstance(ctx).contentSupportFakePages(item.host);
        // whether the chapter line is shown
        boolean this_s = isSelected && (item.markId == 0 || PrefsUtils.isExpandBookmarks(ctx)) || !TextUtils.isEmpty(query);

        // On fake-page hosts, individual marks always show the chapter line so that the page
        // number stays visible.
        if (sup_fake && item.markId > 0) {
            this_s = true;
        }

        textView.setVisibility(this_s ? View.VISIBLE : View.GONE);

        if (!this_s) return;

        String ch = item.chapterName;

        if (TextUtils.isEmpty(ch)) return;

        String prefix = "";

        if (item.markId == 0) {

            if (sup_fake) {
                // Strips the first "digits/" page marker; for example "12/Intro" becomes "Intro".
                Pattern pp = Pattern.compile("\\d+/");
                Matcher mm = pp.matcher(ch);
                mm.find();
                ch = mm.replaceFirst("");
            } else {
                // On hosts without fake pages, the page comes from the URL. Page 1 is left
                // unprefixed, and page 3 gives "3/Intro".
                int pageIdx = PluginsHelper.getInstance(ctx).getContentURLPageIdx(item.host, item.chapterUrl);
                if (pageIdx != 1) {
                    ch = pageIdx + "/" + ch;
                }
            }

            // For example, chapterIdx 12, page 3, name "Ch" and count 5 give "#12. 3/Ch (5) +". A
            // negative chapterIdx drops the "#12. " prefix.
            ch += " (" + item.count + ") " + "+";
            if (item.chapterIdx >= 0) {
                prefix = "#" + item.chapterIdx + ". ";
            }

            ch = prefix + ch;

            textView.setText(ch);

            // The collapsed view gets margin_small padding above and below; the expanded view gets
            // none.
            int pd = 0;
            if (!expand) {
                Resources res = ctx.getResources();
                pd += res.getDimensionPixelSize(R.dimen.margin_small);
            }

            textView.setPadding(0, pd, 0, pd);
        } else {
            // In the collapsed, unfiltered view, fake-page hosts show only the page part. For
            // example, "3/Ch" shows "3/", and the line is hidden if there is no match.
            if (TextUtils.isEmpty(query) && !expand) {

                if (sup_fake) {
                    Pattern pp = Pattern.compile("(\\d+/)");
                    Matcher mm = pp.matcher(ch);
                    if (mm.find()) {
                        String fppp = mm.group(1);
                        textView.setText(fppp);
                        textView.setPadding(0, 0, 0, 0);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

            } else {
                if (item.chapterIdx >= 0) {
                    prefix = "#" + item.chapterIdx + ". ";
                }

                // Highlighting starts after the "#idx. " prefix; for example "#7. " gives start 4,
                // so the index is never highlighted.
                int start = prefix.length();
                int pageIdx = PluginsHelper.getInstance(ctx).getContentURLPageIdx(item.host, item.chapterUrl);
                if (pageIdx != 1) {
                    ch = pageIdx + "/" + ch;
                }
                ch = prefix + ch;

                if (TextUtils.isEmpty(query)) {
                    textView.setText(ch);
                } else {
                    UiUtils.setHighlightedText(textView, start, ch, query);
                }
            }
        }
    }

    /**
     * @param textView    desc
     * @param absolutePos bookmark position
     * @param item        bookmark
     * @param query       filter
     */
    public static void bindDescription(TextView textView, String absolutePos, BookmarkData item, String query) {

        if (absolutePos == null) {
            textView.setText(item.url);
        } else if (item.markId == 0) {
            textView.setText(item.chapterUrl);
        } else {
            Context ctx = textView.getContext();

            // always show desc if filtered
            boolean expand = PrefsUtils.isExpandBookmarks(ctx);

            if (!TextUtils.isEmpty(query)) {
                expand = true;
            }

            // start marks where the note begins, so only the note is highlighted; the increment
            // skips the joining space.
            String text = ctx.getString(R.string.label_bookmark_read_progress, item.percent);

            int start = text.length();

            if (item.desc != null && item.desc.trim().length() > 0) {
                text += " " + item.desc;
                start++;
            }

            // Only a null query skips highlighting; an empty string still goes through
            // setHighlightedText.
            if (query == null) {
                textView.setText(text);
            } else {
                UiUtils.setHighlightedText(textView, start, text, query);
            }

            int margin = 0;

            if (!expand) {
                Resources res = textView.getContext().getResources();
                margin += res.getDimensionPixelSize(R.dimen.margin_small);
            }

            // When an added time exists, top padding is dropped and only bottom padding is kept.
            if (item.addedTime > 0) {
                textView.setPadding(0, 0, 0, margin);
            } else {
                textView.setPadding(0, margin, 0, margin);
            }
        }
    }

    public static void postTouchDelegate(View deleteButton, int pos) {
        // post queues the runnable on the view's message queue, so it runs after the current
        // layout pass.
        deleteButton.post(new TouchDelegateRunnable(deleteButton));
    }

    @Override
    protected void bindItemViewHolder(SimpleViewHolder holder, int position) {
        BookmarkData item = getItem(position);
        ListItemBookmarkBinding binding = (ListItemBookmarkBinding) holder.getBinding();
        binding.setItem(item);
        binding.getRoot().setTag(position);

        // All five views scale from one preference value through UiUtils size helpers.
        int textSize = PrefsUtils.getListMenuTextSize(holder.itemView.getContext());
        binding.title.setTextSize(UiUtils.getTitleTextSize(textSize));
        binding.chapter.setTextSize(UiUtils.getSubtitleTextSize(textSize));
        binding.desc.setTextSize(UiUtils.getSummaryTextSize(textSize));
        binding.host.setTextSize(UiUtils.getSmallTextSize(textSize));
        binding.time.setTextSize(UiUtils.getTinyTextSize(textSize));

        // Applies the new item at once, so a recycled row does not draw a frame with the previous
        // bookmark.
        binding.executePendingBindings();
    }

    @Override
    protected SimpleViewHolder createItemViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ListItemBookmarkBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_bookmark, parent, false);
        // The view model is the same for every row, so it is set once per holder; per-item data is
        // set in bindItemViewHolder.
        binding.setViewModel(viewModel);
        return new SimpleViewHolder(binding.getRoot(), binding);
    }
}

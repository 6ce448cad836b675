/*
 * Shows a bottom sheet for one bookmark. The bookmark arrives as JSON in the arguments set by
 * newInstance. The sheet shares BookmarksFragVM with its parent fragment, and that model's novel
 * mode decides both the header text and which menu entries are offered. Choosing an entry closes
 * the sheet and passes the entry id and the bookmark to the shared view model through
 * setPendingPosition.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class BookmarkBSDialog extends BSDialog {

    private BookmarkData bookmark;

    private BsGeneralBinding binding;

    private BookmarksFragVM viewModel;

    /**
     * Fetched lazily from the parent fragment's ViewModelProvider, so the sheet and its parent
     * work on the same BookmarksFragVM instance.
     */
    private BookmarksFragVM getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireParentFragment()).get(BookmarksFragVM.class);
        }

        return viewModel;
    }

    @Override
    protected List getMenuItems() {
        List list = new ArrayList();
        // fav
        if (getViewModel().isNovelMode()) {
            if (bookmark.isFav()) {
                list.add(new BottomSheetItemData(1, R.drawable.menu_unfav_24,
                        getString(R.string.dialog_bs_bookmarks_menu_remove_from_fav)));
            } else {
                list.add(new BottomSheetItemData(1, R.drawable.menu_fav_24,
                        getString(R.string.dialog_bs_bookmarks_menu_add_to_fav)));
            }
            list.add(new BottomSheetItemData(5, R.drawable.menu_edit_24,
                    getString(R.string.dialog_bs_bookmarks_menu_edit)));
            list.add(new BottomSheetItemData(2, R.drawable.menu_read_24,
                    getString(R.string.dialog_bs_bookmarks_menu_read_novel)));
        } else {
            if (bookmark.markId > 0) {
                list.add(new BottomSheetItemData(4, R.drawable.menu_edit_24,
                        getString(R.string.dialog_bs_bookmarks_menu_edit_desc)));
            } else {
                list.add(new BottomSheetItemData(3, R.drawable.menu_edit_24,
                        getString(R.string.dialog_bs_bookmarks_menu_modify_idx)));
            }
        }

        return list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must come from newInstance, which stores the bookmark as JSON under this
        // key. requireArguments throws if no arguments were set.
        this.bookmark = JsonUtils.get(requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_DATA"), BookmarkData.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = BsGeneralBinding.inflate(inflater, container, false);

        // Both text sizes are derived from the user's list menu text size through the UiUtils
        // helpers.
        int textSize = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(textSize));
        binding.titleView.setTextSize(UiUtils.getSpacingWidth18(textSize));

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the binding releases the view hierarchy while the fragment itself may live on.
        // The binding must not be used after this.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // There are three header layouts. A novel shows its name and site name, a bookmark with a
        // positive markId shows its position and time, and any other entry shows a chapter and its
        // URL.
        if (getViewModel().isNovelMode()) {
            binding.titleView.setText(bookmark.getRealName());
            binding.siteNameView.setText(PluginsHelper.getInstance(getContext()).getNovelSiteName(bookmark.host, false));
        } else if (bookmark.markId > 0) {
            String novelTitle = bookmark.chapterName;
            String chapterNameDesc = "";

            // When no percent is stored but a scroll offset and a content height are, the percent
            // is derived and clamped to 0..100. For example, scrolly 450 over contentHeight 1200
            // gives floor(37.5) = 37. The result is written back onto the bookmark object.
            if (bookmark.percent == 0 && bookmark.scrolly > 0 && bookmark.contentHeight > 0) {
                double d = Math.floor(100F * bookmark.scrolly / bookmark.contentHeight);
                if (d < 0) {
                    bookmark.percent = 0;
                } else if (d > 100) {
                    bookmark.percent = 100;
                } else {
                    bookmark.percent = (int)d;
                }
            }

            // A chapterName such as "3/Some Title" gives index 3 and title "Some Title". Without a
            // match the whole name is the title and the index stays 1.
            Pattern pat = Pattern.compile("(\\d+)/([^/]+)");
            Matcher m = pat.matcher(bookmark.chapterName);
            int idx = 1;
            if (m.find()) {
                novelTitle = m.group(2);
                idx = Integer.parseInt(m.group(1));
            }

            // Index 1 is not shown. The example above gives "3 / 37 % " followed by the relative
            // time, while index 1 gives only "37 % " and the time.
            if (idx > 1) {
                chapterNameDesc += (idx + " / ");
            }

            chapterNameDesc += bookmark.percent + " % ";

            chapterNameDesc += TimeUtils.formatRelativeTime(getContext(), bookmark.addedTime);

            binding.titleView.setText(novelTitle);
            binding.siteNameView.setText(chapterNameDesc);
        } else {
            String chapterName = "";
            // A non-negative index gives text such as "#5. Name"; a negative index shows only the
            // name.
            if (bookmark.chapterIdx >= 0) {
                chapterName = "#" + bookmark.chapterIdx + ". " + bookmark.chapterName;
            } else {
                chapterName += bookmark.chapterName;
            }
            binding.titleView.setText(chapterName);
            binding.siteNameView.setText(bookmark.chapterUrl);
        }
    }

    public static BookmarkBSDialog newInstance(BookmarkData bookmark) {
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(bookmark));

        BookmarkBSDialog f = new BookmarkBSDialog();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData itemData) {
        // The sheet closes first, then the chosen id and the bookmark go to the shared view model.
        dismiss();

        getViewModel().setPendingPosition(itemData.getItemId(), bookmark);
    }
}

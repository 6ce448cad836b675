/*
 * Bottom sheet that offers actions for one favorite note or category. The factory methods write
 * the item to the fragment arguments as JSON, along with flags for category and hasMore. onCreate
 * reads them back into item and hasMore, which getMenuItems and onViewCreated then rely on.
 * Choosing an entry closes the sheet and passes the entry id and the item to the FavsFragVM held
 * by the parent fragment, so the sheet must be shown as a child fragment.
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

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * bottom sheet menu for a favorite note or category
 */
public class FavsBSDialog extends BSDialog {

    private BsGeneralBinding b;

    /**
     * Parsed copy from the arguments, so it reflects the item as it was when the sheet was
     * created, not any later edits.
     */
    private FavObj item;
    /**
     * Only newCatInstance sets this; note sheets read false.
     */
    private boolean hasMore;

    public static FavsBSDialog newCatInstance(FavCat data, boolean hasMore)
    {
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(data));
        args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_FAV_CAT", true);
        args.putBoolean("tw.mivetra.easyreader.args.EXTRA_HAS_MORE", hasMore);

        FavsBSDialog dialog = new FavsBSDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * No category flag is stored, so onCreate falls back to false and parses the JSON as a
     * FavNote.
     */
    public static FavsBSDialog newNoteInstance(FavNote data)
    {
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(data));

        FavsBSDialog dialog = new FavsBSDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected List<BottomSheetItemData> getMenuItems() {
        List<BottomSheetItemData> items = new ArrayList<>();
        if (item.isCat()) {
            // A category whose id equals this fixed value is treated as the default. It cannot be
            // edited or removed but always offers the update check; other categories offer the
            // check only when hasMore is true.
            boolean isDefault = ((FavCat) item).catId.equals("19790320");
            if (!isDefault) {
                items.add(new BottomSheetItemData(1, R.drawable.menu_edit_24, getString(R.string.dialog_bs_favs_menu_edit)));
                items.add(new BottomSheetItemData(2, R.drawable.menu_delete_24, getString(R.string.dialog_bs_favs_menu_remove)));
            }
            if (hasMore || isDefault) {
                items.add(new BottomSheetItemData(3, R.drawable.menu_check_fav_update_24, getString(R.string.dialog_bs_favs_menu_check_fav_update)));
            }
        } else {
            FavNote note = (FavNote) item;

            // The intro and download entries depend on the plugin for the note's host; the rest
            // are always listed. Ids 1, 2 and 3 mean edit, remove and update check for both kinds,
            // and the item is sent along with the id.
            if (PluginsHelper.getInstance(getContext()).hasIntro(note.host)) {
                items.add(new BottomSheetItemData(9, R.drawable.menu_intro_24, getString(R.string.dialog_bs_favs_menu_intro)));
            }
            items.add(new BottomSheetItemData(2, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_favs_menu_remove_from_fav)));
            if (PluginsHelper.getInstance(getContext()).canDownload(note.host, note.url)) {
                items.add(new BottomSheetItemData(4, R.drawable.menu_download_24, getString(R.string.dialog_bs_favs_menu_download)));
            }
            items.add(new BottomSheetItemData(1, R.drawable.menu_edit_24, getString(R.string.dialog_bs_favs_menu_edit)));
            items.add(new BottomSheetItemData(3, R.drawable.menu_check_fav_update_24, getString(R.string.dialog_bs_favs_menu_check_fav_update)));
            items.add(new BottomSheetItemData(5, R.drawable.menu_archive_24, getString(R.string.dialog_bs_favs_menu_archive)));
            items.add(new BottomSheetItemData(6, R.drawable.menu_search_24, getString(R.string.dialog_bs_favs_menu_search_others)));
            items.add(new BottomSheetItemData(7, R.drawable.menu_share_24, getString(R.string.dialog_bs_favs_menu_share)));
            items.add(new BottomSheetItemData(8, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_favs_menu_open_in_browser)));
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = requireArguments();
        // Missing keys default to false, which is how note sheets end up with hasMore false and a
        // FavNote item.
        hasMore = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_HAS_MORE", false);

        boolean isFavCat = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_FAV_CAT", false);
        if (isFavCat) {
            item = JsonUtils.get(args.getString("tw.mivetra.easyreader.args.EXTRA_DATA"), FavCat.class);
        } else {
            item = JsonUtils.get(args.getString("tw.mivetra.easyreader.args.EXTRA_DATA"), FavNote.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        b = BsGeneralBinding.inflate(inflater, container, false);

        // Title and site name sizes follow the list-menu text size preference, the same one the
        // favorites rows use.
        int sz = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        b.siteNameView.setTextSize(UiUtils.getPaddingWidth12(sz));
        b.titleView.setTextSize(UiUtils.getSpacingWidth18(sz));

        return b.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is dropped along with the view; after the view is recreated, onViewCreated
        // fills a fresh one.
        b = null;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (item.isCat()) {
            FavCat cat = (FavCat) item;
            // Categories have no site, so the site line is hidden.
            b.titleView.setText(cat.name);
            b.siteNameView.setVisibility(View.GONE);
        } else {
            FavNote note = (FavNote) item;
            b.titleView.setText(note.getAlias());
            b.siteNameView.setText(PluginsHelper.getInstance(getContext()).getNovelSiteName(note.host, false));
        }
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData data) {
        dismiss();

        // requireParentFragment throws IllegalStateException if the sheet has no parent fragment;
        // the view model comes from that parent's store.
        FavsFragVM vm = new ViewModelProvider(requireParentFragment()).get(FavsFragVM.class);
        vm.selectItem(data.getItemId(), item);
    }
}

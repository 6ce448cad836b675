/*
 * Shows a bottom-sheet menu for one recent-reading entry. newInstance serialises the entry to JSON
 * in the arguments, and onCreate parses it back into the data field read by the header views and
 * getMenuItems. Which items appear depends on whether the entry is local or faved and on what
 * PluginsHelper allows for its host. A chosen id is passed with the entry to the parent fragment's
 * RecentReadingFragVM through scrollToItem.
 */
package tw.mivetra.easyreader.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class RecentReadingBSDialog extends BSDialog {
    @Override
    protected List<BottomSheetItemData> getMenuItems() {
        final List<BottomSheetItemData> data = new ArrayList<>();
        // The local list shadows the field, so the entry is reached through this.data; a local
        // entry gets an empty list.
        if (this.data.isLocal()) return data;

        boolean hasIntro = PluginsHelper.getInstance(getContext()).hasIntro(this.data.host);
        // Ids stay fixed whatever is shown: a faved remote entry whose host has an intro and
        // allows download gets 1 to 9, while an unfaved one without either gets 2, 4, 7, 8 and 9.
        if (hasIntro) {
            data.add(new BottomSheetItemData(1, R.drawable.menu_intro_24, getString(R.string.dialog_bs_recent_reading_menu_intro)));
        }
        if (this.data.isFaved()) {
            data.add(new BottomSheetItemData(2, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_recent_reading_menu_remove_from_fav)));
        } else {
            data.add(new BottomSheetItemData(2, R.drawable.menu_fav_24, getString(R.string.dialog_bs_recent_reading_menu_add_to_fav)));
        }
        if (PluginsHelper.getInstance(getContext()).canDownload(this.data.host, this.data.url)) {
            data.add(new BottomSheetItemData(3, R.drawable.menu_download_24, getString(R.string.dialog_bs_recent_reading_menu_download)));
        }
        data.add(new BottomSheetItemData(4, R.drawable.menu_edit_24, getString(R.string.dialog_bs_recent_reading_menu_edit)));
        // Ids 5 and 6 are only offered for a faved entry.
        if (this.data.isFaved()) {
            data.add(new BottomSheetItemData(5, R.drawable.menu_check_fav_update_24, getString(R.string.dialog_bs_recent_reading_menu_check_fav_update)));
            data.add(new BottomSheetItemData(6, R.drawable.menu_archive_24, getString(R.string.dialog_bs_recent_reading_menu_archive)));
        }
        data.add(new BottomSheetItemData(7, R.drawable.menu_search_24, getString(R.string.dialog_bs_recent_reading_menu_search_others)));
        data.add(new BottomSheetItemData(8, R.drawable.menu_share_24, getString(R.string.dialog_bs_recent_reading_menu_share)));
        data.add(new BottomSheetItemData(9, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_recent_reading_menu_open_in_browser)));
        return data;
    }

    private RecentReadingFragVM viewModel;
    private BsGeneralBinding binding;
    private RecentReadingData data;

    private RecentReadingFragVM getViewModel() {
        if (viewModel == null) {
            // Scoped to the parent fragment, so the dialog must be shown through that fragment's
            // child fragment manager; otherwise requireParentFragment throws
            // IllegalStateException.
            viewModel = new ViewModelProvider(requireParentFragment()).get(RecentReadingFragVM.class);
        }
        return viewModel;
    }

    public static RecentReadingBSDialog newInstance(RecentReadingData data) {
        Bundle args = new Bundle();
        // The entry travels as a JSON string inside the arguments, so it is rebuilt from them
        // whenever the fragment is recreated.
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(data));
        RecentReadingBSDialog fragment = new RecentReadingBSDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsed before the view exists so onViewCreated and getMenuItems can read it; anything
        // reading data before onCreate finds null.
        data = JsonUtils.get(requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_DATA"), RecentReadingData.class);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = BsGeneralBinding.inflate(inflater, container, false);

        // text size
        final int menuTextSize = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(menuTextSize));
        binding.titleView.setTextSize(UiUtils.getSpacingWidth18(menuTextSize));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.titleView.setText(data.getName());
        // A local entry shows the bookshelf label as its site; other entries look up the site name
        // for their host.
        if (data.isLocal()) {
            binding.siteNameView.setText(getString(R.string.dialog_bs_recent_reading_textview_label_bookshelf));
        } else {
            binding.siteNameView.setText(PluginsHelper.getInstance(getContext()).getNovelSiteName(data.host, false));
        }
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData item) {
        // handle clicked item
        dismiss();
        // The id is the fixed one from getMenuItems, sent together with the entry parsed in
        // onCreate.
        getViewModel().scrollToItem(item.getItemId(), data);
    }
}

/*
 * Bottom sheet of actions for one download-queue entry. The entry is passed as JSON in the
 * arguments and parsed in onCreate. The header shows its names, and the menu offered depends on
 * isDone and on the status held in getTotalPages. A chosen item closes the sheet and is handed,
 * together with the entry, to the DLMgrViewModel of the parent fragment, which does the work.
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
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class DLMgrBSDialog extends BSDialog {

    private BsGeneralBinding binding;

    private DLQueueData queueData;

    /**
     * Serialising the entry to JSON lets it be stored as a string in the Bundle and rebuilt in
     * onCreate after recreation.
     */
    public static DLMgrBSDialog newInstance(DLQueueData data) {
        DLMgrBSDialog f = new DLMgrBSDialog();
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(data));
        f.setArguments(args);
        return f;
    }

    @Override
    protected List getMenuItems() {
        List<BottomSheetItemData> items = new ArrayList<>();
        // The item ids are fixed: 1 pause, 2 resume, 3 retry, 4 remove, 5 open in browser, 6
        // feedback, and publishAction passes these numbers on. When isDone is true, ids 1–5 all
        // appear and no feedback item is added.
        if (queueData.isDone()) {
            items.add(new BottomSheetItemData(1, R.drawable.menu_pause_24, getString(R.string.dialog_bs_dl_mgr_menu_pause)));
            items.add(new BottomSheetItemData(2, R.drawable.menu_resume_24, getString(R.string.dialog_bs_dl_mgr_menu_resume)));
            items.add(new BottomSheetItemData(3, R.drawable.menu_retry_24, getString(R.string.dialog_bs_dl_mgr_menu_retry)));
            items.add(new BottomSheetItemData(4, R.drawable.menu_clear_24, getString(R.string.dialog_bs_dl_mgr_menu_remove)));
            items.add(new BottomSheetItemData(5, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_dl_mgr_menu_open_in_browser)));
        } else {
            // Otherwise the status picks the extra items. -1 gives retry and remove, 0 gives pause
            // and remove, 2 gives resume and remove, 3 gives remove only, and any other value (for
            // example 1) gives none. Open-in-browser and feedback are then added in every case, so
            // status 2 yields ids 2, 4, 5, 6.
            int status = queueData.getTotalPages();
            if (status == -1) {
                items.add(new BottomSheetItemData(3, R.drawable.menu_retry_24, getString(R.string.dialog_bs_dl_mgr_menu_retry)));
                items.add(new BottomSheetItemData(4, R.drawable.menu_clear_24, getString(R.string.dialog_bs_dl_mgr_menu_remove)));
            } else if (status == 0) {
                items.add(new BottomSheetItemData(1, R.drawable.menu_pause_24, getString(R.string.dialog_bs_dl_mgr_menu_pause)));
                items.add(new BottomSheetItemData(4, R.drawable.menu_clear_24, getString(R.string.dialog_bs_dl_mgr_menu_remove)));
            } else if (status == 2) {
                items.add(new BottomSheetItemData(2, R.drawable.menu_resume_24, getString(R.string.dialog_bs_dl_mgr_menu_resume)));
                items.add(new BottomSheetItemData(4, R.drawable.menu_clear_24, getString(R.string.dialog_bs_dl_mgr_menu_remove)));
            } else if (status == 3) {
                items.add(new BottomSheetItemData(4, R.drawable.menu_clear_24, getString(R.string.dialog_bs_dl_mgr_menu_remove)));
            }
            items.add(new BottomSheetItemData(5, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_dl_mgr_menu_open_in_browser)));
            items.add(new BottomSheetItemData(6, R.drawable.menu_feedback_24, getString(R.string.dialog_bs_dl_mgr_menu_feedback)));
        }
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_DATA");
        queueData = JsonUtils.get(data, DLQueueData.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = BsGeneralBinding.inflate(inflater, container, false);
        // Both text sizes derive from the one list-menu size preference through UiUtils, so they
        // scale together.
        int fontSize = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(fontSize));
        binding.titleView.setTextSize(UiUtils.getSpacingWidth18(fontSize));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding once the view is destroyed stops the fragment from holding the old
        // view hierarchy.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Entries with isDone show the chapter name over a site name looked up from the file name.
        // Other entries show the title over the chapter name.
        if (queueData.isDone()) {
            binding.titleView.setText(queueData.getChapterName());
            binding.siteNameView.setText(PluginsHelper.getInstance(getContext()).getNovelSiteName(queueData.getFileName(), false));
        } else {
            binding.titleView.setText(queueData.getTitle());
            binding.siteNameView.setText(queueData.getChapterName());
        }
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData itemData) {
        // The sheet is dismissed first, then the action is published. The view model comes from
        // requireParentFragment, so this sheet must be shown as a child of the fragment that owns
        // the same DLMgrViewModel instance; without a parent fragment the call throws.
        dismiss();
        DLMgrViewModel vm = new ViewModelProvider(requireParentFragment()).get(DLMgrViewModel.class);
        vm.publishAction(itemData.getItemId(), queueData);
    }
}

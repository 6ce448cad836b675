/*
 * Builds the main bottom-sheet menu and hands the chosen item's id to the activity-scoped
 * MainActVM. newInstance stores an optional subscription text in the arguments. getMenuItems turns
 * that text and the sync login state into items with ids 1 to 7. onMenuItemSelected dismisses the
 * sheet and then posts the id as a menu event for the activity to observe.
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
import tw.mivetra.easyreader.databinding.BsMainBinding;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.TimeUtils;

public class MainBSDialog extends BSDialog {
    /**
     * A null ifo makes the first item show the default ad-free label instead of this text.
     */
    public static MainBSDialog newInstance(String ifo) {
        Bundle args = new Bundle();
        MainBSDialog fragment = new MainBSDialog();
        args.putString("tw.mivetra.easyreader.args.BUNDLE_SUBSCRIPTION_INFO", ifo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<BottomSheetItemData> getMenuItems() {
        final List<BottomSheetItemData> data = new ArrayList<>();
        final String info = requireArguments().getString("tw.mivetra.easyreader.args.BUNDLE_SUBSCRIPTION_INFO", null);
        if (info == null) {
            data.add(new BottomSheetItemData(1, R.drawable.menu_ad_free_24, getString(R.string.dialog_bs_main_menu_ad_free)));
        } else {
            data.add(new BottomSheetItemData(1, R.drawable.menu_ad_free_24, info));
        }
        data.add(new BottomSheetItemData(2, R.drawable.menu_announcement_24, getString(R.string.dialog_bs_main_menu_announcement)));
        data.add(new BottomSheetItemData(3, R.drawable.menu_feedback_24, getString(R.string.dialog_bs_main_menu_feedback)));
        data.add(new BottomSheetItemData(4, R.drawable.menu_settings_24, getString(R.string.dialog_bs_main_menu_settings)));
        data.add(new BottomSheetItemData(5, R.drawable.menu_info_24, getString(R.string.dialog_bs_main_menu_about)));
        data.add(new BottomSheetItemData(6, R.drawable.menu_help_24, getString(R.string.dialog_bs_main_menu_faq)));
        // Item 7 appears only when SyncHelper reports a login. Its text is the syncing label while
        // MainActVM reports syncing; otherwise it is the last sync time formatted relative to now,
        // and a time of 0 shows the unknown label instead.
        if (SyncHelper.getInstance(getContext()).isLoggedIn()) {
            String text = null;
            if (getViewModel().isSyncing()) {
                text = getString(R.string.dialog_bs_main_menu_sync_syncing);
            } else {
                final long time = SyncHelper.getInstance(getContext()).getLastTime();
                text = time == 0L ? getString(R.string.dialog_bs_main_menu_sync_unknown) : TimeUtils
                        .formatRelative(getContext(), time);
            }
            data.add(new BottomSheetItemData(7, R.drawable.menu_sync_24, text));
        }
        return data;
    }

    public static final String TAG3 = "MainBSDialog";

    private MainActVM viewModel;
    private BsMainBinding binding;

    /**
     * Scoped to the activity, so this is the same MainActVM instance the activity holds; it is
     * fetched lazily because requireActivity only works once the fragment is attached.
     */
    private MainActVM getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity())
                    .get(MainActVM.class);
        }
        return viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = BsMainBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so this fragment does not keep the destroyed view hierarchy alive.
        binding = null;
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData item) {
        // handle clicked
        dismiss();
        // The id posted is the one set when the item was built, so 1 to 7 reach the activity
        // unchanged; postMenuEvent uses setValue, which requires the main thread.
        getViewModel().postMenuEvent(item.getItemId());
    }
}

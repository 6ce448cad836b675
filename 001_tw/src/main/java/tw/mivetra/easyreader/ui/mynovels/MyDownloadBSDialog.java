/*
 * Bottom sheet of actions for one downloaded novel. newInstance stores the novel as JSON in the
 * arguments, and onCreate parses it into data, which the menu, title and site line all read. A
 * chosen entry closes the sheet and sends its id and the novel to the MyDownloadFragVM held by the
 * parent fragment.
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
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * bottom sheet menu for a downloaded novel
 */
public class MyDownloadBSDialog extends BSDialog {

    private BsGeneralBinding b;

    /**
     * Snapshot taken when the sheet is created, so isFav reflects the state at the moment the
     * sheet was opened.
     */
    private DLNovelData data;

    public static MyDownloadBSDialog newInstance(DLNovelData data)
    {
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(data));

        MyDownloadBSDialog dialog = new MyDownloadBSDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected List<BottomSheetItemData> getMenuItems() {
        List<BottomSheetItemData> items = new ArrayList<>();
        items.add(new BottomSheetItemData(1, R.drawable.menu_import_24, getString(R.string.dialog_bs_my_download_menu_data_import)));
        // Both favorite entries use id 3, so the id does not say which way the toggle goes; the
        // novel is passed along with it.
        if (data.isFav()) {
            items.add(new BottomSheetItemData(3, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_my_download_menu_remove_from_fav)));
        } else {
            items.add(new BottomSheetItemData(3, R.drawable.menu_fav_24, getString(R.string.dialog_bs_my_download_menu_add_to_fav)));
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        data = JsonUtils.get(requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_DATA"), DLNovelData.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        b = BsGeneralBinding.inflate(inflater, container, false);

        int sz = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        // Sizes follow the same list-menu text size preference as the download rows.
        b.siteNameView.setTextSize(UiUtils.getPaddingWidth12(sz));
        b.titleView.setTextSize(UiUtils.getSpacingWidth18(sz));

        return b.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared along with the view; after the view is recreated, onViewCreated fills a fresh
        // binding.
        b = null;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        b.titleView.setText(data.getName());
        String siteName = PluginsHelper.getInstance(getContext()).getNovelSiteName(data.host, false);
        // e.g. "Site (vol2)" when aid is set, otherwise just the site name.
        String name = data.aid != null ? siteName + " (" + data.aid + ")" : siteName;
        b.siteNameView.setText(name);
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData item) {
        dismiss();

        // requireParentFragment throws IllegalStateException when there is no parent fragment; the
        // view model comes from that parent's store.
        MyDownloadFragVM vm = new ViewModelProvider(requireParentFragment()).get(MyDownloadFragVM.class);
        vm.selectNovel(item.getItemId(), data);
    }

}

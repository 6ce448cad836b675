/*
 * Bottom sheet of actions for one note entry. The entry's ReadNoteData travels in the arguments as
 * JSON and is rebuilt in onCreate. It titles the sheet with the entry's display name and site name
 * and picks the first item's icon and label. A chosen item is handed, with the entry, to the
 * NotesFragVM shared with the parent fragment.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class NotesBSDialog extends BSDialog {

    private BsGeneralBinding binding;

    private ReadNoteData noteData;

    /**
     * The entry is stored as a JSON string in the arguments, which the framework restores when it
     * recreates the dialog.
     */
    public static NotesBSDialog newInstance(ReadNoteData data) {
        NotesBSDialog dialog = new NotesBSDialog();
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(data));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = requireArguments();
        noteData = JsonUtils.get(args.getString("tw.mivetra.easyreader.args.EXTRA_DATA"), ReadNoteData.class);
    }

    /**
     * Item ids 1 and 2 are what selectAt receives. The first item uses the "remove" icon and label
     * when isDeleted() is true, and the "add" ones otherwise.
     */
    @Override
    protected List getMenuItems() {
        ArrayList items = new ArrayList();

        if(noteData.isDeleted()) {
            items.add(new BottomSheetItemData(1, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_notes_menu_remove_from_fav)));
        }
        else {
            items.add(new BottomSheetItemData(1, R.drawable.menu_fav_24, getString(R.string.dialog_bs_notes_menu_add_to_fav)));
        }

        items.add(new BottomSheetItemData(2, R.drawable.menu_read_24, getString(R.string.dialog_bs_notes_menu_read_novel)));
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Both text sizes are derived from the list-menu text size preference through UiUtils
        // helpers.
        binding = BsGeneralBinding.inflate(inflater, container, false);
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(getContext());
        int fontSize = prefsHelper.getListMenuTextSize();
        binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(fontSize));
        binding.titleView.setTextSize(UiUtils.getSpacingWidth18(fontSize));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding stops the dialog from holding the destroyed view tree.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.titleView.setText(noteData.getDisplayName());
        PluginsHelper helper = PluginsHelper.getInstance(getContext());
        binding.siteNameView.setText(helper.getNovelSiteName(noteData.host, false));
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData item) {
        dismiss();
        // Dismisses first, then gets the NotesFragVM scoped to the parent fragment; the provider
        // returns the same instance the parent already uses, so the parent sees the selection.
        NotesFragVM vm = new ViewModelProvider(requireParentFragment()).get(NotesFragVM.class);
        vm.selectAt(item.getItemId(), noteData);
    }
}

/*
 * Bottom sheet of actions for one web chapter. newInstance packs host, url and the chapter
 * serialized to JSON into the arguments, onCreate restores them, and getMenuItems builds the
 * choices from those fields: refresh and, when the plugins allow it, download for group chapters,
 * three selection actions for other chapters, and open in browser for every chapter. A picked item
 * dismisses the sheet and is forwarded to the WebChaptersFragVM scoped to the parent fragment.
 */
package tw.mivetra.easyreader.ui.novel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class WebChaptersBSDialog extends BSDialog {

    private String host;
    private String url;
    private Chapter chapter;

    private BsGeneralBinding binding;

    public static WebChaptersBSDialog newInstance(String host, String url, Chapter s) {
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
        args.putString("tw.mivetra.easyreader.args.EXTRA_URL", url);
        // The chapter travels as JSON inside the Bundle, so onCreate can rebuild it after the
        // fragment is recreated.
        String data = JsonUtils.toJson(s);
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", data);
        WebChaptersBSDialog f = new WebChaptersBSDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    protected List getMenuItems() {
        // Item ids 1-6 are the action codes later passed to the view model; this reads chapter, so
        // it depends on onCreate having run.
        List<BottomSheetItemData> items = new ArrayList<>();

        if (chapter.isGroup) {
            items.add(new BottomSheetItemData(1, R.drawable.menu_refresh_24, getString(R.string.dialog_bs_web_chapters_menu_refresh)));
            // The download check uses the dialog's host and url arguments, not chapter.url.
            if (PluginsHelper.getInstance(getContext()).canDownload(host, url)) {
                items.add(new BottomSheetItemData(2, R.drawable.menu_download_24, getString(R.string.dialog_bs_web_chapters_menu_download)));
            }
        } else {
            items.add(new BottomSheetItemData(3, R.drawable.menu_select_up_24, getString(R.string.dialog_bs_web_chapters_menu_selection_to_first)));
            items.add(new BottomSheetItemData(4, R.drawable.menu_select_down_24, getString(R.string.dialog_bs_web_chapters_menu_selection_to_last)));
            items.add(new BottomSheetItemData(5, R.drawable.menu_select_to_24, getString(R.string.dialog_bs_web_chapters_menu_selection_to)));
        }

        items.add(new BottomSheetItemData(6, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_web_chapters_menu_open_in_browser)));
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        host = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
        url = args.getString("tw.mivetra.easyreader.args.EXTRA_URL");
        String data = args.getString("tw.mivetra.easyreader.args.EXTRA_DATA");
        chapter = JsonUtils.get(data, Chapter.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = BsGeneralBinding.inflate(inflater, container, false);
        final PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        final int textSizeVal = prefs.getListMenuTextSize();
        binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(textSizeVal));
        binding.titleView.setTextSize(UiUtils.getSpacingWidth18(textSizeVal));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding once the view is gone so the fragment does not keep the destroyed
        // view hierarchy.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.titleView.setText(chapter.name);
        // The site name field shows the chapter url.
        binding.siteNameView.setText(chapter.url);
    }

    @Override
    protected void onMenuItemSelected(BottomSheetItemData item) {
        dismiss();
        // Scoped to the parent fragment, so the same WebChaptersFragVM is shared with anything
        // else using that scope; requireParentFragment throws if the sheet is not a child
        // fragment.
        WebChaptersFragVM vm = new ViewModelProvider(requireParentFragment()).get(WebChaptersFragVM.class);

        // Download has its own view model method; every other id, including open in browser, goes
        // to onChapterMenuAction.
        if (item.getItemId() == 2) {
            vm.downloadGroup(chapter);
        }
        else {
            vm.onChapterMenuAction(item.getItemId(), chapter);
        }
    }
}

/*
 * Shows a bottom-sheet menu of actions for one novel in a site's list. newInstance turns the novel
 * into JSON and stores it, with the host, in the arguments. onCreate restores the novel and sets
 * its host, and the menu, header and action handlers all read that object. getMenuItems builds
 * items with ids 1 to 6. onMenuItemSelected handles the intro and favorite items itself and passes
 * the other ids to the view model it shares with the parent fragment.
 */
package tw.mivetra.easyreader.ui.sites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.databinding.BsGeneralBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * 書籍列表選單
 */
public class NovelListBSDialog extends BSDialog {

	private Novel novel;
	private NovelListFragVM viewModel;
	private BsGeneralBinding binding;

	/**
	 * Creates the view model on first use, scoped to the parent fragment, so the dialog and the
	 * list that opened it share one instance; requireParentFragment throws if the dialog has no
	 * parent fragment.
	 */
	private NovelListFragVM getViewModel() {
		if (viewModel == null) {
			viewModel = new ViewModelProvider(requireParentFragment()).get(NovelListFragVM.class);
		}

		return viewModel;
	}

	public static NovelListBSDialog newInstance(Novel novel, String host) {

		String json = JsonUtils.toJson(novel);
		Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", json);
		args.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
		NovelListBSDialog dialog = new NovelListBSDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	protected List getMenuItems() {
		List list = new ArrayList();
		// Intro (id 1) and download (id 3) appear only when the plugin for this host supports
		// them, so the list holds four to six items. Favorite (id 2) always appears, with its icon
		// and label chosen by the current state.
		if (PluginsHelper.getInstance(getContext()).hasIntro(novel.host)) {
			list.add(new BottomSheetItemData(1, R.drawable.menu_intro_24, getString(R.string.dialog_bs_novel_list_menu_intro)));
		}
		if (getViewModel().isFavorite(this.novel)) {
			list.add(new BottomSheetItemData(2, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_novel_list_menu_remove_from_fav)));
		} else {
			list.add(new BottomSheetItemData(2, R.drawable.menu_fav_24, getString(R.string.dialog_bs_novel_list_menu_add_to_fav)));
		}
		if (PluginsHelper.getInstance(getContext()).canDownload(novel.host, novel.url)) {
			list.add(new BottomSheetItemData(3, R.drawable.menu_download_24, getString(R.string.dialog_bs_novel_list_menu_download)));
		}

		list.add(new BottomSheetItemData(4, R.drawable.menu_edit_24, getString(R.string.dialog_bs_novel_list_menu_edit)));
		list.add(new BottomSheetItemData(5, R.drawable.menu_share_24, getString(R.string.dialog_bs_novel_list_menu_share)));
		list.add(new BottomSheetItemData(6, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_novel_list_menu_open_in_browser)));
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		String json = args.getString("tw.mivetra.easyreader.args.EXTRA_DATA");
		novel = JsonUtils.get(json, Novel.class);
		// The host is set from its own argument after parsing, so it replaces any host value the
		// JSON carried.
		novel.host = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = BsGeneralBinding.inflate(inflater, container, false);

		// One stored mode is passed to two UiUtils mappings, one for each header view.
		int mode = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
		binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(mode));
		binding.titleView.setTextSize(UiUtils.getSpacingWidth18(mode));
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared because the fragment can outlive its view, and the binding must not hold a
		// destroyed view.
		binding = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		binding.titleView.setText(novel.name);
		binding.siteNameView.setText(PluginsHelper.getInstance(getContext()).getNovelSiteName(novel.host, false));
	}

	@Override
	protected void onMenuItemSelected(BottomSheetItemData item) {
		dismiss();

		if (item.getItemId() == 1) {
			PluginsHelper helper = PluginsHelper.getInstance(getContext());
			String introUrl = helper.getIntroUrl(novel.host, novel.url);
			startActivity(WebContentActivity.createIntent(getContext(), novel.host, introUrl));
		} else if (item.getItemId() == 2) {
			// Favorite state is checked again at selection time, not reused from when the menu was
			// built.
			if (getViewModel().isFavorite(novel)) {
				getViewModel().requestRemoveFavorite(novel);
			} else {
				getViewModel().requestAddFavorite(novel);
			}
		} else {
			// Ids 3 to 6 go straight to selectNovelAction, so they must stay in step with the ids set in
			// getMenuItems.
			getViewModel().selectNovelAction(item.getItemId(), novel);
		}
	}

}

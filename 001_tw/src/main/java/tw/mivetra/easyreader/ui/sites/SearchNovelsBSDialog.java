/*
 * Shows a bottom-sheet menu for one search result, which is either a site (isGroup true) or a
 * novel, and sends the chosen item to the parent fragment's SearchNovelsFragVM. newInstance packs
 * the novel as JSON plus several of its fields as separate arguments, and onCreate rebuilds the
 * novel and writes those fields back over the JSON copy. getMenuItems builds the menu from that
 * novel and from the view model's fav state, and onMenuItemSelected dismisses the sheet before
 * acting. The dialog must be shown as a child fragment, since the view model comes from
 * requireParentFragment.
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

public class SearchNovelsBSDialog extends BSDialog {

	private BsGeneralBinding binding;
	private SearchNovelsFragVM viewModel;

	private Novel novel;

 	public SearchNovelsBSDialog() {
 	}

	/**
	 * Fetched lazily from the parent fragment's ViewModelProvider, so this sheet shares the
	 * parent's view model instance; it can only be reached once the sheet has a parent fragment.
	 */
	private SearchNovelsFragVM getViewModel() {
		if (viewModel == null) {
			viewModel = new ViewModelProvider(requireParentFragment()).get(SearchNovelsFragVM.class);
		}
		return viewModel;
	}

    /**
     * novel must not be null. Its host, file, verifyUrl, isGroup and verify are stored under
     * separate keys in addition to the JSON copy.
     */
    public static SearchNovelsBSDialog newInstance(Novel novel) {
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.args.EXTRA_DATA", JsonUtils.toJson(novel));
        args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SITE", novel.isGroup);
        args.putString("tw.mivetra.easyreader.args.EXTRA_HOST", novel.host);
        args.putString("tw.mivetra.easyreader.args.EXTRA_FILE", novel.file);
        args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_VERIFY", novel.verify);
        args.putString("tw.mivetra.easyreader.args.EXTRA_URL", novel.verifyUrl);
        SearchNovelsBSDialog d = new SearchNovelsBSDialog();
        d.setArguments(args);
        return d;
    }

    /**
     * Item ids: 1 fav toggle, 2 open in browser, 3 intro, 4 download, 5 edit, 6 share, 7 verify.
     * onMenuItemSelected handles 1 and 3 itself and passes every other id to selectNovelAction.
     */
    @Override
    protected List getMenuItems() {
		// Order for a site: fav toggle, open in browser, then verify when novel.verify is set.
		// Order for a novel: intro if the plugin has one for the host, fav toggle, download if the
		// plugin allows it for the url, edit, share, then open in browser.
		List items = new ArrayList();
		if (novel.isGroup) {
			// is site
			if (getViewModel().isFavSite(novel)) {
				items.add(new BottomSheetItemData(1, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_search_novels_menu_remove_site_from_fav)));
			} else {
				items.add(new BottomSheetItemData(1, R.drawable.menu_fav_24, getString(R.string.dialog_bs_search_novels_menu_add_site_to_fav)));
			}
		} else {
			// is novel

			PluginsHelper ph = PluginsHelper.getInstance(getContext());
			if (ph.hasIntro(novel.host)) {
				items.add(new BottomSheetItemData(3, R.drawable.menu_intro_24, getString(R.string.dialog_bs_search_novels_menu_intro)));
			}

			if (getViewModel().isFavorite(novel)) {
				items.add(new BottomSheetItemData(1, R.drawable.menu_unfav_24, getString(R.string.dialog_bs_search_novels_menu_remove_from_fav)));
			} else {
				items.add(new BottomSheetItemData(1, R.drawable.menu_fav_24, getString(R.string.dialog_bs_search_novels_menu_add_to_fav)));
			}

			PluginsHelper helper = PluginsHelper.getInstance(getContext());
			if (helper.canDownload(novel.host, novel.url)) {
				items.add(new BottomSheetItemData(4, R.drawable.menu_download_24, getString(R.string.dialog_bs_search_novels_menu_download)));
			}

			items.add(new BottomSheetItemData(5, R.drawable.menu_edit_24, getString(R.string.dialog_bs_search_novels_menu_edit)));
			items.add(new BottomSheetItemData(6, R.drawable.menu_share_24, getString(R.string.dialog_bs_search_novels_menu_share)));
		}

		items.add(new BottomSheetItemData(2, R.drawable.menu_open_in_browser_24, getString(R.string.dialog_bs_search_novels_menu_open_in_browser)));

		if (novel.isGroup && novel.verify) {
			items.add(new BottomSheetItemData(7, R.drawable.menu_verification_24, getString(R.string.dialog_bs_search_novels_menu_verify)));
		}
		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = requireArguments();
		// The explicit arguments override whatever the JSON held for these fields, and missing
		// booleans fall back to false.
		novel = JsonUtils.get(args.getString("tw.mivetra.easyreader.args.EXTRA_DATA"), Novel.class);
		novel.host = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
		novel.isGroup = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SITE", false);
		novel.file = args.getString("tw.mivetra.easyreader.args.EXTRA_FILE");
		novel.verify = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_VERIFY", false);
		novel.verifyUrl = args.getString("tw.mivetra.easyreader.args.EXTRA_URL");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both text sizes derive from the same list-menu text size preference, through different
		// UiUtils helpers.
		binding = BsGeneralBinding.inflate(inflater, container, false);
		PrefsHelper prefs = PrefsHelper.getInstance(getContext());
		int size = prefs.getListMenuTextSize();
		binding.siteNameView.setTextSize(UiUtils.getPaddingWidth12(size));
		binding.titleView.setTextSize(UiUtils.getSpacingWidth18(size));
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this point the views are gone and binding must not be used.
		binding = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A site shows its url under the name, while a novel shows the plugin's site name for its
		// host.
		if (novel.isGroup) {
			binding.titleView.setText(novel.name);
			binding.siteNameView.setText(novel.url);
		} else {
			binding.titleView.setText(novel.name);
			PluginsHelper ph = PluginsHelper.getInstance(getContext());
			binding.siteNameView.setText(ph.getNovelSiteName(novel.host, false));
		}
	}

    @Override
    protected void onMenuItemSelected(BottomSheetItemData item) {
		// Every path dismisses the sheet first, whichever item was chosen.
		dismiss();

        if (novel.isGroup) {
			if (item.getItemId() == 1) {
				if (getViewModel().isFavSite(novel)) {
					getViewModel().removeSite(novel);
				} else {
					getViewModel().saveSite(novel);
				}
			} else {
				// For a site, every id other than 1, which from getMenuItems means 2 or 7, goes to
				// selectNovelAction with isGroup set to true.
				novel.isGroup = true;
				getViewModel().selectNovelAction(item.getItemId(), novel);
			}
		} else {
			if (item.getItemId() == 3) {
				PluginsHelper helper = PluginsHelper.getInstance(getContext());
				// The intro url comes from the plugin for this host and novel url, and it opens in
				// WebContentActivity.
				String intro = helper.getIntroUrl(novel.host, novel.url);
				startActivity(WebContentActivity.newIntent(getContext(), novel.host, intro));
			} else if (item.getItemId() == 1) {
				// add or remove
				if (getViewModel().isFavorite(novel)) {
					// Removing a faved novel asks for confirmation first, while adding one opens
					// the category chooser.
					getViewModel().requestRemoveFavorite(novel);
				} else {
					getViewModel().requestAddFavorite(novel);
				}
			} else {
				// Ids 2, 4, 5 and 6 from getMenuItems end up here.
				getViewModel().selectNovelAction(item.getItemId(), novel);
			}
		}
    }

}

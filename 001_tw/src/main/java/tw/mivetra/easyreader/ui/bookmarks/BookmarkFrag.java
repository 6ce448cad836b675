/*
 * Shows a list of bookmarks bound to a BookmarksViewModel and turns the model's LiveData streams
 * into navigation, dialogs, popup menus, toasts and snackbars. The view model is built from the
 * fragment arguments in createViewModel, and observeViewModel subscribes to every stream once the
 * view exists, so the handlers run only while the view lifecycle is active. Edit, option and
 * confirm dialogs are opened with numeric request codes (1006, 1007, 1003, 1004, 13001), and their
 * results come back through view model LiveData where they are routed by those codes. Opening a
 * chapter-level entry replaces this fragment with a new instance whose arguments extend the
 * current ones.
 */
package tw.mivetra.easyreader.ui.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.databinding.FragBookmarkBinding;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.EditDialogNew;
import tw.mivetra.easyreader.ui.dialog.OptionsDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.ActionModeFrag;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.EditResultEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

public class BookmarkFrag extends ActionModeFrag<BookmarksViewModel, FragBookmarkBinding> implements MySearchable {

	/**
	 * Set only when the host context implements OnIAdListener and cleared in onDetach, so each use
	 * checks it for null first.
	 */
	private OnIAdListener adListener;

	/**
	 * Registered as a field initializer so registration happens before the fragment reaches the
	 * created state, as the Activity Result API requires; results are handled by
	 * handleSearchResult.
	 */
	private ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::handleSearchResult);

	/**
	 * A negative chapterIdx means no index is set, so the dialog opens with no text; for example
	 * -1 gives null while 3 gives "3". The bookmark is stored in the view model first so the
	 * result for request code 1007 can be applied to it.
	 */
	private void showChapterIdxDialog(BookmarkData bookmarkData) {
		String etx = bookmarkData.chapterIdx > -1 ? Integer.toString(bookmarkData.chapterIdx) : null;
		getViewModel().setEditingBookmark(bookmarkData);
		// The dialog needs the parent fragment manager, which exists only while the fragment is
		// attached; when detached, the editing bookmark is still set but no dialog appears.
		if(isAdded()){
			EditDialogNew.newNumberInstance(etx, getString(R.string.label_hint_chapter_pos),
					1007, false).show(getParentFragmentManager());
		}
	}

	/**
	 * Uses the same editing-bookmark handoff as the chapter index dialog, with request code 1006
	 * and the current description as starting text.
	 */
	private void showDescriptionDialog(BookmarkData bookmarkData) {
		getViewModel().setEditingBookmark(bookmarkData);
		if(isAdded()){
			EditDialogNew.newInstance(bookmarkData.desc, getString(R.string.label_description), 1006)
					.show(getParentFragmentManager());
		}
	}

	/**
	 * On RESULT_OK the bookmark JSON returned by the search screen is copied into a fresh result
	 * for this activity's caller; the host activity finishes on any result code, including cancel.
	 */
	private void handleSearchResult(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent i = new Intent();
			i.putExtra("tw.mivetra.easyreader.EXTRA_BOOKMARK", result.getData().getStringExtra("tw.mivetra.easyreader.EXTRA_BOOKMARK"));
			getActivity().setResult(Activity.RESULT_OK, i);
		}

		getActivity().finish();
	}

	/**
	 * Returning true marks the item as handled; any menu id not listed falls through to false.
	 */
	private boolean onContextItemClicked(BookmarkData bookmarkData, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_online:
				openNovel(bookmarkData);
				return true;

			case R.id.menu_modify_chapter_idx:
				showChapterIdxDialog(bookmarkData);
				return true;

			case R.id.menu_edit:
				showDescriptionDialog(bookmarkData);
				return true;
		}

		return false;
	}

	/**
	 * Each emitted list replaces the adapter's items as a whole.
	 */
	private void updateBookmarks(List<BookmarkData> it) {
		binding.getAdapter().setItems(it);
	}

	private void showOptionsDialog(OptionDialogEvent event) {
		if (event == null) return;
		OptionsDialog.newInstance(event.items, event.checkedIndex, event.resultIndex)
				.show(getParentFragmentManager());
	}

	/**
	 * Request code 1003 goes to the sort handler and 1004 to the general option handler; any other
	 * code is ignored.
	 */
	private void handleOptionsResult(OptionsResultEvent.Result result) {
		if (result == null) return;
		switch (result.requestCode) {
			case 1003:
				getViewModel().onSortOptionSelected(result.selectedOption);
				break;
			case 1004:
				getViewModel().onOptionSelected(result.selectedOption);
				break;
		}
	}

	private void showConfirmDialog(String message) {
		if (message == null) return;
		ConfirmDialogNew.newInstance(message, 13001)
				.show(getParentFragmentManager());
	}

	/**
	 * Removal happens only for a confirmed dialog with code 13001, and the action mode is ended
	 * after the selected items are removed.
	 */
	private void handleConfirmResult(ConfirmResultEvent.Result result) {
		if (result == null) return;
		if (result.confirmed && result.requestCode == 13001) {
			getViewModel().removeSelected();
			getViewModel().finishActionMode();
		}
	}

	private void showSnackbar(String message) {
		UiUtils.showSnackbar(getView(), message);
	}

	private void showToast(String message) {
		if (message == null) return;
		UiUtils.showToast(getContext(), message);
	}

	/**
	 * Navigate into the BookmarksActivity
	 */
	private void openBookmarksActivity(BookmarkData bookmarkData) {
		if (bookmarkData == null) return;
		Intent intent = new Intent(getContext(), BookmarksActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", bookmarkData.host);
		intent.putExtra("tw.mivetra.easyreader.NAME", bookmarkData.name);
		intent.putExtra("tw.mivetra.easyreader.URL", bookmarkData.url);
		startActivity(intent);
		// The ad is requested after the new activity has been started.
		if (adListener != null) {
			adListener.showAd();
		}
	}

	/**
	 * Navigate into self again to show the chapter bookmarks
	 */
	private void openBookmarkFragment(BookmarkData bookmarkData) {
		if (bookmarkData == null) return;
		// Starting from a copy of the current arguments keeps every key this screen was opened
		// with, and the site and chapter keys put afterwards override any earlier values.
		Bundle bundle = getArguments();
		Bundle args = new Bundle();
		if (bundle != null) {
			args.putAll(getArguments());
		}
		args.putString("tw.mivetra.easyreader.SITE", bookmarkData.host);
		args.putString("tw.mivetra.easyreader.EXTRA_CHAPTER_NAME", bookmarkData.chapterName);
		args.putString("tw.mivetra.easyreader.EXTRA_CHAPTER_URL", bookmarkData.chapterUrl);
		Fragment fragment = new BookmarkFrag();
		fragment.setArguments(args);

		try {
			FragmentManager fragmentManager = getParentFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fragment_container, fragment);
			// Adding to the back stack lets Back return to the previous list instead of leaving
			// the activity.
			ft.addToBackStack(null);
			ft.commit();
		} catch (IllegalStateException e) {
			// the state may already be saved; skip the navigation
		}
	}

	/**
	 * All current arguments are forwarded first, then the site and the bookmark JSON are put,
	 * overriding any arguments with the same keys.
	 */
	private void openWebNovelActivity(BookmarkData bookmarkData) {
		if (bookmarkData == null) return;
		Intent intent = new Intent(getContext(), WebNovelActivity.class);
		if (getArguments() != null) {
			intent.putExtras(getArguments());
		}
		intent.putExtra("tw.mivetra.easyreader.SITE", bookmarkData.host);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_BOOKMARK", bookmarkData.toJson(true));
		startActivity(intent);
	}

	/**
	 * Hands the bookmark back as JSON to whatever started the host activity, then closes it.
	 */
	private void returnBookmarkResult(BookmarkData bookmarkData) {
		if (bookmarkData == null) return;
		Intent i = new Intent();
		i.putExtra("tw.mivetra.easyreader.EXTRA_BOOKMARK", bookmarkData.toJson(true));
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	/**
	 * The themed wrapper makes the popup follow this fragment's theme. The listener captures the
	 * bookmark from the event, so a click acts on the bookmark the menu was opened for. Online is
	 * shown only for the all-bookmarks list, chapter index editing only when the event is
	 * editable, and description editing only when markId is non-zero.
	 */
	private void showMoreMenu(BookmarksViewModel.MoreEvent event) {
		if (event == null) return;
		BookmarkData bookmarkData = event.bookmark;
		PopupMenu popup = new PopupMenu(new ContextThemeWrapper(event.view.getContext(), getThemeResId()), event.view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.contextmenu_bookmark, popup.getMenu());
		popup.setOnMenuItemClickListener(item -> onContextItemClicked(bookmarkData, item));
		Menu menu = popup.getMenu();
		UiUtils.setMenuItemVisible(menu, R.id.menu_online, event.allBookmarks);
		UiUtils.setMenuItemVisible(menu, R.id.menu_modify_chapter_idx, event.editable);
		UiUtils.setMenuItemVisible(menu, R.id.menu_edit, bookmarkData.markId != 0);
		popup.show();
	}

	private void handleEditResult(EditResultEvent.Result result) {
		getViewModel().onEditResult(result);
	}

	/**
	 * Navigate to the WebNovel of the bookmark
	 */
	private void openNovel(BookmarkData bookmarkData) {
		if (TextUtils.isEmpty(bookmarkData.name)) {
			UiUtils.showToastRes(getContext(), R.string.msg_unknown_novel_name);
			return;
		}

		Intent intent = new Intent(getContext(), WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", bookmarkData.host);
		intent.putExtra("tw.mivetra.easyreader.NAME", bookmarkData.name);
		intent.putExtra("tw.mivetra.easyreader.URL", bookmarkData.url);
		startActivity(intent);
		if (adListener != null) {
			adListener.showAd();
		}
	}

	/**
	 * observe the live data in view models
	 */
	private void observeViewModel() {
		// Observers are bound to the view lifecycle, so they are removed when the view is
		// destroyed and a recreated view does not receive each event twice.
		BookmarksViewModel model = getViewModel();
		model.getBookmarks().observe(getViewLifecycleOwner(), this::updateBookmarks);
		model.getToastMessage().observe(getViewLifecycleOwner(), this::showToast);
		model.getOpenBookmarksEvent().observe(getViewLifecycleOwner(), this::openBookmarksActivity);
		model.getOpenChapterEvent().observe(getViewLifecycleOwner(), this::openBookmarkFragment);
		model.getOpenWebNovelEvent().observe(getViewLifecycleOwner(), this::openWebNovelActivity);
		model.getReturnBookmarkEvent().observe(getViewLifecycleOwner(), this::returnBookmarkResult);
		model.getMoreEvent().observe(getViewLifecycleOwner(), this::showMoreMenu);
		model.getEditResult().observe(getViewLifecycleOwner(), this::handleEditResult);
		model.getOptionDialogEvent().observe(getViewLifecycleOwner(), this::showOptionsDialog);
		model.getOptionsResult().observe(getViewLifecycleOwner(), this::handleOptionsResult);
		model.getConfirmMessage().observe(getViewLifecycleOwner(), this::showConfirmDialog);
		model.getConfirmResult().observe(getViewLifecycleOwner(), this::handleConfirmResult);
		model.getSnackbarMessage().observeEvent(getViewLifecycleOwner(), this::showSnackbar);
	}

	@Override
	protected boolean handleActionItem(ActionMode mode, MenuItem item) {
		// Only the remove item is handled here; in this class the deletion itself runs in
		// handleConfirmResult once dialog 13001 is confirmed.
		if (item.getItemId() == R.id.menu_remove) {
			getViewModel().requestRemove();
			return true;
		}
		return false;
	}

	@Override
	protected void inflateActionMenu(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_bookmarks, menu);
	}

	@Override
	public void onSearch(String text, boolean submit) {
		getViewModel().search(text, submit);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Hosts that do not implement OnIAdListener leave adListener null, and no ads are shown.
		if (!(context instanceof OnIAdListener)) return;
		adListener = (OnIAdListener) context;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// In search mode the fragment contributes no options menu.
		setHasOptionsMenu(!getViewModel().isSearch());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_bookmarks, menu);
		BookmarksViewModel model = getViewModel();
		// Fetching novel names is offered only outside the novel list, search only on the novel
		// list but not on a chapter list, and sorting only on the novel list.
		UiUtils.setMenuItemVisible(menu, R.id.menu_get_novel_name, !model.isNovelBookmarks());
		UiUtils.setMenuItemVisible(menu, R.id.menu_search, model.isNovelBookmarks() && !model.isChapterBookmarks());
		UiUtils.setMenuItemVisible(menu, R.id.menu_sort, model.isNovelBookmarks());
	}

	@Override
	public void onDetach() {
		adListener = null;
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_expand_all:
				getViewModel().expandAll();
				return true;
			case R.id.menu_collapse_all:
				getViewModel().collapseAll();
				return true;
			case R.id.menu_sort:
				getViewModel().showSortOptions();
				return true;
			case R.id.menu_get_novel_name:
				getViewModel().fetchNovelNames();
				return true;
			case R.id.menu_search:
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				// Search type 5 is sent together with every current argument so the search screen
				// works in the same context.
				intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 5);
				intent.putExtras(getArguments());
				// When this screen was opened from an activity, the search result is forwarded
				// back through handleSearchResult; otherwise search is simply opened.
				if (getViewModel().isFromActivity()) {
					searchLauncher.launch(intent);
				} else {
					startActivity(intent);
				}
				return true;
		}

		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		BookmarksViewModel model = getViewModel();
		// Only the opposite of the saved expansion state is offered; for example, when bookmarks
		// are stored as expanded, only collapse-all is visible.
		if (model.isNovelBookmarks() && !model.isChapterBookmarks()) {
			boolean b = PrefsUtils.isBookmarkExpanded(getContext());
			UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, b);
			UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, !b);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view model is bound before observers are added so the layout has it from the first
		// emission.
		binding.setViewModel(getViewModel());
		observeViewModel();
	}

	@Override
	protected void onReturnedFromPause() {
		super.onReturnedFromPause();
		// Reloading on return picks up bookmarks changed while this screen was paused.
		getViewModel().reload();
	}

	@Override
	protected BookmarksViewModel createViewModel() {
		// A new model is built on every call, but ViewModelProvider returns an existing
		// BookmarksViewModel for this fragment if one is stored, so the factory is consulted only
		// when none exists yet.
		BookmarksViewModel model = new BookmarksViewModel(getContext(), getArguments());
		return new ViewModelProvider(this, new ViewModelProviderFactory(model)).get(BookmarksViewModel.class);
	}

	@Override
	protected void initViews() {
		BookmarkAdapter adapter = new BookmarkAdapter(getViewModel());
		binding.setAdapter(adapter);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.frag_bookmark;
	}

}

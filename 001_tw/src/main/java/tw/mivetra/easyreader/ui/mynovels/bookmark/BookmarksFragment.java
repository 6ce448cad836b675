/*
 * Shows a list of bookmarks, either for all novels or for one novel, and acts as the view layer
 * for BookmarksFragmentViewModel. The view model holds the list and emits one-off events; this
 * fragment observes them and turns them into dialogs, activity launches or an activity result.
 * Dialog answers come back over an event bus to an inner listener, which passes them to the view
 * model. Options and action-mode menus show different items depending on whether the view model is
 * in all-bookmarks mode.
 */
package tw.mivetra.easyreader.ui.mynovels.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.databinding.FragmentBookmarksBinding;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.mynovels.MyNovels;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.fragment.ActionModeFragment;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class BookmarksFragment extends ActionModeFragment<MyAdapter, BookmarksFragmentViewModel> implements MyNovels, MySearchable {

    private static final String TAG = BookmarksFragment.class.getSimpleName();

    private OnIAdListener adListener;
    private FragmentBookmarksBinding binding;

    /**
     * Dialog event keys start with the class's simple name, so a result whose event does not match
     * is ignored by the bus handlers; package-private so classes in this package can use them.
     */
    static final String EDIT_CHAPTER_IDX_EVENT = TAG + "EV_EDIT_CHAPTER_IDX";
    static final String SORT_EVENT = TAG + "EV_SORT";
    static final String REMOVE_BKS_EVENT = TAG + "EV_REMOVE_BKS";

    /**
     * Registered while the field is initialised because the result launcher must be registered
     * before the fragment is created; returned results go to handleEditResult.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleEditResult
    );

    /**
     * Non-static inner class so its handlers can call getViewModel(); an instance is attached to
     * the view lifecycle in onViewCreatedSetup.
     */
    private class BusEventListener {

        @Subscribe
        public void onEvent(BookmarkEditDialog.Result result) {
            String bkComment = result.getComment();
            Bundle bundle = (Bundle) result.getUserObj();
            long id = bundle.getLong("BUNDLE_ID");
            getViewModel().updateBookmarkComment(id, bkComment);
        }

        @Subscribe
        public void onEvent(EditDialog.Result result) {
            // Edit dialog results can come from other requests on the same bus, so only the
            // chapter-index event is handled here.
            if (EDIT_CHAPTER_IDX_EVENT.equals(result.getEvent())) {
                int chpIdx = result.getNumber();
                Bundle args = (Bundle) result.getUserObj();
                String chapterUrl = args.getString("BUNDLE_CHAPTER_URL");
                getViewModel().updateChapterIndex(chpIdx, chapterUrl);
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (SORT_EVENT.equals(result.getEvent())) {
                // The choice index is stored directly as the sort type, e.g. picking index 2 while
                // the preference is already 2 leaves it unchanged.
                int idx = result.getChoice();

                // Only re-sort when the chosen order actually changed
                if (idx != PrefsUtils.getBookmarksSortType(getContext())) {
                    PrefsUtils.setBookmarksSortType(getContext(), idx);
                    getViewModel().onSortChanged();
                }

            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Both the event match and a positive answer are needed; a cancelled confirmation
            // removes nothing.
            if (REMOVE_BKS_EVENT.equals(result.getEvent()) && result.isConfirmed()) {
                getViewModel().confirmRemoveBookmarks();
            }

        }
    }

    private void showBookmarkEditDialog(Bundle args) {
        BookmarkEditDialog dlg = BookmarkEditDialog.newInstance(args);
        dlg.showDialog(getParentFragmentManager(), null);
    }

    private void showConfirmDialog(Bundle args) {
        ConfirmDialog.newInstance(args).showDialog(getParentFragmentManager());
    }

    private void showChoiceDialog(Bundle args) {
        ChoiceDialog.newInstance(args).showDialog(getParentFragmentManager());
    }

    @Override
    public void refreshNovels() {
        getViewModel().refresh();
    }

    /**
     * Each factory sets an arguments Bundle, which createViewModel needs; this one only stores the
     * index under "ARGUMENT_MY_NOVELS_IDX".
     */
    public static BookmarksFragment newInstanceAtIndex(int idx) {
        BookmarksFragment dlg = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putInt("ARGUMENT_MY_NOVELS_IDX", idx);
        dlg.setArguments(args);
        return dlg;
    }

    public static BookmarksFragment newInstanceWithArguments(Bundle args) {
        BookmarksFragment dlg = new BookmarksFragment();
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Sets up a fragment for a single novel; the view model reads these argument keys.
     */
    public static BookmarksFragment newInstanceForNovel(String host, String name, String url, String chapterUrl, boolean fromActivity) {
        BookmarksFragment dlg = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putString("ARGUMENT_HOST", host);
        args.putString("ARGUMENT_NOVEL_NAME", name);
        args.putString("ARGUMENT_NOVEL_URL", url);
        args.putString("ARGUMENT_CHAPTER_URL", chapterUrl);
        args.putBoolean("ARGUMENT_FROM_ACTIVITY", fromActivity);
        dlg.setArguments(args);
        return dlg;
    }

    @NonNull
    @Override
    protected BookmarksFragmentViewModel createViewModel() {
        // requireArguments throws when no arguments are set, so instances should come from the
        // static factories.
        return new BookmarksFragmentViewModel(requireContext(), requireArguments());
    }

    @Override
    protected MyAdapter createAdapter() {
        // Uses the view lifecycle owner, so the adapter can only be built once the view exists.
        return new MyAdapter(getViewModel(), getViewLifecycleOwner());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The ad listener is set only when the host implements OnIAdListener; otherwise
        // openIntentWithAd starts intents without an ad.
        if (context instanceof OnIAdListener) {
            adListener = (OnIAdListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads view-model state during onCreate, so the view model must already be available at
        // this point.
        if (!getViewModel().isOptionsMenuHidden()) setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bookmarks, menu);

        // In all-bookmarks mode the default-expand and novel-name items are shown; otherwise sort
        // and default-expand are hidden, and expand/collapse appear only when collapsing is
        // enabled.
        if (getViewModel().isAllBookmarksMode()) {
            menu.findItem(R.id.bookmarks_option_menu_default_expand_all).setVisible(true);
            menu.findItem(R.id.menu_get_novel_name).setVisible(true);
            // The listener returns true, which consumes the click, so this item never reaches
            // onOptionsItemSelected.
            menu.findItem(R.id.bookmarks_option_menu_default_expand_all)
                    .setOnMenuItemClickListener(item -> toggleDefaultExpandAll(item));
        } else {
            menu.findItem(R.id.bookmarks_option_menu_default_expand_all).setVisible(false);
            menu.findItem(R.id.menu_sort).setVisible(false);
            menu.findItem(R.id.menu_collapse_all).setVisible(!getViewModel().isCollapseDisabled());
            menu.findItem(R.id.menu_expand_all).setVisible(!getViewModel().isCollapseDisabled());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the detached host.
        adListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_filter) {
            getViewModel().showFilter();
            return true;
        } else if (id == R.id.menu_sort) {
            getViewModel().showSortDialog();
            return true;
        } else if (id == R.id.menu_get_novel_name) {
            getViewModel().fetchNovelName();
            return true;
        } else if (id == R.id.menu_expand_all) {
            getViewModel().expandAll();
            return true;
        } else if (id == R.id.menu_collapse_all) {
            getViewModel().collapseAll();
            return true;
        }

        // Returning false lets other handlers process items this fragment does not recognise.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Favorite actions exist only in all-bookmarks mode, and there exactly one of add or
        // remove is visible, depending on shouldShowAddToFav.
        if (getViewModel().isAllBookmarksMode()) {
            if (getViewModel().shouldShowAddToFav()) {
                menu.findItem(R.id.menu_add_to_fav).setVisible(true);
                menu.findItem(R.id.menu_remove_from_fav).setVisible(false);
            } else {
                menu.findItem(R.id.menu_add_to_fav).setVisible(false);
                menu.findItem(R.id.menu_remove_from_fav).setVisible(true);
            }
        } else {
            menu.findItem(R.id.menu_add_to_fav).setVisible(false);
            menu.findItem(R.id.menu_remove_from_fav).setVisible(false);
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (getViewModel().isAllBookmarksMode()) {
            MenuItem item = menu.findItem(R.id.bookmarks_option_menu_default_expand_all);
            // The check mark is synced with the stored preference each time the menu is prepared;
            // the null check covers a menu without this item.
            if (item != null) item.setChecked(PrefsUtils.isBookmarksExpandAllByDefault(getContext()));
        }
    }

    @NonNull
    @Override
    protected ViewDataBinding createBinding(LayoutInflater inflater, @Nullable ViewGroup container) {
        // The binding is inflated only once and then reused, because the field is never cleared
        // when the view is recreated.
        if (binding == null) {
            binding = FragmentBookmarksBinding.inflate(inflater, container, false);
            binding.setViewModel(getViewModel());
        }

        return binding;
    }

    @Override
    protected void onViewCreatedSetup(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreatedSetup(view, savedInstanceState);

        // Ties the bus listener to the view lifecycle, so dialog results are handled only while
        // the view exists.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        initList();

        if (!getViewModel().isAllBookmarksMode()) {
            // Outside all-bookmarks mode the guideline is pinned to the bottom edge.
            binding.guideline.setGuidelineEnd(0);
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        getViewModel().getBookmarks().observe(getViewLifecycleOwner(), this::showBookmarks);
        getViewModel().getOpenIntentEvent().observe(getViewLifecycleOwner(), this::openIntentWithAd);
        getViewModel().getStartActivityEvent().observe(getViewLifecycleOwner(), this::startActivity);
        // Activities started here report back through handleEditResult.
        getViewModel().getStartForResultEvent().observe(getViewLifecycleOwner(), this.resultLauncher::launch);
        getViewModel().getSelectedBookmarkEvent().observe(getViewLifecycleOwner(), this::finishWithBookmark);
        getViewModel().getEditDialogEvent().observe(getViewLifecycleOwner(), this::showEditDialog);
        getViewModel().getBookmarkEditDialogEvent().observe(getViewLifecycleOwner(), this::showBookmarkEditDialog);
        getViewModel().getConfirmDialogEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
        getViewModel().getChoiceDialogEvent().observe(getViewLifecycleOwner(), this::showChoiceDialog);
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return binding.recyclerView;
    }

    @Override
    protected void reloadData() {
        getViewModel().reload();
    }

    // Passes the bookmark returned by the started activity back to the caller and closes
    private void handleEditResult(ActivityResult result) {
        // A result other than OK leaves the activity open; OK without data still finishes, but
        // sets no result.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_BOOKMARK",
                        data.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_BOOKMARK"));
                requireActivity().setResult(Activity.RESULT_OK, intent);
            }

            requireActivity().finish();
        }
    }

    private boolean toggleDefaultExpandAll(@NonNull MenuItem item) {
        // Flips the check state and saves the new value, e.g. checked true becomes false and false
        // is stored as the default.
        boolean checked = item.isChecked();
        item.setChecked(!checked);
        PrefsUtils.setBookmarksExpandAllByDefault(getContext(), !checked);
        return true;
    }

    private void showBookmarks(List bks) {
        ((MyAdapter) this.getAdapter()).setItems(bks);
    }

    private void openIntentWithAd(@NonNull Intent intent) {
        startActivity(intent);
        // The ad is requested after the intent is started, and only when a listener is attached.
        if (adListener != null) adListener.showAd();
    }

    private void finishWithBookmark(@NonNull BookmarkData bk) {
        Intent intent = new Intent();
        // Uses the same extra key that handleEditResult forwards, so both paths return the
        // bookmark to the caller the same way.
        intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_BOOKMARK", bk.toJson(true));
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    private void showEditDialog(@Nullable Bundle args) {
        if (args != null) EditDialog.newInstance(args).showDialog(getParentFragmentManager());
    }

    @Override
    public boolean isItemHandled(int pos) {
        return getViewModel().isItemHandled(pos);
    }

    @Override
    public void onQueryChanged(String keywords, boolean end) {
        // Only in-progress query changes are sent on; a call with end set to true is ignored.
        if (end) return;
        getViewModel().setQuery(keywords);
    }

    @Override
    protected boolean onCreateActionModeMenu(ActionMode mode, @NonNull Menu menu) {
        // The contextual menu is inflated once here; onPrepareActionMode then decides which
        // favorite items are visible.
        mode.getMenuInflater().inflate(R.menu.fragment_bookmarks_actions, menu);
        return true;
    }

    @Override
    protected boolean onActionItemClicked(ActionMode mode, @NonNull MenuItem item) {
        int id = item.getItemId();

        // Each action works on the current selection held by the view model; unknown items return
        // false.
        if (id == R.id.menu_remove_bookmarks) {
            getViewModel().removeSelectedBookmarks();
            return true;
        } else if (id == R.id.menu_add_to_fav) {
            getViewModel().addSelectedToFavorites();
            return true;
        } else if (id == R.id.menu_remove_from_fav) {
            getViewModel().removeSelectedFromFavorites();
            return true;
        }

        return false;
    }
}

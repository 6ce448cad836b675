/*
 * Hosts the bookmarks list and turns BookmarksFragVM's LiveData events into UI work: dialogs,
 * activity launches, menu changes and returned results. The view model is built from the fragment
 * arguments, so the factory used decides its mode. Its novel-mode, search-mode and chapter-context
 * flags then shape the options menu, the action-mode menu and the adapter's layouts. Dialogs
 * report back over an Otto bus, which BusEventListener receives and forwards to the view model;
 * the event key strings below link each dialog result to its handler. When the list serves as a
 * picker, a chosen bookmark goes back to the host activity as JSON and the activity finishes.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentBookmarksBinding;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.fragment.AbsNovelsFragment;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.work.ClearCacheWork;

public class BookmarksFrag
        extends AbsNovelsFragment<BookmarksAdapter, BookmarksFragVM, FragmentBookmarksBinding>
        implements MyNovels, MySearchable {
    /**
     * Each key is the class's simple name plus a suffix; BusEventListener compares dialog results'
     * event strings against these to tell which results it should act on.
     */
    static final String editChapterEvent = BookmarksFrag.class.getSimpleName() + "EV_EDIT_CHAPTER_IDX";
    static final String sortEvent = BookmarksFrag.class.getSimpleName() + "EV_SORT";
    static final String removeBookmarksEvent = BookmarksFrag.class.getSimpleName() + "EV_REMOVE_BKS";

    /**
     * Both launchers are registered as field initializers because the AndroidX result API requires
     * registration before the fragment is created.
     */
    private final ActivityResultLauncher bookmarkPickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onBookmarkPicked);
    private final ActivityResultLauncher noteEditLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onNoteEdited);

    public BookmarksFrag() {

    }

    /**
     * Acts on the bookmark the view model holds as selected: code 1 forks on whether it is a fav,
     * 5 opens the note editor, 2 the novel page, 3 chapter editing and 4 bookmark editing. Any
     * other code does nothing.
     */
    private void onItemAction(int at) {
        BookmarkData data = getViewModel().getSelectedBookmark();
        if (at == 1) {
            if (data.isFav())
                getViewModel().requestShare(data);
            else
                getViewModel().requestMenu(data);
        } else if (at == 5) {
            // edit the novel's note
            noteEditLauncher.launch(NoteEditActivity.newIntent(getContext(), data.host, data.name, data.url, false));

        } else if (at == 2) {
            getViewModel().openNovelPage(data);

        } else if (at == 3) {
            getViewModel().showEditChapter(data);

        } else if (at == 4) {
            getViewModel().showEditBookmark(data);
        }
    }

    /**
     * Passes a bookmark picked in the launched activity on as this activity's own OK result,
     * copying the JSON extra under the same key. A canceled result changes nothing; an OK result
     * without data still finishes the activity, just without setting a new result.
     */
    private void onBookmarkPicked(ActivityResult ar) {
        if (ar.getResultCode() == Activity.RESULT_OK) {
            Intent data = ar.getData();
            if (data != null) {
                Intent intent = new Intent();
                String json = data.getStringExtra("tw.mivetra.easyreader.args.EXTRA_BOOKMARK");
                intent.putExtra("tw.mivetra.easyreader.args.EXTRA_BOOKMARK", json);
                requireActivity().setResult(Activity.RESULT_OK, intent);
            }
            requireActivity().finish();
        }
    }

    private void onNoteEdited(ActivityResult ar) {
        // refresh the item whose note was edited
        if (ar.getResultCode() == Activity.RESULT_OK) {
            String url = ar.getData().getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL");
            // A throwaway item carrying only the url is passed to getItemPosition to find the
            // edited row; a negative position means no shown row matched, so nothing is refreshed.
            Bookmark b = new BookmarkData();
            b.url = url;
            int pos = getAdapter().getItemPosition((BookmarkData) b);
            if (pos >= 0)
                getAdapter().notifyItemChanged(pos);
        }
    }

    /**
     * Flips the check and stores the new value in prefs; onPrepareOptionsMenu reads it back, so
     * the check mark survives menu rebuilds. Returning true consumes the click.
     */
    private boolean toggleDefaultExpandAll(MenuItem item) {
        boolean selected = item.isChecked();
        item.setChecked(!selected);
        PrefsHelper.getInstance(getContext()).setMiscBookmarkExpandAll(!selected);
        return true;
    }

    private void showBookmarkDialog(BookmarkData data) {
        BookmarkBSDialog.newInstance(data).show(getChildFragmentManager(), BSDialog.TAG);
    }

    /**
     * canStartIntent comes from the base class; an intent it rejects is dropped without notice.
     */
    private void startIntentIfAllowed(Intent intent) {
        if (canStartIntent(intent))
            safeStartActivity(this, intent);

    }

    /**
     * The bookmark is serialized with toJson(true) and the host activity closes with an OK result
     * carrying it.
     */
    private void returnBookmarkResult(BookmarkData data) {
        Intent intent = new Intent();
        String json = data.toJson(true);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_BOOKMARK", json);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    /**
     * The site index is stored under ARGUMENT_MY_NOVELS_IDX; createViewModel hands these arguments
     * to the view model.
     */
    public static BookmarksFrag newInstanceForMyNovels(int siteIdx) {
        BookmarksFrag frag = new BookmarksFrag();
        Bundle args = new Bundle();
        args.putInt("ARGUMENT_MY_NOVELS_IDX", siteIdx);
        frag.setArguments(args);
        return frag;
    }

    public static BookmarksFrag newInstanceFromArgs(Bundle args) {
        BookmarksFrag frag = new BookmarksFrag();
        frag.setArguments(args);
        return frag;
    }

    @SuppressWarnings("unused")
    public static BookmarksFrag newInstanceForNovel(String host, String name, String novelUrl, String ch, boolean updateNotes) {
        BookmarksFrag frag = new BookmarksFrag();
        Bundle args = new Bundle();
        args.putString("ARGUMENT_HOST", host);
        args.putString("ARGUMENT_NOVEL_NAME", name);
        args.putString("ARGUMENT_NOVEL_URL", novelUrl);
        args.putString("ARGUMENT_CHAPTER_URL", ch);
        args.putBoolean("ARGUMENT_FROM_ACTIVITY", updateNotes);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected boolean onSetupActionMode(@NonNull ActionMode mode, @NonNull Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_bookmarks, menu);
        return true;
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        // Removal only asks for confirmation here; removeSelectedItems is called from
        // BusEventListener when a positive ConfirmDialog result carrying removeBookmarksEvent
        // arrives.
        if (item.getItemId() == R.id.menu_remove_bookmarks) {
            getViewModel().showRemoveConfirm();
            return true;

        } else if (item.getItemId() == R.id.menu_add_to_fav) {
            chooseFavCat();
            return true;

        } else if (item.getItemId() == R.id.menu_remove_from_fav) {
            // Passes the current selected count, whereas the single-item path in
            // onRemoveFromFavRequested passes 1.
            confirmRemoveFromFav(getViewModel().getSelectedCount().getValue());
            return true;
        }
        return false;
    }

    @Override
    protected void onBindingCreated(FragmentBookmarksBinding binding) {
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());

        // collapse the guideline outside novel mode
        if (!getViewModel().isNovelMode())
            binding.guideline.setGuidelineEnd(0);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Search mode gets no options menu at all, so the menu callbacks below never run there.
        if (!getViewModel().isSearchMode())
            setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bookmarks, menu);

        // In novel mode the sort item keeps its inflated visibility; outside it, expand and
        // collapse are offered only when there is no chapter context.
        if (getViewModel().isNovelMode()) {
            menu.findItem(R.id.bookmarks_option_menu_default_expand_all).setVisible(true);
            menu.findItem(R.id.menu_get_novel_name).setVisible(true);
            menu.findItem(R.id.bookmarks_option_menu_default_expand_all).setOnMenuItemClickListener(
                    this::toggleDefaultExpandAll);

        } else {
            menu.findItem(R.id.bookmarks_option_menu_default_expand_all).setVisible(false);
            menu.findItem(R.id.menu_sort).setVisible(false);
            menu.findItem(R.id.menu_collapse_all).setVisible(!getViewModel().hasChapterContext());
            menu.findItem(R.id.menu_expand_all).setVisible(!getViewModel().hasChapterContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            getViewModel().openSearch();
            return true;

        } else if (id == R.id.menu_sort) {
            getViewModel().showSortDialog();
            return true;

        } else if (id == R.id.menu_get_novel_name) {
            getViewModel().startNameService();
            return true;

        } else if (id == R.id.menu_expand_all) {
            // Expand and collapse both act on the view model's url selection, which the adapter
            // reads through isUrlSelected to draw each chapter header's "-" or "+".
            getViewModel().selectUnbookmarked();
            return true;

        } else if (id == R.id.menu_collapse_all) {
            getViewModel().clearUrlSelection();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Exactly one of the two fav items is visible in novel mode; outside it neither is.
        if (getViewModel().isNovelMode()) {
            // show "add fav" menu if any one of the selected is not a fav
            if (getViewModel().hasNonFavSelected()) {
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
        if (getViewModel().isNovelMode()) {
            MenuItem item = menu.findItem(R.id.bookmarks_option_menu_default_expand_all);
            if (item != null)
                item.setChecked(PrefsHelper.getInstance(getContext()).isMiscBookmarkExpandAll());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // BusEventListener is tied to the view lifecycle through BusEventObserver with ON_RESUME
        // passed, so each new view gets its own listener.
        onLoadMoreHook();
        getViewLifecycleOwner().getLifecycle()
                .addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // dismiss a bottom sheet restored from a previous state
        BSDialog d = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        if (d != null)
            d.dismiss();
    }

    protected void onFilterTextChanged(String text) {
        getViewModel().setQuery(text);
    }

    @Override
    protected void onFavCatChosen(String favCatId) {
        getViewModel().saveSelected(favCatId);
    }

    @Override
    public void search(String query, boolean final_) {
        // Only live, non-final queries update the filter; a final submission is ignored.
        if (final_)
            return;
        getViewModel().setQuery(query);
    }

    @Override
    public boolean isCurrentPage(int page) {
        return getViewModel().isCurrentPage(page);
    }

    @Override
    protected void onReturnFromPause() {
        super.onReturnFromPause();
        getViewModel().checkFavModeChanged();
    }

    @Override
    protected void onRemoveConfirmed() {
        getViewModel().removeFavoritesAction();
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // Every observer uses the view lifecycle owner, so they stop when the view is destroyed
        // and are added again for the next view.
        getViewModel().getBookmarks().observe(getViewLifecycleOwner(), this::submitList);
        getViewModel().getOpenNovelEvent().observe(getViewLifecycleOwner(), this::startIntentIfAllowed);
        getViewModel().getSearchEvent().observe(getViewLifecycleOwner(), this::startActivity);
        // Search results are launched through bookmarkPickLauncher, whose callback
        // onBookmarkPicked passes the pick on to the host activity.
        getViewModel().getSearchResultEvent().observe(getViewLifecycleOwner(), bookmarkPickLauncher::launch);
        getViewModel().getOpenBookmarkEvent().observe(getViewLifecycleOwner(), this::returnBookmarkResult);

        getViewModel().getEditDialogEvent().observe(getViewLifecycleOwner(), this::showEditDialog);
        getViewModel().getBookmarkEditEvent().observe(getViewLifecycleOwner(), this::showBookmarkEditDialog);
        getViewModel().getConfirmEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
        getViewModel().getSortDialogEvent().observe(getViewLifecycleOwner(), this::showChoiceDialog);
        getViewModel().getRefreshEvent().observe(getViewLifecycleOwner(), this::clearCache);

        // The menu event opens the fav category chooser, and the share event asks to remove one
        // item from favs.
        getViewModel().getMenuEvent().observe(getViewLifecycleOwner(), this::onAddToFavRequested);
        getViewModel().getShareEvent().observe(getViewLifecycleOwner(), this::onRemoveFromFavRequested);
        getViewModel().getDetailEvent().observe(getViewLifecycleOwner(), this::showBookmarkDialog);
        // The cast fixes the observer's type so the int-taking onItemAction can serve as it; each
        // Integer is unboxed on the call.
        getViewModel().getPositionEvent().observe(getViewLifecycleOwner(),
                (Observer<Integer>) this::onItemAction);
    }

    @Override
    public void onPageHidden() {
        getViewModel().onPageHidden();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bookmarks;
    }

    @Override
    protected BookmarksFragVM createViewModel() {
        // requireArguments throws when no arguments are set, so the fragment must come from one of
        // the static factories rather than the bare constructor.
        return new BookmarksFragVM(requireActivity().getApplication(),
                MyDatabase.getInstance(getContext()), MyDatabase.getCacheInstance(getContext()),
                SyncHelper.getInstance(getContext()),
                PrefsHelper.getInstance(getContext()),
                requireArguments());
    }


    @Override
    protected BookmarksAdapter createAdapter() {
        // Takes the view lifecycle owner, so the adapter can only be created once the view exists.
        return new BookmarksAdapter(getViewModel(), getViewLifecycleOwner());
    }

    private void clearCache(Void v) {
        ClearCacheWork.enqueue(requireContext());
    }

    private void onAddToFavRequested(Void v) {
        chooseFavCat();
    }

    private void onRemoveFromFavRequested(Void v) {
        confirmRemoveFromFav(1);
    }

    private void submitList(List<BookmarkData> list) {
        getAdapter().setItems(list);
    }

    private void showEditDialog(Bundle args) {
        // A null bundle shows no edit dialog.
        if (args != null)
            EditDialog.newInstance(args).showWithTag(getParentFragmentManager());
    }

    private void showBookmarkEditDialog(Bundle args) {
        BookmarkEditDialog.newInstance(args).show(getParentFragmentManager(), null);
    }

    private void showConfirmDialog(Bundle args) {
        ConfirmDialog.newInstance(args).showWithTag(getParentFragmentManager());
    }

    private void showChoiceDialog(Bundle args) {
        ChoiceDialog.newInstance(args).showWithTag(getParentFragmentManager());
    }

    /**
     * Logs a fixed debug line, then skips a null intent instead of starting it.
     */
    public static void safeStartActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * As an inner class, each handler reaches this fragment's view model and context; each handler
     * receives every result of its type and filters by event key where it needs to.
     */
    private class BusEventListener {

        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(ConfirmDialog.Result event) {
            if (removeBookmarksEvent.equals(event.getEvent()) && event.isPositive()) {
                getViewModel().removeSelectedItems();
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(ChoiceDialog.Result event) {
            if (sortEvent.equals(event.getEvent())) {
                int choice = event.getChoice();
                // Only a changed choice is saved and triggers reloadSort; picking the current
                // order does nothing.
                if (choice != PrefsHelper.getInstance(getContext()).getBookmarkSortOrder()) {
                    PrefsHelper.getInstance(getContext()).setBookmarkSortOrder(choice);
                    getViewModel().reloadSort();
                }
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(EditDialog.Result event) {
            if (editChapterEvent.equals(event.getEvent())) {
                int idx = event.getNumber();
                // The chapter url comes in the result's user object, a Bundle, under
                // BUNDLE_CHAPTER_URL; it and the entered number go to updateNovelPercent.
                String url = ((Bundle) event.getUserObj()).getString("BUNDLE_CHAPTER_URL");
                getViewModel().updateNovelPercent(idx, url);
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(BookmarkEditDialog.Result event) {
            // This handler checks no event key, so every BookmarkEditDialog result updates a
            // description; a missing BUNDLE_ID reads as 0 from the Bundle.
            String desc = event.getText();
            Bundle args = (Bundle) event.getUserObj();
            long id = args.getLong("BUNDLE_ID");
            getViewModel().updateBookmarkDesc(id, desc);
        }

    }
}

/*
 * Shows the user's reading notes in a list, either all of them or the results of a search, and
 * passes nearly all state and data work to ListNotesFragmentViewModel. The fragment observes the
 * view model's LiveData and one-shot events. It turns them into adapter updates, edit screens,
 * started activities and dialogs. Sort and delete confirmations make a round trip: the view model
 * builds a dialog tagged with sortEvent or removeNotesEvent, and BusEventListener matches the
 * result by that tag before calling back into the view model. Long-press selection runs through
 * the inherited action mode, whose menu items act on the view model's selected notes.
 */
package tw.mivetra.easyreader.ui.mynovels.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.ReadNoteWithAlias;
import tw.mivetra.easyreader.databinding.FragmentListNotesBinding;
import tw.mivetra.easyreader.databinding.ItemNoteBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.mynovels.MyNovels;
import tw.mivetra.easyreader.ui.novel.web.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.fragment.ActionModeFragment;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class ListNotesFragment extends ActionModeFragment<ListNotesFragment.MyAdapter, ListNotesFragmentViewModel>
        implements MyNovels, MySearchable {

    private static final String TAG = ListNotesFragment.class.getSimpleName();

    /**
     * Tag attached to the sort ChoiceDialog, so BusEventListener only reacts to sort choices
     * requested from this screen.
     */
    static final String sortEvent = TAG + "EV_SORT";

    /**
     * Tag attached to the delete ConfirmDialog; only results carrying it lead to
     * deleteSelectedNotes.
     */
    static final String removeNotesEvent = TAG + "EV_REMOVE_NOTES";

    private FragmentListNotesBinding mBinding;

    /**
     * Registered while the fragment is being constructed, because activity-result launchers must
     * be set up before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> mEditNoteLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onEditNoteResult
    );

    /**
     * Set only when the host activity implements OnIAdListener and cleared in onDetach, so it may
     * be null at any time.
     */
    private OnIAdListener mAdListener;

    /**
     * The two argument keys must match the ones ListNotesFragmentViewModel reads in its
     * constructor.
     */
    private static ListNotesFragment createInstance(int idx, boolean search) {
        ListNotesFragment frag = new ListNotesFragment();
        Bundle args = new Bundle();
        args.putInt("ARGUMENT_MY_NOVELS_IDX", idx);
        args.putBoolean("ARGUMENT_IS_SEARCH", search);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Any result other than RESULT_OK is ignored. The returned note id, or -1 when the extra is
     * absent, goes on a placeholder note that serves only as the lookup key for findIndex. Nothing
     * is done when no row matches.
     */
    private void onEditNoteResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            long dbNoteId = intent.getLongExtra("tw.mivetra.easyreader.extras.EXTRA_NOTE_ID", -1L);
            ReadNoteWithAlias mockNote = new ReadNoteWithAlias();
            mockNote.id = dbNoteId;

            int pos = getAdapter().findIndex(mockNote);
            if (pos >= 0) {
                getAdapter().l(pos);
            }
        }
    }

    private void showNotes(List<ReadNoteWithAlias> notes) {
        getAdapter().setItems(notes);
    }

    private void openEditNote(ReadNoteWithAlias note) {
        Intent intent = EditNoteActivity.createIntent(
                getContext(),
                note.host,
                note.name,
                note.url,
                note.id
        );
        mEditNoteLauncher.launch(intent);
    }

    /**
     * Search instances use index -1, so isCurrentIndex only matches them for -1.
     */
    public static ListNotesFragment newSearchInstance() {
        return createInstance(-1, true);
    }

    public static ListNotesFragment newInstance(int idx) {
        return createInstance(idx, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnIAdListener)) return;
        mAdListener = (OnIAdListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Search mode returns false here, so the filter and sort menu never appears while
        // searching.
        if (getViewModel().canShowOptionsMenu()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_list_notes, menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAdListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            // Opens SearchActivity, where the search instance of this list is expected to run.
            Intent intent = SearchActivity.createIntent(getContext(), 8, null);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.menu_sort) {
            getViewModel().showSortDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onRefreshRequested() {
        getViewModel().refreshData();
    }

    @Override
    protected void onRefreshData() {
        // Only re-reads the favorites-only preference; the view model dispatches a new value only
        // when the preference has changed.
        getViewModel().refreshPrefFlag();
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        // Attaches the bus listener to the view's lifecycle, not the fragment's, so it is released
        // together with the view.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
        setupRecyclerView();
        // Bound after the RecyclerView is set up so the layout's bindings read this fragment's
        // view model.
        mBinding.setViewModel(getViewModel());
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Each stream is observed with the view lifecycle owner, so a recreated view gets fresh
        // observers and no stale ones.
        getViewModel().getNotes().observe(getViewLifecycleOwner(), this::showNotes);
        getViewModel().getEditNoteEvent().observe(getViewLifecycleOwner(), this::openEditNote);
        getViewModel().getIntentEvent().observe(getViewLifecycleOwner(), this::startActivityWithAd);
        getViewModel().getConfirmDialogEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
        getViewModel().getChoiceDialogEvent().observe(getViewLifecycleOwner(), this::showChoiceDialog);
    }

    @Override
    protected MyAdapter createAdapter() {
        return new MyAdapter(getViewModel(), getViewLifecycleOwner());
    }

    @Override
    protected ListNotesFragmentViewModel createViewModel() {
        return new ListNotesFragmentViewModel(requireContext(), requireArguments());
    }

    @Override
    protected ViewDataBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        // The binding is inflated once; later calls return the same binding instead of inflating
        // again.
        if (mBinding == null) {
            mBinding = DataBindingUtil.inflate(
                    inflater,
                    R.layout.fragment_list_notes,
                    container,
                    false
            );
        }
        return mBinding;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return mBinding.recyclerView;
    }

    @Override
    public boolean isCurrentIndex(int idx) {
        return getViewModel().isMyNovelsIdx(idx);
    }

    @Override
    public void onSearch(String query, boolean submit) {
        // Only text changes update the query, so results follow typing; a submit adds nothing.
        if (submit) return;
        getViewModel().setSearchQuery(query);
    }

    /**
     * The activity starts whether or not an ad listener is present; the ad is shown only when the
     * host provides one.
     */
    private void startActivityWithAd(Intent intent) {
        startActivity(intent);
        if (mAdListener != null) {
            mAdListener.showAd();
        }
    }

    @Override
    protected boolean onCreateActionModeMenu(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.fragment_list_notes_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // If at least one selected note is not a favorite, "add" is shown. For example, selecting
        // one favorite and one plain note shows add and hides remove; "remove" appears only when
        // every selected note is already a favorite.
        if (getViewModel().hasNonFavoriteSelected()) {
            menu.findItem(R.id.menu_add_to_fav).setVisible(true);
            menu.findItem(R.id.menu_remove_from_fav).setVisible(false);
        } else {
            menu.findItem(R.id.menu_add_to_fav).setVisible(false);
            menu.findItem(R.id.menu_remove_from_fav).setVisible(true);
        }
        return true;
    }

    @Override
    protected boolean onActionModeItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_remove) {
            // Deletion is not done here; it waits for the confirm dialog result handled in
            // BusEventListener.
            getViewModel().confirmRemoveSelected();
            return true;
        }
        if (item.getItemId() == R.id.menu_add_to_fav) {
            getViewModel().addSelectedToFavorites();
            return true;
        }
        if (item.getItemId() == R.id.menu_remove_from_fav) {
            getViewModel().unfavoriteSelected();
            return true;
        }
        return false;
    }

    private void showConfirmDialog(Bundle args) {
        // Null bundles are skipped so an empty event does not open a dialog.
        if (args == null) {
            return;
        }
        ConfirmDialog.newInstance(args)
                .show(getParentFragmentManager());
    }

    private void showChoiceDialog(Bundle args) {
        if (args == null) {
            return;
        }
        ChoiceDialog dialog = ChoiceDialog.newInstance(args);
        dialog.show(getParentFragmentManager());
    }

    static class MyAdapter extends BaseRecyclerAdapter<ReadNoteWithAlias, MyViewHolder> {

        private final ListNotesFragmentViewModel viewModel;

        private final LifecycleOwner lifecycleOwner;

        MyAdapter(ListNotesFragmentViewModel viewModel, LifecycleOwner lifecycleOwner) {
            this.viewModel = viewModel;
            this.lifecycleOwner = lifecycleOwner;
        }

        @Override
        protected void onBindItem(MyViewHolder holder, ReadNoteWithAlias item, int pos, int pt) {
            // Posted to the button's message queue, so the runnable runs after the current binding
            // and layout work.
            holder.getBinding().moreOptions.post(holder.touchDelegate);

            holder.getBinding().setNote(item);
            holder.getBinding().setViewModel(viewModel);
            // The site name is looked up from the note's host on every bind.
            holder.getBinding().setSiteName(PluginsHelper.getInstance(holder.getContext()).getNovelSiteName(item.host));
            // Called after all variables are set.
            holder.getBinding().C();
        }

        @Override
        protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int pt) {
            ItemNoteBinding binding = DataBindingUtil.inflate(
                    LayoutInflater.from(parent.getContext()),
                    R.layout.item_note,
                    parent,
                    false
            );
            // With a lifecycle owner set, LiveData used in the item layout updates each row while
            // that owner is active.
            binding.setLifecycleOwner(lifecycleOwner);
            return new MyViewHolder(binding);
        }

    }

    private static class MyViewHolder extends MyRecyclerViewHolder<ItemNoteBinding> implements View.OnClickListener {

        TouchDelegateRunnable touchDelegate;

        public MyViewHolder(ItemNoteBinding binding) {
            super(binding);
            // Text sizes are read from preferences only when a holder is created, so a font change
            // reaches only rows bound to newly created holders.
            int fontSize = PrefsUtils.getFontSize(getContext());
            binding.titleView.setTextSize(UiUtils.getTitleTextSize(fontSize));
            binding.subtitleView.setTextSize(UiUtils.getSubtitleTextSize(fontSize));
            binding.detailView.setTextSize(UiUtils.getDetailTextSize(fontSize));
            binding.moreOptions.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(binding.moreOptions);
        }

        private boolean onItemMenuClicked(View v, MenuItem item) {
            ReadNoteWithAlias note = getBinding().getNote();

            // The intent is not started here; it goes through the view model's intent event so the
            // fragment can start it and show an ad.
            if (item.getItemId() == R.id.menu_open_novel) {
                Intent intent = WebNovelActivity.createDownloadIntent(
                        v.getContext(),
                        note.host,
                        note.name,
                        note.url,
                        false
                );
                getBinding().getViewModel().postIntent(intent);
                return true;
            }
            if (item.getItemId() == R.id.menu_add_to_fav) {
                // Adds the note's host, name and url as a favorite on the database executor.
                getBinding().getViewModel().saveNote(note);
                return true;
            }
            if (item.getItemId() == R.id.menu_remove_from_fav) {
                getBinding().getViewModel().removeNoteAsync(note);
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.more_options) {
                // The popup is themed through a wrapper context so it uses the app's popup theme
                // rather than the row's theme.
                Context context = new ContextThemeWrapper(
                        v.getContext(),
                        UiUtils.getPopupThemeRes(v.getContext())
                );
                PopupMenu popupMenu = new PopupMenu(context, v);

                popupMenu.inflate(R.menu.item_note_context);
                popupMenu.setOnMenuItemClickListener(item -> onItemMenuClicked(v, item));

                Menu menu = popupMenu.getMenu();

                // Only the entry that fits the note's current state is made visible: remove for a
                // bookmarked note, add otherwise.
                boolean hasFavorite = getBinding().getNote().hasBookmark();
                if (hasFavorite) {
                    menu.findItem(R.id.menu_remove_from_fav).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_add_to_fav).setVisible(true);
                }
                popupMenu.show();
            }
        }
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(ChoiceDialog.Result evt) {
            if (sortEvent.equals(evt.getEvent())) {
                int selected = evt.getChoice();

                // Choosing the order already stored does nothing, so no reload happens.
                if (selected == PrefsUtils.getSortingOrder(getContext())) {
                    return;
                }

                PrefsUtils.setSortingOrder(getContext(), selected);
                // Must come after the new order is saved, because the reload reads the sorting
                // order from preferences.
                getViewModel().reloadSorted();
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result evt) {
            if (removeNotesEvent.equals(evt.getEvent())) {
                // A cancelled dialog leaves the selection and the notes unchanged.
                if (evt.isConfirmed()) {
                    getViewModel().deleteSelectedNotes();
                }
            }
        }
    }

}

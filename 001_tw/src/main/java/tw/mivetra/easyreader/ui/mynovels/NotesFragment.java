/*
 * Shows the user's saved reading notes as a list, either as a browsable page or as a search page,
 * and drives editing, deleting and moving notes to favorite categories. The view model owns the
 * data and posts events as LiveData, which observeViewModel routes to handlers here that open
 * editors, dialogs or intents. Sort settings are picked in two chained ChoiceDialogs whose results
 * come back over an Otto bus to BusEventListener, each step told apart by an event-name string.
 * The adapter and each item binding share the same view model, so row clicks reach it directly.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.databinding.FragmentListNotesBinding;
import tw.mivetra.easyreader.databinding.ItemNoteBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.fragment.AbsNovelsFragment;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.work.ClearCacheWork;

public class NotesFragment
        extends AbsNovelsFragment<NotesFragment.MyAdapter, NotesFragVM, FragmentListNotesBinding>
        implements MyNovels, MySearchable {

    /**
     * Event names tag dialog results on the shared bus so the listener can tell the sort step, the
     * order step and the remove confirmation apart; the class-name prefix keeps them distinct from
     * other screens' tags.
     */
    private static final String sortEventName =
            NotesFragment.class.getSimpleName() + "EV_SORT";

    private static final String orderEventName =
            NotesFragment.class.getSimpleName() + "EV_ORDER";

    private static final String removeNotesEventName =
            NotesFragment.class.getSimpleName() + "EV_REMOVE_NOTES";

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; results arrive in onEditResult.
     */
    private final ActivityResultLauncher<Intent> editNoteLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onEditResult);

    /**
     * Non-static so it can reach the view model, resources and fragment manager; an instance is
     * attached in onViewCreated.
     */
    private class BusEventListener {

        @Subscribe
        public void onEvent(ChoiceDialog.Result e) {
            // First step: the user has picked a sort key, so open the order dialog preset to the
            // stored order and carry the chosen key in a Bundle to the second step.
            if (sortEventName.equals(e.getEvent())) {
                int sort = e.getChoice();
                String[] items = getResources().getStringArray(R.array.label_options_sorting_order);
                int sel = PrefsHelper.getInstance(getContext()).getNotesSortOrder();
                ChoiceDialog.Builder builder = new ChoiceDialog.Builder(orderEventName, items);
                builder.setInitOption(sel);
                Bundle bundle = new Bundle();
                bundle.putInt("tw.mivetra.easyreader.args.BUNDLE_SORT", sort);
                builder.setData(bundle);
                ChoiceDialog dialog = ChoiceDialog.newInstance(builder.build());
                dialog.showWithTag(getParentFragmentManager());
            } else if (orderEventName.equals(e.getEvent())) {
                // Second step: the Bundle is the one attached with setData in the first step, and
                // it supplies the sort key picked there.
                Bundle bundle = (Bundle) e.getUserObj();
                int sort = bundle.getInt("tw.mivetra.easyreader.args.BUNDLE_SORT");
                int order = e.getChoice();
                // Writes and refreshes only on a change; e.g. stored sort 0 and order 1, picking 0
                // then 1 does nothing, while picking 2 then 1 stores (2, 1) and reloads the list.
                if (sort != PrefsHelper.getInstance(getContext()).getNotesSort()
                        || order != PrefsHelper.getInstance(getContext()).getNotesSortOrder()) {
                    PrefsHelper.getInstance(getContext()).setNotesSort(sort, order);
                    getViewModel().refresh();
                }
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result e) {
            if (removeNotesEventName.equals(e.getEvent())) {
                // A negative answer leaves the selection untouched.
                if (e.isPositive()) {
                    getViewModel().removeAllSelected();
                }
            }
        }

    }

    /**
     * The search page is not tied to a My Novels tab, so it gets index -1.
     */
    public static NotesFragment newSearchInstance() {
        return createInstance(-1, true);
    }

    public static NotesFragment newInstance(int idx) {
        return createInstance(idx, false);
    }

    /**
     * The Bundle becomes the fragment arguments, which getViewModelArgs passes to the view model.
     */
    private static NotesFragment createInstance(int myNovelsIdx, boolean isSearch) {
        Bundle bundle = new Bundle();
        bundle.putInt("ARGUMENT_MY_NOVELS_IDX", myNovelsIdx);
        bundle.putBoolean("ARGUMENT_IS_SEARCH", isSearch);
        NotesFragment fragment = new NotesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null intent is ignored; the call is logged before the null check, so it is logged even
     * then.
     */
    public static void startActivitySafely(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list_notes;
    }

    @Override
    protected NotesFragVM createViewModel() {
        return new NotesFragVM(requireActivity().getApplication(),
                MyDatabase.getInstance(getContext()),
                MyDatabase.getCacheInstance(getContext()),
                SyncHelper.getInstance(requireContext()),
                PrefsHelper.getInstance(getContext()));
    }

    @Override
    protected Bundle getViewModelArgs() {
        // requireArguments throws if no arguments were set, so instances must come from
        // newInstance or newSearchInstance.
        return requireArguments();
    }

    @Override
    protected MyAdapter createAdapter() {
        return new MyAdapter(getViewModel(), getViewLifecycleOwner());
    }

    @Override
    protected void onBindingCreated(FragmentListNotesBinding binding) {
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Each view model event maps to one handler below; observing with the view lifecycle owner
        // stops delivery once the view is destroyed.
        getViewModel().getResultList().observe(getViewLifecycleOwner(), this::onNotesLoaded);
        getViewModel().getClickEvent().observe(getViewLifecycleOwner(), this::onEditNote);
        getViewModel().getIntentEvent().observe(getViewLifecycleOwner(), this::launchIntent);
        getViewModel().getUpdatedEvent().observe(getViewLifecycleOwner(), this::onClearCache);
        // The edit-dialog event leads to choosing a favorite category, and the delete-dialog event
        // to confirming removal from favorites.
        getViewModel().getEditDialogEvent().observe(getViewLifecycleOwner(), this::onAddToFavorites);
        getViewModel().getDeleteDialogEvent().observe(getViewLifecycleOwner(), this::onRemoveFromFavorites);
        getViewModel().getDetailEvent().observe(getViewLifecycleOwner(), this::showNoteDialog);
        getViewModel().getPositionEvent().observe(getViewLifecycleOwner(), this::handleNoteAction);
    }

    private void onNotesLoaded(final List<ReadNoteData> list) {
        getAdapter().setItems(list);
    }

    private void onEditNote(final ReadNoteData data) {
        Intent intent = NoteEditActivity.createIntent(getContext(), data.host, data.name, data.url, data.noteId);
        editNoteLauncher.launch(intent);
    }

    private void onClearCache(Void v) {
        ClearCacheWork.enqueue(requireContext());
    }

    private void onAddToFavorites(Void v) {
        chooseFavCat();
    }

    private void onRemoveFromFavorites(Void v) {
        // A single note triggered this, so the confirmation is worded for a count of 1.
        confirmRemoveFromFav(1);
    }

    private void launchIntent(Intent intent) {
        // Intents posted by the view model start only when canStartIntent allows them.
        if (canStartIntent(intent)) {
            startActivitySafely(this, intent);
        }
    }

    private void showNoteDialog(final ReadNoteData note) {
        NotesBSDialog dialog = NotesBSDialog.newInstance(note);
        // BSDialog.TAG is also the tag onViewStateRestored searches for to dismiss a leftover
        // sheet.
        dialog.show(getChildFragmentManager(), BSDialog.TAG);
    }

    /**
     * Action 1 picks the dialog from the note's deleted flag; action 2 builds an intent for the
     * note's web page and posts it through the view model, so it returns via getIntentEvent to
     * launchIntent. Any other value does nothing. getSelectedNote must not return null here.
     */
    private void handleNoteAction(final int action) {
        final ReadNoteData note = getViewModel().getSelectedNote();
        if (action == 1) {
            if (note.isDeleted()) {
                getViewModel().showDeleteDialog(note);
            } else {
                getViewModel().showEditDialog(note);
            }
        } else if (action == 2) {
            Intent intent = WebNovelActivity.createIntent(getContext(), note.host, note.name, note.url, false);
            getBinding().getViewModel().postIntent(intent);
        }
    }

    private void onEditResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // -1 is the fallback when the extra is absent.
            long id = result.getData().getLongExtra("tw.mivetra.easyreader.args.EXTRA_NOTE_ID", -1);

            // A throwaway ReadNoteData holding only the id serves as the lookup key for
            // getItemPosition; a negative position means no row matched, so nothing is redrawn.
            final ReadNoteData tmp = new ReadNoteData();
            tmp.noteId = id;
            int pos = getAdapter().getItemPosition(tmp);
            if (pos >= 0) {
                getAdapter().notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_list_notes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Filter opens the search screen; sort opens the first of the two chained dialogs, preset
        // to the stored sort key.
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            startActivitySafely(this,
                    SearchActivity.createIntent(getContext(), 8, null));
            return true;
        } else if (id == R.id.menu_sort) {
            String[] items = getResources().getStringArray(R.array.frag_notes_options_sorting);
            int sel = PrefsHelper.getInstance(getContext()).getNotesSort();
            ChoiceDialog.Builder builder = new ChoiceDialog.Builder(sortEventName, items);
            builder.setInitOption(sel);
            ChoiceDialog dialog = ChoiceDialog.newInstance(builder.build());
            dialog.showWithTag(getParentFragmentManager());
            return true;
        }
        // Returning false lets other handlers process unrecognised items.
        return false;
    }

    @Override
    protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.fragment_list_notes_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The two favorite actions are mutually exclusive: add is shown when hasNotDeleted is
        // true, otherwise only remove is shown.
        if (getViewModel().hasNotDeleted()) {
            menu.findItem(R.id.menu_add_to_fav).setVisible(true);
            menu.findItem(R.id.menu_remove_from_fav).setVisible(false);
        } else {
            menu.findItem(R.id.menu_add_to_fav).setVisible(false);
            menu.findItem(R.id.menu_remove_from_fav).setVisible(true);
        }
        return true;
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_remove) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(removeNotesEventName);
            // The message includes the current selected count; the bus listener deletes only after
            // a positive answer.
            builder.setMessage(getString(R.string.frag_notes_confirm_msg_remove_selected_notes, getViewModel().getSelectedCount().getValue()));
            ConfirmDialog dialog = ConfirmDialog.newInstance(builder.build());
            dialog.showWithTag(getParentFragmentManager());
            return true;
        } else if (id == R.id.menu_add_to_fav) {
            chooseFavCat();
            return true;
        } else if (id == R.id.menu_remove_from_fav) {
            // Unlike the single-note path, the confirmation uses the whole selection's count.
            confirmRemoveFromFav(getViewModel().getSelectedCount().getValue());
            return true;
        }
        return false;
    }

    @Override
    protected void onFavCatChosen(String cat) {
        getViewModel().moveToCategory(cat);
    }

    @Override
    public void search(String query, boolean clear) {
        // A clear request is ignored, so the last query stays in effect.
        if (clear) return;
        getViewModel().setSearchQuery(query);
    }

    @Override
    public boolean isCurrentPage(int idx) {
        return getViewModel().matchesMyNovelsIndex(idx);
    }

    @Override
    protected void onRemoveConfirmed() {
        getViewModel().confirmDelete();
    }

    /**
     * Leaving the page ends any open action mode so a selection does not carry over.
     */
    @Override
    public void onPageHidden() {
        getViewModel().finishActionMode();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the base class view setup is done first.
        onLoadMoreHook();
        // The bus listener follows the view lifecycle, keyed to ON_RESUME, so dialog results are
        // handled only while a view exists.
        getViewLifecycleOwner().getLifecycle()
                .addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu (filter, sort) appears only in browse mode, not on the search page.
        if (getViewModel().isBrowseMode()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A notes sheet left from before a state restore is dismissed rather than shown again.
        BSDialog dialog = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onReturnFromPause() {
        super.onReturnFromPause();
        // Settings may have changed while paused, so the view model rereads its setting flag.
        getViewModel().refreshSettingFlag();
    }

    /**
     * Hands the shared view model to every item binding so row interactions go straight to it.
     */
    static class MyAdapter extends BaseRecyclerAdapter<ReadNoteData, MyViewHolder> {

        private final NotesFragVM viewModel;

        MyAdapter(NotesFragVM viewModel, LifecycleOwner lifecycleOwner) {
            super(lifecycleOwner);
            this.viewModel = viewModel;
        }

        @Override
        protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewtype) {
            ItemNoteBinding binding = ItemNoteBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false);
            binding.setViewModel(viewModel);
            return new MyViewHolder(binding);
        }

        @Override
        protected void onBindViewHolder(MyViewHolder holder, ReadNoteData user, int viewType, int pos) {
            holder.getBinding().setNoteData(user);
            // The title is the site name resolved from the note's host, and the date text is the
            // timestamp shown as a relative time.
            holder.getBinding().setTitle(PluginsHelper.getInstance(holder.getContext()).getNovelSiteName(user.host, false));
            holder.getBinding().setText(TimeUtils.formatRelativeTime(holder.getContext(), user.timestamp));
            // The touch delegate is applied again on every bind, because holders are reused for
            // different rows.
            holder.touchDelegate.apply();
        }
    }

    /**
     * Text sizes are set once when a holder is created, so a size preference change reaches only
     * holders created afterwards.
     */
    private static class MyViewHolder extends BaseRecyclerViewHolder<ItemNoteBinding> {

        TouchDelegateRunnable touchDelegate;

        public MyViewHolder(ItemNoteBinding binding) {
            super(binding);

            // A single percentage from preferences scales all five text views, each through its
            // own UiUtils size helper.
            int percent = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
            binding.noteView.setTextSize(UiUtils.getTrailWidth12(percent));
            binding.titleView.setTextSize(UiUtils.getEdgeWidth18(percent));
            binding.subtitleView.setTextSize(UiUtils.getTailWidth12(percent));
            binding.extraView.setTextSize(UiUtils.getHeadWidth12(percent));
            binding.dateView.setTextSize(UiUtils.getEdgeWidth12(percent));

            // The touch area of the menu view is tied to the larger content layout.
            touchDelegate = new TouchDelegateRunnable(binding.menuView, binding.contentLayout);
        }

    }

}

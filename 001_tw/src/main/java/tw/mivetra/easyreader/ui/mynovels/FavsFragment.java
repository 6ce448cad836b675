/*
 * Shows the user's favorite novels and favorite categories in one list, and turns taps, long
 * presses, options-menu items, action-mode items and dialog results into calls on FavsFragVM,
 * background work or other screens. Dialogs are built with an event name from the constants below.
 * Their results come back either as bus events handled by BusEventListener, matched by that name,
 * or as a fragment result for the category picker. Data bundles attached to dialogs carry the ids
 * each handler reads back, and a dialog with no data targets the whole selection. Two flags mirror
 * WorkManager state for update checks and archiving, and they gate starting new work of that kind.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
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
import androidx.lifecycle.Lifecycle;
import androidx.work.WorkInfo;

import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragFavsBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.deeplink.DeepLinkActivity;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.dialog.FavCatsDialog;
import tw.mivetra.easyreader.ui.share.event.IAdDismissEvent;
import tw.mivetra.easyreader.ui.share.fragment.ActionModeFragment;
import tw.mivetra.easyreader.ui.sites.SearchNovelsActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.work.ArchiveWork;
import tw.mivetra.easyreader.work.CheckNovelUpdateWork;
import tw.mivetra.easyreader.work.ClearCacheWork;

/**
 * The base ActionModeFragment supplies the adapter, ViewModel, binding, refresh layout and
 * selection action mode; this class fills its hooks and implements MyNovels and MySearchable for
 * its host.
 */
public class FavsFragment extends ActionModeFragment<FavsAdapter, FavsFragVM, FragFavsBinding> implements MyNovels, MySearchable {

    /**
     * Each key is prefixed with the class's simple name, which keeps these strings distinct from
     * same-suffix event names used elsewhere.
     */
    private static final String RESULT_KEY_GENERAL = FavsFragment.class.getSimpleName() + "FRAGMENT_RESULT_KEY_GENERAL";
    private static final String EV_ADD_FAVS_TO_FAV_CAT = FavsFragment.class.getSimpleName() + "EV_ADD_FAVS_TO_FAV_CAT";
    private static final String EV_ADD_FAV_CAT = FavsFragment.class.getSimpleName() + "EV_ADD_FAV_CAT";
    private static final String EV_EDIT_FAV_CAT = FavsFragment.class.getSimpleName() + "EV_EDIT_FAV_CAT";
    private static final String EV_REMOVE_FAV_CAT = FavsFragment.class.getSimpleName() + "EV_REMOVE_FAV_CAT";
    private static final String EV_DEEPLINK = FavsFragment.class.getSimpleName() + "EV_DEEPLINK";
    private static final String EV_SORTING = FavsFragment.class.getSimpleName() + "EV_SORTING";
    private static final String EV_ORDERING = FavsFragment.class.getSimpleName() + "EV_ORDERING";
    private static final String EV_REMOVE_FAVS = FavsFragment.class.getSimpleName() + "EV_REMOVE_FAVS";
    private static final String EV_CLEAR_LAST_CHAPTER = FavsFragment.class.getSimpleName() + "EV_CLEAR_LAST_CHAPTER";
    private static final String EV_CLEAR_CACHE = FavsFragment.class.getSimpleName() + "EV_CLEAR_CACHE";
    private static final String EV_CLEAR_READ_LOGS = FavsFragment.class.getSimpleName() + "EV_CLEAR_READ_LOGS";
    private static final String EV_SEARCH_OTHER_SITES = FavsFragment.class.getSimpleName() + "EV_SEARCH_OTHER_SITES";

    /**
     * Host activity seen as OnIAdListener. It is set in onAttach only when the host implements
     * that interface and is cleared in onDetach; while it is null, interceptWithAd returns false.
     */
    private OnIAdListener p;

    /**
     * Written only by the two work observers below and read by the paths that start update or
     * archive work.
     */
    private boolean checkingUpdate = false;
    private boolean archiving = false;

    /**
     * Registered in a field initializer so registration happens before the fragment reaches
     * CREATED, as the Activity Result API requires; results go to onNoteEditResult.
     */
    private final ActivityResultLauncher<Intent> noteEditLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onNoteEditResult);

    /**
     * Stores the index under EXTRA_MY_NOVELS_IDX; getViewModelArgs later hands these arguments to
     * the ViewModel.
     */
    public static FavsFragment newInstanceForIndex(int index) {
        FavsFragment fragment = new FavsFragment();
        Bundle args = new Bundle();
        args.putInt("tw.mivetra.easyreader.args.EXTRA_MY_NOVELS_IDX", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the caller's entries into a fresh bundle, so later puts on the caller's bundle do not
     * change this fragment's arguments.
     */
    public static FavsFragment newInstanceWithArgs(Bundle arguments) {
        FavsFragment fragment = new FavsFragment();
        Bundle args = new Bundle();
        args.putAll(arguments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only hosts implementing OnIAdListener can take over novel launches; any other host
        // leaves p null.
        if (context instanceof OnIAdListener) {
            p = (OnIAdListener) context;
        }
    }

    @Override
    protected FavsFragVM createViewModel() {
        // The ViewModel gets the application, the main and cache database instances, the sync
        // helper and the preferences helper.
        return new FavsFragVM(requireActivity().getApplication(),
                MyDatabase.getInstance(requireContext()), MyDatabase.getCacheInstance(requireContext()),
                SyncHelper.getInstance(requireContext()),
                PrefsHelper.getInstance(requireContext()));
    }

    @Override
    protected void onBindingCreated(FragFavsBinding binding) {
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());

        // Outside MainActivity the guideline is moved to the very bottom edge of the layout.
        if (!(getActivity() instanceof MainActivity)) {
            binding.guideline.setGuidelineEnd(0);
        }

        // Pull-to-refresh starts update-check work rather than reloading the list.
        getRefreshLayout().setOnRefreshListener(this::refreshNovels);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_favs;
    }

    @Override
    protected FavsAdapter createAdapter() {
        return new FavsAdapter(getViewModel(), getViewLifecycleOwner());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Search-mode instances get no options menu, so the two menu callbacks below only run in
        // the normal list.
        setHasOptionsMenu(!getViewModel().isSearchMode());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.main_favs, menu);
        final PrefsHelper ph = PrefsHelper.getInstance(getContext());
        // Expand-all and collapse-all show only when the isFavCatOpenDefault preference is on and
        // the list is not limited to one category; a filtered list also hides the new-category
        // item.
        boolean showExpand = ph.isFavCatOpenDefault();
        if (getViewModel().isCatFiltered()) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_new, false);
            showExpand = false;
        }
        UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, showExpand);
        UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, showExpand);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The typed category name comes back as EV_ADD_FAV_CAT in BusEventListener.
        if (itemId == R.id.menu_new) {
            EditDialog.Builder b = new EditDialog.Builder(EV_ADD_FAV_CAT);
            b.setHint(getString(R.string.frag_favs_editor_hint_fav_category));
            EditDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
            return true;
        }
        // Sorting is a two-step choice: this dialog picks the sort field, then the EV_SORTING
        // handler opens the ordering dialog.
        if (itemId == R.id.menu_sort) {
            int sort = PrefsHelper.getInstance(getContext()).getFavSort();
            ChoiceDialog.Builder b = new ChoiceDialog.Builder(EV_SORTING, getResources().getStringArray(R.array.frag_favs_options_sorting));
            b.setInitOption(sort);
            ChoiceDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
            return true;
        }
        // Opens SearchActivity at page 2 in search mode; a category-filtered list also passes its
        // category id.
        if (itemId == R.id.menu_filter) {
            Bundle args = new Bundle();
            args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", true);
            if (getViewModel().isCatFiltered()) {
                args.putString("tw.mivetra.easyreader.args.EXTRA_FAV_CAT_ID", getViewModel().getCatId());
            }
            startActivity(SearchActivity.newIntent(getContext(), 2, args));
            return true;
        }
        // The typed URL returns as EV_DEEPLINK and is checked there.
        if (itemId == R.id.menu_deeplink) {
            EditDialog.Builder b = new EditDialog.Builder(EV_DEEPLINK);
            b.setHint(getString(R.string.frag_favs_editor_hint_url));
            EditDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
            return true;
        }
        if (itemId == R.id.menu_expand_all) {
            getViewModel().expandAll();
            return true;
        }
        if (itemId == R.id.menu_collapse_all) {
            getViewModel().collapseAll();
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        p = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onLoadMoreHook();

        // Bus results from the dialogs go to BusEventListener. The observer is built with
        // ON_RESUME and added to the view lifecycle, so a new one is added for each new view.
        BusEventObserver<Object> subscriber = new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener());
        getViewLifecycleOwner().getLifecycle().addObserver(subscriber);

        // FavCatsDialog, shown with result key RESULT_KEY_GENERAL at the action-mode "add to category" item,
        // reports back through this listener. The event name travels inside the result bundle.
        getChildFragmentManager().setFragmentResultListener(RESULT_KEY_GENERAL, getViewLifecycleOwner(), (requestKeys, result) -> {
            this.onFavCatResult(requestKeys, result);
        });
    }

    /**
     * Receives dialog and service results from the event bus. Each handler picks its branch by the
     * event name the dialog was built with, so results carrying other names fall through
     * untouched.
     */
    private class BusEventListener {

        @Subscribe
        public void onEvent(EditDialog.Result result) {
            // Rename: the original name and the category id travel in the data bundle set by
            // handleFavOption. If the text equals the original name, no rename is issued.
            if (EV_EDIT_FAV_CAT.equals(result.getEvent())) {
                String s = result.getText();
                Bundle b = (Bundle) result.getUserObj();
                String orig = b.getString("tw.mivetra.easyreader.args.BUNDLE_NAME");
                String catId = b.getString("BUNDLE_ID");

                if (!s.equals(orig)) {
                    getViewModel().renameCategory(catId, s);
                }

            } else if (EV_ADD_FAV_CAT.equals(result.getEvent())) {
                // Whitespace-only input is ignored, but the untrimmed text is what goes to
                // addCategoryAsync.
                if (result.getText().trim().length() > 0) {
                    getViewModel().addCategoryAsync(result.getText());
                }
            } else if (EV_DEEPLINK.equals(result.getEvent())) {
                String url = result.getText().trim();
                if (url.length() > 0) {
                    // A text that Patterns.WEB_URL does not fully match stops here with the
                    // parse-failure toast.
                    final Matcher webMatcher = Patterns.WEB_URL.matcher(url);
                    if (!webMatcher.matches()) {
                        UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_fail_to_parse_url_data);
                        return;
                    }

                    String s = url.toLowerCase(Locale.US);
                    if (s.startsWith("http://") || s.startsWith("https://")) {
                        startActivity(DeepLinkActivity.newIntent(getContext(), url));
                    } else {
                        UiUtils.showToastText(getContext(), getString(R.string.frag_favs_toast_msg_invalid_url));
                    }
                }
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // A null data bundle means the request came from action mode and removes every
            // selected category. A bundle from handleFavOption holds one category id as a String
            // under BUNDLE_ID.
            if (EV_REMOVE_FAV_CAT.equals(result.getEvent())) {
                if (result.isPositive()) {
                    Bundle b = (Bundle) result.getUserObj();
                    if (b == null) {
                        getViewModel().removeSelectedCats();
                    } else {
                        String catId = b.getString("BUNDLE_ID");
                        getViewModel().removeCategoryAsync(catId);
                    }
                }
            } else if (EV_REMOVE_FAVS.equals(result.getEvent())) {
                // Same split for novels, but here BUNDLE_ID is an int written by showUnfavConfirm,
                // so each getInt or getString read must stay matched to its writer.
                if (result.isPositive()) {
                    Bundle b = (Bundle) result.getUserObj();
                    if (b == null) {
                        getViewModel().removeSelectedFavs();
                    } else {
                        int id = b.getInt("BUNDLE_ID");
                        getViewModel().unfavoriteAt(id);
                    }
                }
            } else if (EV_CLEAR_LAST_CHAPTER.equals(result.getEvent())) {
                // This and the selection-wide actions below run only on a positive answer; any
                // other answer changes nothing.
                if (result.isPositive()) {
                    getViewModel().clearSelectedLastChapters();
                }
            } else if (EV_CLEAR_CACHE.equals(result.getEvent())) {
                if (result.isPositive()) {
                    getViewModel().deleteSelectedDownloads();
                }
            } else if (EV_CLEAR_READ_LOGS.equals(result.getEvent())) {
                if (result.isPositive()) {
                    getViewModel().removeSelectedReadLogs();
                }
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (EV_SORTING.equals(result.getEvent())) {
                // The chosen sort field travels in the ordering dialog's data bundle under
                // BUNDLE_SORT, and that dialog opens on the stored order.
                int sort = result.getChoice();

                ChoiceDialog.Builder b = new ChoiceDialog.Builder(EV_ORDERING, getResources().getStringArray(R.array.label_options_sorting_order));
                b.setInitOption(PrefsHelper.getInstance(getContext()).getFavSortOrder());
                Bundle arg = new Bundle();
                arg.putInt("tw.mivetra.easyreader.args.BUNDLE_SORT", sort);
                b.setData(arg);
                ChoiceDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());

            } else if (EV_ORDERING.equals(result.getEvent())) {
                int order = result.getChoice();
                Bundle b = (Bundle) result.getUserObj();
                int sort = b.getInt("tw.mivetra.easyreader.args.BUNDLE_SORT");

                // Preferences are written and the list reloaded only when field or order differs
                // from the stored pair. With stored (1, 0), picking (1, 0) does nothing, while
                // picking (1, 1) saves both values and calls refreshAll.
                if (sort != PrefsHelper.getInstance(getContext()).getFavSort() ||
                        order != PrefsHelper.getInstance(getContext()).getFavSortOrder()) {
                    PrefsHelper.getInstance(getContext()).setFavSort(sort, order);
                    getViewModel().refreshAll();
                }
            } else if (EV_SEARCH_OTHER_SITES.equals(result.getEvent())) {
                // Host and name come from the data bundle set at sheet position 6. Choice index 1
                // passes true as the last intent argument, and any other index passes false.
                Bundle b = (Bundle) result.getUserObj();
                String host = b.getString("tw.mivetra.easyreader.args.BUNDLE_HOST");
                String keywordPrefix = b.getString("tw.mivetra.easyreader.args.BUNDLE_NAME");
                startActivity(SearchNovelsActivity.newIntent(getContext(), host, keywordPrefix, result.getChoice() == 1));
            }
        }

        @Subscribe
        public void onEvent(IAdDismissEvent event) {
            // Starts the Intent carried as the event's user object.
            startActivity((Intent) event.getUserObj());
        }

        @Subscribe
        public void onEvent(GetNovelCoverService.Result result) {
            // A throwaway Favorite with only its url set serves as the lookup key for
            // findPosition. A negative position means the novel is not in the current list, so
            // nothing is redrawn.
            Favorite fake = new Favorite();
            fake.url = result.getUrl();
            int pos = getAdapter().findPosition(fake);
            if (pos >= 0) {
                getAdapter().notifyItemChanged(pos);
            }
        }
    }

    /**
     * Handles the category picker's fragment result. The request key is not read; only the event
     * name inside the bundle selects the action.
     */
    private void onFavCatResult(String requestKey, Bundle result) {
        final String e = result.getString("tw.mivetra.easyreader.args.BUNDLE_EVENT");
        if (EV_ADD_FAVS_TO_FAV_CAT.equals(e)) {
            String catId = result.getString("tw.mivetra.easyreader.args.BUNDLE_FAV_CAT_ID");
            // the no-category id means moving out of any category
            catId = "19790320".equals(catId) ? null : catId;
            // The resolved id, possibly null, is applied to the current selection by
            // removeSelectedFromCategory.
            getViewModel().removeSelectedFromCategory(catId);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A bottom sheet restored by the fragment manager after recreation is dismissed, so option
        // sheets exist only when opened by a long press on the current view.
        BSDialog b = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        if (b != null) {
            b.dismiss();
        }
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        // Notes mode works on selected novels; otherwise the selection holds categories and only
        // removal is handled.
        if (getViewModel().isNotesMode()) {
            if (itemId == R.id.menu_add_to_fav_cat) {
                // The arguments are the current category id, the event name EV_ADD_FAVS_TO_FAV_CAT and the result key
                // RESULT_KEY_GENERAL. onFavCatResult relies on both strings matching.
                FavCatsDialog.newInstance(getViewModel().getCatId(), EV_ADD_FAVS_TO_FAV_CAT, RESULT_KEY_GENERAL, true).showWithTag(getChildFragmentManager());
                return true;
            }
            if (itemId == R.id.menu_unfaved) {
                // Passing no novel makes the confirm dialog carry no data, which routes a positive
                // answer to removeSelectedFavs.
                int size = getViewModel().getSelectedCount().getValue();
                showUnfavConfirm(size, null);
                return true;
            }
            if (itemId == R.id.menu_clear_last_chapter) {
                ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_CLEAR_LAST_CHAPTER);
                String s = getString(R.string.frag_favs_confirm_msg_remove_selected_items_last_chapter, getViewModel().getSelectedCount().getValue());
                b.setMessage(s);
                ConfirmDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
                return true;
            }
            if (itemId == R.id.menu_check_update) {
                // This only marks the selection; CheckNovelUpdateWork.startForMarked runs later
                // through startUpdateCheck when the ViewModel's update-checked event fires.
                getViewModel().markSelectedForUpdate();
                return true;
            }
            if (itemId == R.id.menu_archive) {
                final int count = getViewModel().getSelectedCount().getValue();
                // At most 10 novels per archive request: with 11 selected, the toast names the
                // limit 10 and nothing starts.
                if (count > 10) {
                    String msg = getString(R.string.frag_favs_toast_msg_too_many_archive_works, 10);
                    UiUtils.showToastText(getContext(), msg);
                    return true;
                }

                // archiving is true while any archive work is reported. A new archive request is refused
                // until that list is empty.
                if (archiving) {
                    String msg = getString(R.string.frag_favs_toast_msg_archiving_now_wait_later);
                    UiUtils.showToastText(getContext(), msg);
                    return true;
                }

                getViewModel().archiveSelectedToZip();
                return true;
            }
            if (itemId == R.id.menu_remove_cached) {
                ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_CLEAR_CACHE);
                String s = getString(R.string.frag_favs_confirm_msg_remove_selected_items_cached, getViewModel().getSelectedCount().getValue());
                b.setMessage(s);
                ConfirmDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
                return true;
            }
            if (itemId == R.id.menu_clear_readlog) {
                ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_CLEAR_READ_LOGS);
                String s = getString(R.string.frag_favs_confirm_msg_remove_selected_items_read_logs, getViewModel().getSelectedCount().getValue());
                b.setMessage(s);
                ConfirmDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
                return true;
            }
            if (itemId == R.id.menu_subscribe || itemId == R.id.menu_unsubscribe) {
                getViewModel().setSelectedSubscribed(itemId == R.id.menu_subscribe);
                return true;
            }
            if (itemId == R.id.menu_read_done || itemId == R.id.menu_reading_yet) {
                getViewModel().setSelectedCompleted(itemId == R.id.menu_read_done);
                return true;
            }
        } else {
            if (itemId == R.id.actionbar_menu_remove) {
                int size = getViewModel().getSelectedCount().getValue();
                // The category confirm dialog carries no data, so a positive answer removes every
                // selected category.
                String s = getString(R.string.frag_favs_confirm_msg_remove_selected_fav_cats, size);
                ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_FAV_CAT);
                b.setMessage(s);
                ConfirmDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
            }
        }
        return false;
    }

    @Override
    protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
        // The action-mode menu depends on the mode: novel actions in notes mode, category actions
        // otherwise.
        if (getViewModel().isNotesMode()) {
            mode.getMenuInflater().inflate(R.menu.actionbar_favs, menu);
        } else {
            mode.getMenuInflater().inflate(R.menu.actionbar_fav_cats, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (getViewModel().isNotesMode()) {
            // Clear-last-chapter shows only when hasLastChapters() is true. Each pair below is
            // toggled so exactly one of the two shows: unsubscribe when hasSubscribed() is true,
            // else subscribe; reading-yet when hasCompleted() is true, else read-done.
            UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, getViewModel().hasLastChapters());

            boolean s = getViewModel().hasSubscribed();
            UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, s);
            UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, !s);

            s = getViewModel().hasCompleted();
            UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, s);
            UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, !s);
        }
        return true;
    }

    protected void onActionModeDestroyed() {
        // Clearing the selection here makes the next action mode start with nothing selected.
        getViewModel().clearSelection();
    }

    private void onUpdateWorkChanged(List<WorkInfo> workInfo) {
        // checkingUpdate is true while the observed update work list is non-empty. A null or empty list counts
        // as idle. Every path that starts an update check is gated on it.
        checkingUpdate = workInfo != null && !workInfo.isEmpty();
    }

    private void onArchiveWorkChanged(List<WorkInfo> workInfo) {
        // Same rule as onUpdateWorkChanged, applied to archive work.
        archiving = workInfo != null && !workInfo.isEmpty();
    }

    private void openNovel(FavNote fav) {
        // Null click events are ignored. The last flag is false here, while sheet position 4 opens
        // the same novel with true.
        if (fav != null) {
            Intent intent = WebNovelActivity.newIntent(getContext(), fav.host, fav.name, fav.url, false);
            if (!interceptWithAd(intent)) {
                startActivity(intent);
            }
        }
    }

    private void openFavCat(FavCat fav) {
        if (fav != null) {
            // The category screen receives the current query and search mode, so it keeps
            // filtering the same way.
            startActivity(FavsActivity.newIntent(getContext(), fav.name, fav.catId, getViewModel().currentQuery(), getViewModel().isSearchMode()));
        }
    }

    private void submitFavs(List<FavObj> favs) {
        // Replaces the adapter's item list with the merged list of novels and categories.
        getAdapter().setItems(favs);
    }

    /**
     * Runs the bottom-sheet option at position for the ViewModel's selected item. Positions 1 to 3
     * serve both novels and categories and branch on isCat; positions 4 to 9 cast to FavNote, so
     * they belong to the novel sheet only.
     */
    private void handleFavOption(int position) {
        FavObj f = getViewModel().getSelectedItem();
        final int menuRemove = 2;
        final int menuCheckUpdate = 3;
        if (position == 1) {
            if (f.isCat()) {
                FavCat cat = (FavCat) f;
                Bundle args = new Bundle();
                // The EV_EDIT_FAV_CAT handler reads these two keys back; the name lets it skip an
                // unchanged rename.
                args.putString("tw.mivetra.easyreader.args.BUNDLE_NAME", cat.name);
                args.putString("BUNDLE_ID", cat.catId);
                EditDialog.Builder b = new EditDialog.Builder(EV_EDIT_FAV_CAT);
                b.setTitle(cat.name).setHint(getString(R.string.frag_favs_editor_hint_fav_category)).setData(args);
                EditDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
            } else {
                FavNote fav = (FavNote) f;
                // Note editing returns through noteEditLauncher, which redraws that novel's row on
                // RESULT_OK.
                Intent intent = NoteEditActivity.newIntent(getContext(), fav.host, fav.name, fav.url, false);
                noteEditLauncher.launch(intent);
            }
        } else if (position == menuRemove) {
            if (f.isCat()) {
                FavCat cat = (FavCat) f;
                Bundle args = new Bundle();
                // A String category id in the data bundle makes the handler remove only this
                // category, so the message count is fixed at 1.
                args.putString("BUNDLE_ID", cat.catId);
                String msg = getString(R.string.frag_favs_confirm_msg_remove_selected_fav_cats, 1);
                ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_FAV_CAT);
                b.setMessage(msg).setData(args);
                ConfirmDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
            } else {
                FavNote fav = (FavNote) f;
                // Passing the novel puts its int id in the dialog data, so the answer goes to
                // unfavoriteAt instead of removing the whole selection.
                showUnfavConfirm(1, fav);
            }
        } else if (position == menuCheckUpdate) {
            if (f.isCat()) {
                FavCat fav = (FavCat) f;
                // Category and single-novel checks share the same gate; while a check is reported,
                // a toast shows and nothing is queued.
                if (checkingUpdate) {
                    UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_checking_novel_update_now);
                } else {
                    CheckNovelUpdateWork.startForCategory(getContext(), fav.catId);
                }
            } else {
                FavNote fav = (FavNote) f;
                if (checkingUpdate) {
                    UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_checking_novel_update_now);
                } else {
                    CheckNovelUpdateWork.startForNovel(getContext(), fav.id);
                }
            }
        } else if (position == 4) {
            FavNote fav = (FavNote) f;
            // Same launch as openNovel but with the last flag true, and it is also offered to the
            // host first.
            Intent intent = WebNovelActivity.newIntent(getContext(), fav.host, fav.name, fav.url, true);
            if (!interceptWithAd(intent)) {
                startActivity(intent);
            }

        } else if (position == 5) {
            FavNote fav = (FavNote) f;
            // A single-novel archive skips the 10-item limit but is still refused while archive
            // work is reported.
            if (archiving) {
                String msg = getString(R.string.frag_favs_toast_msg_archiving_now_wait_later);
                UiUtils.showToastText(getContext(), msg);
            } else {
                ArchiveWork.start(requireContext(), new ArchiveWork.ArchiveData(fav.host, fav.name, fav.url));
            }
        } else if (position == 6) {
            FavNote fav = (FavNote) f;
            // Option labels come from frag_favs_options_search_other_sites; the chosen index is
            // read by the EV_SEARCH_OTHER_SITES handler.
            String[] ins = getResources().getStringArray(R.array.frag_favs_options_search_other_sites);
            Bundle args = new Bundle();
            args.putString("tw.mivetra.easyreader.args.BUNDLE_HOST", fav.host);
            args.putString("tw.mivetra.easyreader.args.BUNDLE_NAME", fav.name);
            ChoiceDialog.Builder b = new ChoiceDialog.Builder(EV_SEARCH_OTHER_SITES, ins);
            b.setData(args);
            ChoiceDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
        } else if (position == 7) {
            FavNote fav = (FavNote) f;
            // Share and open-in-browser both map the stored url through getNovelUrl first. A false
            // from openUrl is reported as no browser found.
            String url = PluginsHelper.getInstance(getContext()).getNovelUrl(fav.url);
            AppUtils.shareText(getContext(), fav.name, url);
        } else if (position == 8) {
            FavNote fav = (FavNote) f;
            String url = PluginsHelper.getInstance(getContext()).getNovelUrl(fav.url);
            if (!ToolUtils.openUrl(getContext(), url)) {
                UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_browser_not_found);
            }
        } else if (position == 9) {
            FavNote fav = (FavNote) f;
            // The intro page url is built from host and novel url and opens inside
            // WebContentActivity.
            String url = PluginsHelper.getInstance(getContext()).getIntroUrl(fav.host, fav.url);
            startActivity(WebContentActivity.newIntent(getContext(), fav.host, url));
        }
    }

    private void refreshNovels() {
        // The spinner stops at once; running work is tracked by the work observers, not by the
        // refresh layout.
        getRefreshLayout().setRefreshing(false);
        // A category-filtered list checks only that category; otherwise all novels are checked.
        if (getViewModel().isCatFiltered()) {
            if (checkingUpdate) {
                UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_checking_novel_update_now);
            } else {
                CheckNovelUpdateWork.startForCategory(requireContext(), getViewModel().getCatId());
            }
        } else {
            if (checkingUpdate) {
                UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_checking_novel_update_now);
            } else {
                CheckNovelUpdateWork.startAll(requireContext());
            }
        }
    }

    private void showUnfavConfirm(int size, Favorite fav) {
        final PrefsHelper ph = PrefsHelper.getInstance(getContext());
        String msg;
        // The wording depends on the isFavClearCache preference. size fills in the count: 1 from
        // the sheet, or the selection count from action mode.
        if (ph.isFavClearCache()) {
            msg = getString(R.string.frag_favs_confirm_msg_un_fav_selected_items_include_cache, size);
        } else {
            msg = getString(R.string.frag_favs_confirm_msg_un_fav_selected_items, size);
        }

        ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_FAVS);
        b.setMessage(msg);
        // Only a single novel puts its int id into the data; with a null novel the dialog carries
        // no data and the handler removes the selection.
        if (fav != null) {
            Bundle args = new Bundle();
            args.putInt("BUNDLE_ID", fav.id);
            b.setData(args);
        }
        ConfirmDialog.newInstance(b.build()).showWithTag(getChildFragmentManager());
    }

    private void showFavNoteSheet(FavNote fav) {
        BSDialog d = FavsBSDialog.newNoteInstance(fav);
        d.show(getChildFragmentManager(), BSDialog.TAG);
    }

    private void showFavCatSheet(FavCat fav) {
        // The second argument tells the category sheet whether the category holds any novels.
        BSDialog d = FavsBSDialog.newCatInstance(fav, !fav.favs.isEmpty());
        d.show(getChildFragmentManager(), BSDialog.TAG);
    }

    private void refreshFavByUrl(String url) {
        // Probe Favorite with only the url set, used with findPosition just as in the
        // cover-service handler.
        Favorite f = new Favorite();
        f.url = url;
        int position = getAdapter().findPosition(f);
        if (position >= 0) {
            getAdapter().notifyItemChanged(position);
        }
    }

    private void onNoteEditResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Only RESULT_OK results are used. The edited novel's url comes back under EXTRA_URL
            // and picks the row to redraw.
            String url = result.getData().getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL");
            refreshFavByUrl(url);
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        final FavsFragVM viewModel = getViewModel();
        // Every observer is bound to the view lifecycle, so callbacks stop when the view is
        // destroyed and are registered again with the next view.
        viewModel.getMergedItems().observe(getViewLifecycleOwner(), favs -> {
            submitFavs(favs);
        });
        viewModel.getCatClickEvent().observe(getViewLifecycleOwner(), cat -> {
            openFavCat(cat);
        });
        viewModel.getNoteClickEvent().observe(getViewLifecycleOwner(), note -> {
            openNovel(note);
        });
        viewModel.getNoteLongClickEvent().observe(getViewLifecycleOwner(), note -> {
            showFavNoteSheet(note);
        });
        viewModel.getCatLongClickEvent().observe(getViewLifecycleOwner(), cat -> {
            showFavCatSheet(cat);
        });
        // These Void events carry no data; each one only triggers its action.
        viewModel.getInvalidateEvent().observe(getViewLifecycleOwner(), this::openSearchSites);
        viewModel.getDataChangedEvent().observe(getViewLifecycleOwner(), this::clearCache);
        viewModel.getUpdateCheckedEvent().observe(getViewLifecycleOwner(), this::startUpdateCheck);
        viewModel.getSelectedPositionEvent().observe(getViewLifecycleOwner(), this::handleFavOption);
        // The work state LiveData feeds checkingUpdate and archiving, so the gates stay false until the first emission
        // arrives.
        CheckNovelUpdateWork.getWorkInfos(getContext()).observe(getViewLifecycleOwner(), this::onUpdateWorkChanged);
        ArchiveWork.getWorkInfos(getContext()).observe(getViewLifecycleOwner(), this::onArchiveWorkChanged);
    }

    private void startUpdateCheck(Void unused) {
        // Queues a check for the novels the ViewModel has marked, unless update work is already
        // reported.
        if (checkingUpdate) {
            UiUtils.showToast(getContext(), R.string.frag_favs_toast_msg_checking_novel_update_now);
        } else {
            CheckNovelUpdateWork.startForMarked(requireContext());
        }
    }

    private void clearCache(Void unused) {
        // Runs whenever the ViewModel emits its data-changed event.
        ClearCacheWork.start(requireContext());
    }

    private void openSearchSites(Void unused) {
        // Opens site search with no host and no name, and with the last flag true.
        startActivity(SearchNovelsActivity.newIntent(getContext(), null, null, true));
    }

    @Override
    public void search(String s, boolean submit) {
        // Only text changes update the query; a submit is ignored, because the list already
        // follows the typed text.
        if (!submit) {
            getViewModel().setSearchQuery(s);
        }
    }

    @Override
    public boolean isCurrentPage(int position) {
        return getViewModel().isCurrentPage(position);
    }

    @Override
    public void onPageHidden() {
        getViewModel().onPageHidden();
    }

    @Override
    protected Bundle getViewModelArgs() {
        // The fragment arguments go to the ViewModel: the index from newInstanceForIndex or the
        // copied bundle from newInstanceWithArgs. requireArguments throws if none were set.
        return requireArguments();
    }

    // lets the host show an ad first; true when it takes over starting the intent
    private boolean interceptWithAd(Intent intent) {
        // Without an OnIAdListener host, the caller starts the intent itself.
        if (p == null) {
            return false;
        }
        return p.tryShowAd(intent);
    }
}

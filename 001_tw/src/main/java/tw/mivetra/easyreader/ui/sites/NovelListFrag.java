/*
 * A fragment that lists novels from one site. It reads the site host, list URL and category from
 * its arguments, loads the first page through its view model, and fetches further pages while a
 * next-page URL exists. Menu items are shown or hidden from what PluginsHelper reports for the
 * host. Confirm and choice dialogs are built with per-fragment event keys, and their results come
 * back through a bus listener that matches on those keys. Search may first check the login state
 * through the activity-scoped SiteActVM; the result goes to handleLoginCheck, which can start the
 * login screen or open search.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.CheckLoggedInResult;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragNovelListBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.event.IAdDismissEvent;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class NovelListFrag extends BaseNovelsFrag<NovelListFragVM, FragNovelListBinding> {

    /**
     * Dialog event keys, each prefixed with the class's simple name. A dialog is built with one of
     * these keys, and BusEventListener compares event.getEvent() against it, so results from
     * dialogs opened elsewhere are ignored here.
     */
    private static final String forumSortEventKey;
    private static final String verifyEventKey;
    private static final String logoutEventKey;
    private static final String clearCookiesEventKey;

    static {
        final String fkey = NovelListFrag.class.getSimpleName();
        forumSortEventKey = fkey + "EV_FORUM_SORT";
        verifyEventKey = fkey + "EV_CONFIRM_VERIFY";
        logoutEventKey = fkey + "EV_CONFIRM_LOGOUT";
        clearCookiesEventKey = fkey + "EV_CONFIRM_CLEAR_COOKIE";
    }

    /**
     * Site key passed to nearly every PluginsHelper and PrefsHelper call; set from the arguments
     * in onCreate.
     */
    private String host;
    private String url;
    private String novelName;
    private String categoryName;
    /**
     * May be filled from the list URL's "fid" query parameter in onCreate when the arguments lack
     * it and the site is a forum.
     */
    private String categoryId;
    private boolean isShowingCategory;
    private boolean isTesting;
    private boolean isOnlyClick;

    /**
     * Added in onAttach and removed in onDetach. It refreshes the toolbar title each time the
     * fragment moves to RESUMED.
     */
    private final LifecycleEventObserver lifecycleObserver =  (source, event) -> {
        onLifecycleEvent(source, event);
    };

    /**
     * Registered while the fields are initialised, because registerForActivityResult must be
     * called before the fragment is created. It is launched from handleLoginCheck when the user is
     * not logged in.
     */
    private final ActivityResultLauncher loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onLoginResult(result);
    });

    /**
     * Only RESULT_OK opens search, using the host returned in the result's extras. A cancelled
     * login does nothing.
     */
    private void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            openSearch(result.getData().getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST"));
        }
    }

    /**
     * For example, categoryName "A", novelName "B" and isShowingCategory true give the title "A/B"
     * with the site name as subtitle. With no category, only the site name is used, as the title.
     * When isOnlyClick is set, the name is looked up under the "only_click" key instead of the
     * host.
     */
    private void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
        if (event.getTargetState() == Lifecycle.State.RESUMED) {
            final String site = isOnlyClick ? "only_click" : host;
            final String hostName = PluginsHelper.getInstance(getContext()).getNovelSiteName(site, false);
            if (categoryName == null) {
                setTitle2(hostName);
            } else {
                setTitle2(isShowingCategory ? categoryName+"/"+novelName : categoryName);
                setSubtitle(hostName);
            }
        }
    }

    /**
     * Created anew in each onViewCreated and wrapped in a BusEventObserver tied to ON_RESUME of
     * the view lifecycle, so it follows the view rather than the fragment.
     */
    private class BusEventListener {
        @Subscribe
        public void onEvent(ChoiceDialog.Result event) {
            if (forumSortEventKey.equals(event.getEvent())) {
                if (getViewModel().getSortIdx() != event.getChoice()) {
                    getViewModel().setSortIdx(event.getChoice());
                    getViewModel().reload(url, true);
                }
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result event) {
            if (verifyEventKey.equals(event.getEvent())) {
                if (event.isPositive()) {
                    // open the list page in a web view for verification
                    final String u = PluginsHelper.getInstance(getContext()).getNovelListUrl(host, url, getViewModel().getSortIdx());
                    final Context ctx = NovelListFrag.this.getContext();
                    startActivity(WebContentActivity.newIntent(ctx, host, u));
                }
            } else if (logoutEventKey.equals(event.getEvent())) {
                if (event.isPositive()) {
                    PluginsHelper.getInstance(getContext()).logout(host);
                    CookieHelper.setCookies(PluginsHelper.getInstance(getContext()).getMobileLoginURL(host), null);
                    UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_novel_list_snack_bar_msg_logout_done));
                }
            } else if (clearCookiesEventKey.equals(event.getEvent())) {
                if (event.isPositive()) {
                    PluginsHelper.getInstance(getContext()).clearCookies(host);
                    UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_novel_list_snack_bar_msg_clear_cookie_done));
                }
            }
        }

        @Subscribe
        public void onEvent(IAdDismissEvent event) {
            // The event's user object is cast to Intent and started; any other object type would
            // throw a ClassCastException.
            startActivity((Intent) event.getUserObj());
        }
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.actionbar_menu_add_to_fav) {
            chooseFavCat();
            return true;
        } else if (item.getItemId() == R.id.actionbar_menu_remove_from_fav) {
            confirmRemoveFromFav(getViewModel().getSelectedItems().size());
            return true;
        }
        return false;
    }

    @Override
    protected NovelListFragVM createViewModel() {
        // Passes the host that onCreate read from the arguments, so the view model works on the
        // same site as this fragment.
        return new NovelListFragVM(requireActivity().getApplication(),
                        MyDatabase.getInstance(getContext()),
                        MyDatabase.getCacheInstance(getContext()),
                        SyncHelper.getInstance(getContext()),
                        PrefsHelper.getInstance(getContext()),
                        PluginsHelper.getInstance(getContext()), host);
    }

    @Override
    protected NovelsAdapter createAdapter() {
        return new NovelsAdapter(getViewLifecycleOwner(), getViewModel());
    }

    @Override
    protected void onBindingCreated(FragNovelListBinding binding) {
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Paired with the removal in onDetach, so each attach adds the observer exactly once.
        getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws if the fragment was created without arguments; createInstance
        // always sets them.
        final Bundle b = requireArguments();
        host = b.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
        novelName = b.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        url = b.getString("tw.mivetra.easyreader.args.EXTRA_URL");
        categoryName = b.getString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_NAME");
        categoryId = b.getString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_ID");
        isShowingCategory = b.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SHOWING_CATEGORY");
        isTesting = b.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_TESTING");
        isOnlyClick = b.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_ONLY_CLICK");

        // special case: FORUM site
        if (categoryId == null && PluginsHelper.getInstance(getContext()).isForumSite(host)) {
            categoryId = Uri.parse(url).getQueryParameter("fid");
        }

        // Enables onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The sort item is visible only for forum sites, matching the fid handling in onCreate.
        UiUtils.setMenuItemVisible(menu, R.id.menu_sort, PluginsHelper.getInstance(getContext()).isForumSite(host));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getLifecycle().removeObserver(lifecycleObserver);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            final PluginsHelper helper = PluginsHelper.getInstance(getContext());
            if (!helper.isSearchSupported(host)) {
                UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_novel_list_snack_bar_msg_no_search_function));
            } else {
                if (helper.checkLoggedInBeforeSearch(host)) {
                    getSiteViewModel().checkLogin(host);
                } else {
                    openSearch(host);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menu_sort) {
            final ChoiceDialog.Builder b = new ChoiceDialog.Builder(forumSortEventKey,
                    getResources().getStringArray(R.array.frag_novel_list_options_forum_sorting));
            // Preselects the current sort index. The pick returns through BusEventListener under
            // forumSortEventKey.
            b.setInitOption(getViewModel().getSortIdx());
            ChoiceDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
            return true;
        } else if (item.getItemId() == R.id.menu_login) {
            // open login page
            startActivity(LoginActivity.newIntent(getContext(), host));
            return true;
        } else if (item.getItemId() == R.id.menu_logout) {
            // show confirm dialog
            final ConfirmDialog.Builder b = new ConfirmDialog.Builder(logoutEventKey);
            b.setMessage(getString(R.string.frag_novel_list_confirm_msg_logout));
            ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
            return true;
        } else if (item.getItemId() == R.id.menu_use_backup_site) {
            // Checkable menu items are not toggled by the framework, so the new state is computed
            // and set here. Only the backup-site toggle reloads the list; the next two toggles
            // just store the setting.
            final boolean checked = !item.isChecked();
            item.setChecked(checked);
            PluginsHelper.getInstance(getContext()).useBackupSite(host, checked);
            getViewModel().reload(url, true);
            return true;
        } else if (item.getItemId() == R.id.menu_using_extract_method) {
            final boolean checked = !item.isChecked();
            item.setChecked(checked);
            PrefsHelper.getInstance(getContext()).setUsingHtmlExtract(host, checked);
            return true;
        } else if (item.getItemId() == R.id.menu_using_fakepages) {
            final boolean checked = !item.isChecked();
            item.setChecked(checked);
            PluginsHelper.getInstance(getContext()).contentHasFakePages(host, checked);
            return true;
        } else if (item.getItemId() == R.id.menu_web) {
            // Opens the list page, with the current sort index, outside the app. A false result
            // from openUrl means nothing could handle it, so a snackbar says so.
            final String u = PluginsHelper.getInstance(getContext()).getNovelListUrl(host, url, getViewModel().getSortIdx());
            boolean good = ToolUtils.openUrl(getContext(), u);
            if (!good) {
                UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_novel_list_snack_bar_msg_activity_not_found));
            }
            return true;
        } else if (item.getItemId() == R.id.menu_clear_cookies) {
            // show confirm dialog
            final ConfirmDialog.Builder b = new ConfirmDialog.Builder(clearCookiesEventKey);
            b.setMessage(getString(R.string.frag_novel_list_confirm_msg_clear_cookie_done));
            // Unlike the other dialogs, this one is shown on the child fragment manager. Its
            // result still returns through the bus under clearCookiesEventKey.
            ConfirmDialog.newInstance(b.build()).showDialog(getChildFragmentManager());
            return true;
        } else if (item.getItemId() == R.id.menu_test) {
            getViewModel().testClick();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // If hasFavorites is true, only "remove" is shown; otherwise only "add" is shown, so
        // exactly one of the two is visible.
        final boolean allInFav = getViewModel().hasFavorites();
        UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_add_to_fav, !allInFav);
        UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_remove_from_fav, allInFav);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        final Context ctx = getContext();

        // The test item needs both the fragment argument and the global test-mode preference.
        final boolean test = isTesting && PrefsHelper.getInstance(getContext()).isTestModeEnabled();
        UiUtils.setMenuItemVisible(menu, R.id.menu_test, test);

        // show login / logout menu
        final PluginsHelper helper = PluginsHelper.getInstance(ctx);
        // For sites with login, exactly one of login or logout is visible, chosen by the current
        // logged-in state. For other sites both are left as they are.
        if (helper.hasLogin(host)) {
            final boolean loggedIn = helper.isLoggedIn(host);
            UiUtils.setMenuItemVisible(menu, R.id.menu_login, !loggedIn);
            UiUtils.setMenuItemVisible(menu, R.id.menu_logout, loggedIn);
        }
        // for backup support site : show menu
        if (helper.hasBackupSite(host)) {
            // Each optional feature is made visible and its check mark is re-synced from the
            // stored setting every time the menu is prepared.
            final MenuItem item = menu.findItem(R.id.menu_use_backup_site);
            item.setVisible(true);
            item.setChecked(helper.useBackupSite(host));
        }
        // site supports extract html method
        if (helper.hasExtractHtmlMethod(host)) {
            final MenuItem item = menu.findItem(R.id.menu_using_extract_method);
            item.setVisible(true);
            item.setChecked(helper.usingHtmlExtract(host));
        }
        if(helper.contentSupportFakePages(host)) {
            final MenuItem item = menu.findItem(R.id.menu_using_fakepages);
            item.setVisible(true);
            item.setChecked(helper.contentHasFakePages(host));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered on the view lifecycle, so a recreated view gets a fresh listener and the old
        // one goes with the old view.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        getRefreshLayout().setOnRefreshListener(() -> {
            reloadNovels();
        });
        addLoadMoreListener();
        // Passes true on a fresh creation and false when the view is rebuilt from saved state.
        // User-triggered reloads elsewhere always pass true.
        getViewModel().reload(url, savedInstanceState == null);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Looks up the bottom sheet by the same tag used in showNovelBottomSheet and dismisses any
        // that was restored after recreation.
        final BSDialog d = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        if (d != null) {
            d.dismiss();
        }
    }

    @Override
    protected boolean hasMoreDataToLoad() {
        // Paging stops once the view model has no next-page URL.
        return getViewModel().getNextPageUrl() != null;
    }

    private void reloadNovels() {
        // Hides the pull-to-refresh spinner right away; loading progress is shown in the adapter
        // footer through applyLoadingState instead.
        getRefreshLayout().setRefreshing(false);
        getViewModel().reload(url, true);
    }

    @Override
    protected void readyToLoadMoreData() {
        getViewModel().loadMore();
    }

    @Override
    protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_novel_list, menu);
        return true;
    }

    @Override
    protected void onFavCatChosen(String result) {
        getViewModel().addToFavorites(result);
    }

    @Override
    protected void onRemoveConfirmed() {
        getViewModel().removeFromFavorites();
    }

    @Override
    protected void openNovel(Novel novel) {
        // An author-only entry opens a nested list for that author: the novel's URL becomes the
        // new list URL, while site, category and flags are carried over. The new fragment replaces
        // the container and is added to the back stack, so Back returns to this list.
        if (novel.authoronly) {
            // at Novel list view , open a new novel list fragment to view user specific novels directly
            final NovelListFrag f = NovelListFrag.newInstance(host, novel.name, novel.url, categoryName, categoryId, isTesting, isOnlyClick);
            getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_to_left, R.anim.fade_out, R.anim.fade_in, R.anim.slide_left_to_right)
                    .replace(R.id.fragment_container, f).addToBackStack(null).commit();
            return;
        }
        super.openNovel(novel);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_novel_list;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // All observers use the view lifecycle owner, so they are dropped with the view and added
        // again by the next observeViewModel.
        getViewModel().getCombined().observe(getViewLifecycleOwner(), novels -> showNovels(novels));
        getViewModel().getMessage().observe(getViewLifecycleOwner(), message -> applyMessage(message));
        getViewModel().getLoading().observe(getViewLifecycleOwner(), isLoading -> applyLoadingState(isLoading));

        getViewModel().getVerifyEvent().observe(getViewLifecycleOwner(), e -> showVerifyDialog(e));
        getViewModel().getRequestEvent().observe(getViewLifecycleOwner(), e -> onReloadRequested(e));
        getSiteViewModel().getLoginResult().observe(getViewLifecycleOwner(), r -> handleLoginCheck(r));
        getViewModel().getSelectEvent().observe(getViewLifecycleOwner(), n -> showNovelBottomSheet(n));
        getViewModel().getNovelActionEvent().observe(getViewLifecycleOwner(), i -> handleNovelAction(i));
    }

    private void applyMessage(String message) {
        // The footer message and the loading spinner do not overwrite each other. A message is
        // shown only when not loading, and the loading state is applied only when there is no
        // message.
        if (getAdapter() != null && !getViewModel().isLoading()) {
            getAdapter().setFooterState(false, message, true);
        }
    }

    private void applyLoadingState(Boolean isLoading) {
        if (getAdapter() != null && !getViewModel().hasMessage()) {
            getAdapter().setFooterState(isLoading, null, false);
        }
    }

    private void openSearch(String host) {
        startActivity(SearchNovelsActivity.newIntent(getContext(), host, categoryId, categoryName));
    }

    private void showNovels(List novels) {
        getAdapter().setItems(novels);
    }

    private void showVerifyDialog(Void ev) {
        final ConfirmDialog.Builder b = new ConfirmDialog.Builder(verifyEventKey);
        b.setMessage(getString(R.string.frag_novel_list_confirm_msg_need_verify));
        ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
    }

    private void onReloadRequested(Void ev) {
        // A reload request from the view model retries the last load rather than starting from the
        // first page.
        getViewModel().retry();
    }

    private SiteActVM getSiteViewModel() {
        // Scoped to the activity, so the login check result is shared with the hosting activity
        // and survives this fragment's view.
        return new ViewModelProvider(requireActivity()).get(SiteActVM.class);
    }

    private void handleLoginCheck(CheckLoggedInResult valid) {
        // A null result is ignored. On error, the result's own message is shown, or a default one
        // if it is null. If not logged in, the login screen opens for a result that returns to
        // onLoginResult; if logged in, search opens.
        if (valid != null) {
            if (valid.err) {
                UiUtils.showSimpleSnackbar(getView(), valid.errmsg == null ?
                        getString(R.string.frag_novel_list_snack_bar_msg_fail_to_check_loggedIn):valid.errmsg);
            } else {
                if (!valid.loggedIn) {
                    loginLauncher.launch(LoginActivity.newIntent(getContext(), host));
                } else {
                    openSearch(host);
                }
            }
        }
    }

    private void showNovelBottomSheet(Novel novel) {
        // Shown under BSDialog.TAG, the tag onViewStateRestored uses to dismiss a restored sheet.
        NovelListBSDialog.newInstance(novel, host).show(getChildFragmentManager(), BSDialog.TAG);
    }

    private void handleNovelAction(Integer action) {
        // Acts on the novel currently selected in the view model. Codes 3 to 6 open the novel in
        // the web, open the note editor, share it, or open its URL built by the plugin. Any other
        // code does nothing.
        final Novel n = getViewModel().getSelectedNovel();
        if (action == 3) {
            openNovelInWeb(n);
        } else if (action == 4) {
            openNoteEditor(n);
        } else if (action == 5) {
            shareNovel(n);
        } else if (action == 6) {
            final String link = PluginsHelper.getInstance(getContext()).getNovelUrl(n.url);
            openLinkOrWarn(link);
        }
    }

    private static NovelListFrag createInstance(String host, String novelName, String url, String categoryName, String categoryId, boolean categoryShowing, boolean isTesting, boolean isOnlyClick) {
        // The keys must match the ones read back in onCreate. A mismatch would leave the field
        // null or false without any error.
        final Bundle b = new Bundle();
        b.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
        b.putString("tw.mivetra.easyreader.args.EXTRA_NAME", novelName);
        b.putString("tw.mivetra.easyreader.args.EXTRA_URL", url);
        b.putString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_NAME", categoryName);
        b.putString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_ID", categoryId);
        b.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SHOWING_CATEGORY", categoryShowing);
        b.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_TESTING", isTesting);
        b.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_ONLY_CLICK", isOnlyClick);
        final NovelListFrag f = new NovelListFrag();
        f.setArguments(b);
        return f;
    }

    public static NovelListFrag newInstance(String host, String novelName, String url, String categoryName, String categoryId, boolean isTesting, boolean isOnlyClick) {
        // The public factory always passes false for the category-showing flag, so the combined
        // "category/name" title comes only from arguments built some other way.
        return createInstance(host, novelName, url, categoryName, categoryId, false, isTesting, isOnlyClick);
    }

}

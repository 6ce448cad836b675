/*
 * Runs the main screen, switching the content fragment among four tabs and routing the more
 * sheet's items. Two models share the tab state: MainActVM's selected-item LiveData decides which
 * fragment showTab puts in fragment_container, and MainViewModel's observable field, changed from
 * the layout, is copied back into it. Each side skips equal ids, so the two updates do not loop.
 * onCreate also schedules the update check and, when enabled, the auto backup, and registers a bus
 * listener that turns a chosen subscription plan into a purchase flow. The static binding adapters
 * serve the layout's toolButton, badgeCount and visible attributes.
 */
package tw.mivetra.easyreader.ui.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.BindingAdapter;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ActivityMainBinding;
import tw.mivetra.easyreader.service.AutoBackupService;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.IAdActivity;
import tw.mivetra.easyreader.ui.NewsActivity;
import tw.mivetra.easyreader.ui.dialog.ChangeLogDialog;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.ui.dialog.SubsDialog;
import tw.mivetra.easyreader.ui.mynovels.MyNovelsFrag;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.ui.settings.app.AppPrefFragment;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.ui.sites.FavSitesFrag;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.OnScrolledListener;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * The main screen: a toolbar, one fragment for the selected tab (recent, my novels, download
 * manager, my sites) and the "more" sheet. MainActVM holds the selected tab across restarts and
 * carries the sheet's menu events; MainViewModel is the layout's view model.
 */
public class MainActivity extends IAdActivity<MainActVM, ActivityMainBinding> implements OnScrolledListener {

    public static final String LIVE_DATA_KEY = "tw.mivetra.easyreader.main.SELECTED_ITEM";

    /**
     * Opened in a browser by menu item 6, and shown as a toast when no app can open it.
     */
    private static final String FAQ_URL = "http://help.example/p/faq.html";

    /**
     * Made directly in onCreate rather than through obtainViewModel, so it is rebuilt from the
     * saved instance bundle on each creation.
     */
    private MainViewModel mainViewModel;

    @Override
    protected BaseViewModel createViewModel() {
        return new MainActVM(getApplication(), MyDatabase.getInstance(this), PrefsHelper.getInstance(this),
                SyncHelper.getInstance(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    private MainActVM getViewModel() {
        return obtainViewModel();
    }

    private ActivityMainBinding binding() {
        return (ActivityMainBinding) getBinding();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle is null on a first start; onSaveInstanceState fills it through
        // onRestoreState.
        mainViewModel = new MainViewModel(this, savedInstanceState);
        mainViewModel.onLoad();
        // the start arms the favourites' update-check alarm and the daily auto backup
        CheckNovelUpdateService.scheduleIfNotRunning(this);
        // The backup is enqueued only when the auto backup preference is on.
        if (PrefsHelper.getInstance(this).isBackupRestoreAutoBackup()) AutoBackupService.enqueue(this);

        // Tab titles are keyed by the same tool button ids that showTab switches on.
        SparseArray<String> titles = new SparseArray<>();
        titles.put(R.id.tool_btn_recent, getString(R.string.act_main_tool_btn_recent));
        titles.put(R.id.tool_btn_novels, getString(R.string.act_main_tool_btn_novels));
        titles.put(R.id.tool_btn_dl_mgr, getString(R.string.act_main_tool_btn_dl_mgr));
        titles.put(R.id.tool_btn_mysites, getString(R.string.act_main_tool_btn_mysites));
        ActivityMainBinding b = binding();
        b.setTitles(titles);
        b.setActivity(this);
        b.setViewModel(mainViewModel);
        // Registered through a lifecycle observer with ON_CREATE as its event, so the bus listener
        // follows this activity's lifecycle.
        getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_CREATE, new BusEventListener()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same bundle reaches the MainViewModel constructor on the next creation.
        mainViewModel.onRestoreState(outState);
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        MainActVM vm = getViewModel();
        // the saved tab wins; otherwise the default page of the settings, else the recent tab
        mainViewModel.getDefaultPage().observe(this, id -> {
            if (id != null && vm.getSelectedItem().getValue() == null) vm.setSelectedItem((Integer) id);
        });
        // For example, a first start with no default page yet selects the recent tab here, and a
        // default page that arrives later is then ignored by the observer above.
        if (vm.getSelectedItem().getValue() == null && mainViewModel.getDefaultPage().getValue() == null) {
            vm.setSelectedItem(R.id.tool_btn_recent);
        }
        // Every change of the selected id goes through showTab, including the value kept across a
        // restart.
        vm.getSelectedItem().observe(this, id -> showTab((Integer) id));
        mainViewModel.getNewVersionEvent().observe(this, up -> {
            // Only a true value shows the changelog; false or null does nothing.
            if (Boolean.TRUE.equals(up)) ChangeLogDialog.newInstance().show(getSupportFragmentManager(), "changelog");
        });
        mainViewModel.getSelectedItem().addOnPropertyChangedCallback(new androidx.databinding.Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(androidx.databinding.Observable sender, int propertyId) {
                // Equal ids are skipped, so showTab's call back into mainViewModel does not set
                // the LiveData a second time.
                int id = mainViewModel.getSelectedItem().get();
                if (!Integer.valueOf(id).equals(vm.getSelectedItem().getValue())) vm.setSelectedItem(id);
            }
        });
        vm.getMenuEvents().observe(this, id -> onMenuItem((Integer) id));
        // Any value that is not a List counts as 0 downloads.
        vm.getDownloadQueue().observe(this, list ->
                mainViewModel.setDownloadCount(list instanceof java.util.List ? ((java.util.List<?>) list).size() : 0));
    }

    /** Shows the fragment of a tab button's id, keeping the one already shown. */
    private void showTab(Integer id) {
        // A null id leaves the current tab as it is.
        if (id == null) return;
        mainViewModel.setSelectedItem(id);
        mainViewModel.setDefaultPage(id);
        String tag = "tab" + id;
        // replace removes the other tab's fragment, so a tag is found only for the tab already
        // shown; going recent, novels, recent builds a new recent fragment each time.
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) return;
        Fragment frag;
        if (id == R.id.tool_btn_novels) {
            frag = MyNovelsFrag.newInstance(-1); // the page shown last
        } else if (id == R.id.tool_btn_dl_mgr) {
            frag = DLQueueFrag.newInstance();
        } else if (id == R.id.tool_btn_mysites) {
            frag = FavSitesFrag.newInstance(false);
        } else {
            // Any id other than the three above, including the recent button, shows the recent
            // list.
            frag = RecentReadingFrag.create();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag, tag).commit();
    }

    /** The "more" button: the sheet whose items come back as menu events. */
    public void onClickMore(View v) {
        // The sheet's choices arrive through MainActVM's menu events and are handled by
        // onMenuItem.
        MainBSDialog.newInstance(null).show(getSupportFragmentManager(), MainBSDialog.TAG3);
    }

    private void onMenuItem(int id) {
        // Ids 1 to 7 come from the sheet; any id without a case of its own falls to the default
        // branch.
        switch (id) {
            case 1:
                showSubsDialog();
                break;
            case 2:
                startActivity(new Intent(this, NewsActivity.class));
                break;
            case 3:
                AppUtils.sendFeedbackEmail(this, getString(R.string.app_name) + " " + AppUtils.getVersionName(this), "");
                break;
            case 4:
                startActivity(SettingsActivity.getStartIntent(this));
                break;
            case 6:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL)));
                } catch (ActivityNotFoundException e) {
                    showToast(FAQ_URL);
                }
                break;
            case 7:
                scheduleSync();
                break;
            default:
                // 5 about: the app's settings screen (version, changelog, privacy)
                startActivity(SettingsActivity.getStartIntent(this)
                        .putExtra(SettingsActivity.EXTRA_FRAGMENT, AppPrefFragment.class.getName()));
        }
    }

    /** Item 1, ad-free: the monthly/yearly offer, the current plan marked when there is one. */
    private void showSubsDialog() {
        // The monthly offer is the first option and the yearly one the second.
        String[] options = {getString(R.string.dialog_subs_msg_monthly), getString(R.string.dialog_subs_msg_yearly)};
        Purchase purchase = getFirstPurchase();
        // The second argument tells the dialog whether a subscription already exists.
        SubsDialog.Builder builder = new SubsDialog.Builder(options, purchase != null);
        if (purchase != null) {
            ProductDetails details = findProductDetails(getFirstPurchaseSku());
            // A product the store does not return, or one without a recurring price, is shown with
            // an empty price.
            String price = details == null ? null : getRecurringPrice(details);
            builder.setAutoRenew(purchase.isAutoRenewing()).setSubscribedProduct(getFirstPurchaseSku())
                    .setSubscribedPrice(price == null ? "" : price);
        }
        SubsDialog.newInstance(builder.build()).show(getSupportFragmentManager(), "SubsDialog");
    }

    /** The chosen plan starts the store's purchase flow; a plan the store does not offer is an error. */
    private void onSubsTypeSelected(String productId) {
        ProductDetails details = findProductDetails(productId);
        if (details == null) {
            new MsgDialog().show(getSupportFragmentManager(), getString(R.string.msg_subs_unexpected_error));
            return;
        }
        // The current first purchase, null when there is none, goes along with the new product.
        getBillingManager().launchPurchaseFlow(details, getFirstPurchase());
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(SubsDialog.Result result) {
            // The dialog's user object carries the chosen product id as a String.
            onSubsTypeSelected((String) result.getUserObj());
        }
    }

    @Override
    public boolean onScrolled(boolean end) {
        // Never consumes the scroll event.
        return false;
    }

    /** A tool button's background drawable; 0 keeps the layout's. */
    @BindingAdapter("toolButton")
    public static void bindToolButton(View v, int backgroundRes) {
        if (backgroundRes != 0) v.setBackgroundResource(backgroundRes);
    }

    @BindingAdapter("badgeCount")
    public static void bindBadgeCount(Toolbar toolbar, int count) {
        // Zero or a negative count clears the subtitle instead of showing 0.
        toolbar.setSubtitle(count > 0 ? String.valueOf(count) : null);
    }

    @BindingAdapter("visible")
    public static void bindVisibility(View v, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

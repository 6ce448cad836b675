/*
 * Runs the main screen: a navigation drawer with a footer menu, and a row of tool buttons that
 * swap the list fragment shown in fragment_container. Three ints record the current tool, the
 * novels sub-page and the checked drawer item, and they are saved across recreation. Tool clicks
 * switch fragments at once. A drawer choice is only stored in pendingNavId and is applied when the
 * drawer finishes closing. onCreate wires the views, and onPostCreate picks the start page and
 * runs the first-run or upgrade checks. The back key needs a second press within 2500 ms to leave.
 */
package tw.mivetra.easyreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import com.google.android.material.navigation.NavigationView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.helper.SyncHelper;
import tw.mivetra.easyreader.service.AutoBackupService;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.service.ClearCacheService;
import tw.mivetra.easyreader.service.MySyncService;
import tw.mivetra.easyreader.ui.BillingActivity;
import tw.mivetra.easyreader.ui.BookShelfFrag;
import tw.mivetra.easyreader.ui.DLQueueFragNew;
import tw.mivetra.easyreader.ui.FavsFragNew;
import tw.mivetra.easyreader.ui.MyDownloadFragNew;
import tw.mivetra.easyreader.ui.MySitesFrag;
import tw.mivetra.easyreader.ui.NewsActivity;
import tw.mivetra.easyreader.ui.NewsFragment;
import tw.mivetra.easyreader.ui.RecentReadingsFrag;
import tw.mivetra.easyreader.ui.RecyclerLoaderFragment;
import tw.mivetra.easyreader.ui.RecyclerViewFragment;
import tw.mivetra.easyreader.ui.RewardActivity;
import tw.mivetra.easyreader.ui.SettingsActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FirebaseUtils;
import tw.mivetra.easyreader.util.OnScrolledListener;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

public class MainActivity extends BillingActivity
		implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, OnScrolledListener {

    protected final static Logger logger = LoggerFactory.getLogger(MainActivity.class.getSimpleName());

    /**
     * Posted by onBackPressed with a 2500 ms delay; nulling exitToast ends the window in which a
     * second back press exits.
     */
    private class DelayExitRunnable implements Runnable {
        @Override
        public void run() {
            exitToast = null;
        }
    }

    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawer;

    @Bind(R.id.nav_view)
    NavigationView mNavView;

    @Bind(R.id.nav_view_footer)
    NavigationView mNavViewFooter;

    @Bind(R.id.tool_btn_container)
    View mToolBtns;

    @Bind(R.id.tool_btn_recent)
    View mToolRecent;

    @Bind(R.id.tool_btn_novels)
    View mToolNovels;

    @Bind(R.id.tool_btn_mysites)    // favorite sites
    View mToolMySites;

    @Bind(R.id.tool_btn_dl_mgr)
    View mToolDLMgr;

    @Bind(R.id.tool_btn_more)
    View mToolMore;

    /**
     * View id of the tool button whose fragment is showing, or -1 for none. It doubles as the
     * button's resource id, so showToolFragment can call findViewById with it.
     */
    int selectedToolId = -1;
    /**
     * Sub-page under the novels tool: 0 favourites, 1 my downloads, 2 bookshelf; -1 when another
     * tool is active.
     */
    int selectedNovelIdx = -1;
    /**
     * Drawer item last checked; applyPendingNavItem compares against it so that choosing the
     * current page again does not rebuild the fragment.
     */
    int selectedNavId = -1;

    /**
     * Written by onNavigationItemSelected and consumed exactly once by applyPendingNavItem, which
     * resets it to -1.
     */
    private int pendingNavId = -1;
    private DelayExitRunnable delayExitRunnable = null;
    private Toast exitToast = null;
    private TextView versionText;
    /**
     * Static, so the exit-reset callbacks posted by one instance are removed through the same
     * handler in onPause and onSaveInstanceState.
     */
    private static final Handler handler = new Handler();

    /**
     * A value of -1 means no tool was restored, so the default_page preference decides: 0 recent;
     * 1 to 3 novels with sub-page value minus one (e.g. 3 gives index 2, the bookshelf); 4 my
     * sites. For any other value toolId stays -1, and showToolFragment only clears the buttons.
     */
    private void selectTool(int id) {
        int toolId = id;
        if (toolId == -1) {
            int iDefaultPage = PrefsHelper.getInstance(this).default_page();
            switch (iDefaultPage) {
                case 0:
                    toolId = R.id.tool_btn_recent;
                    break;

                case 1:
                case 2:
                case 3:
                    toolId = R.id.tool_btn_novels;
                    selectedNovelIdx = iDefaultPage - 1;
                    break;

                case 4:
                    toolId = R.id.tool_btn_mysites;
                    break;
            }
        } else {
            // Clears the restored id first, so if showToolFragment builds or commits no fragment,
            // selectedToolId reads -1 instead of a button that is not shown.
            selectedToolId = -1;
        }
        showToolFragment(toolId);
    }

    /**
     * Maps a tool plus a novels index to its drawer item. If nothing matches, for example novels
     * with index -1, neither the drawer's checked item nor selectedNavId changes.
     */
    private void checkNavItem(int toolId, int novelsIdx) {
        int navId = -1;
        switch (toolId) {
            case R.id.tool_btn_recent:
                navId = R.id.nav_menu_recent;
                break;

            case R.id.tool_btn_novels:
                switch (novelsIdx) {
                    case 0:
                        navId = R.id.nav_menu_favs;
                        break;

                    case 1:
                        navId = R.id.nav_menu_mydownload;
                        break;

                    case 2:
                        navId = R.id.nav_menu_bookshelf;
                        break;
                }
                break;

            case R.id.tool_btn_mysites:
                navId = R.id.nav_menu_favsites;
                break;

            case R.id.tool_btn_dl_mgr:
                navId = R.id.nav_menu_dl_mgr;
                break;

            // Reached from the main menu's news entry, which passes -1 as the index.
            case R.id.tool_btn_news:
                navId = R.id.nav_menu_news;
                break;
        }

        if (navId != -1) {
            mNavView.setCheckedItem(navId);
            selectedNavId = navId;
        }
    }

    @Override
    public boolean animateToolBars(boolean hide) {
        if (PrefsUtils.c(this))
            return false;

        // This method only ever moves the bar to 0 or a positive offset, so an offset below -10
        // pixels comes from elsewhere, and the bar is then left as it is.
        if (mToolBtns.getTranslationY() < -10F)
            return false;

        if (hide)
            mToolBtns.animate().translationY(mToolBtns.getHeight()).setInterpolator(new AccelerateInterpolator(1));
        else
            mToolBtns.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1));
        return true;
    }

    /**
     * Only direct TextView children of a ViewGroup are touched. Index 1 of getCompoundDrawables is
     * the top drawable (left, top, right, bottom), which is re-tinted with the button_selector
     * colour list and set back as the sole drawable.
     */
    private void tintLabelIcons(View parent) {
        if (!(parent instanceof ViewGroup))
            return;

        ViewGroup vg = (ViewGroup) parent;
        int iCount = vg.getChildCount();
        for (int j = 0 ; j < iCount ; j++) {
            if (!(vg.getChildAt(j) instanceof TextView))
                continue;
            TextView tv = (TextView) vg.getChildAt(j);
            Drawable d1 = tv.getCompoundDrawables()[1];
            // mutate keeps the tint from spreading to other views that share the same drawable
            // state.
            d1 = d1.mutate();
            d1 = UiUtils.a(d1, ContextCompat.getColorStateList(this, R.color.button_selector));
            tv.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
        }
    }

    /**
     * Index 0 to 3 runs from small to very large text; any other value leaves the current text
     * appearance.
     */
    private void setNavTextSize(int idx) {
        switch (idx) {
            case 0:
                mNavView.setItemTextAppearance(R.style.nav_list_item_small);
                break;

            case 1:
                mNavView.setItemTextAppearance(R.style.nav_list_item);
                break;

            case 2:
                mNavView.setItemTextAppearance(R.style.nav_list_item_large);
                break;

            case 3:
                mNavView.setItemTextAppearance(R.style.nav_list_item_very_large);
                break;
        }
    }

    /**
     * Pops up the three novels sub-pages. A pick maps to page 0, 1 or 2 and replaces the fragment
     * only when it differs from selectedNovelIdx.
     */
    private void showNovelsMenu(View anchor) {
        Context wrapper = new ContextThemeWrapper(this, getPopupTheme());
        PopupMenu popup = new PopupMenu(wrapper, anchor);
        popup.inflate(R.menu.tool_btns_main_novels_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int page = 0;
                RecyclerLoaderFragment frag = null;
                switch (item.getItemId()) {
                    case R.id.menu_favs:
                        frag = new FavsFragNew();
                        page = 0;
                        break;

                    case R.id.menu_mydownload:
                        frag = new MyDownloadFragNew();
                        page = 1;
                        break;

                    case R.id.menu_bookshelf:
                        frag = new BookShelfFrag();
                        page = 2;
                        break;
                }

                // Picking the page already shown returns true without rebuilding it. An item with
                // no matching case leaves frag null and returns false.
                if (selectedNovelIdx != page) {
                    if (frag != null) {
                        try {
                            // If the commit throws IllegalStateException, for instance after state
                            // has been saved, the selection updates that follow are skipped and
                            // the old state stays.
                            getFragmentMgr().beginTransaction().replace(R.id.fragment_container, frag).commit();
                            clearToolSelection();
                            mToolNovels.setSelected(true);
                            checkNavItem(R.id.tool_btn_novels, page);
                            selectedToolId = R.id.tool_btn_novels;
                            selectedNovelIdx = page;
                            if (PrefsUtils.c(MainActivity.this) == false) {
                                getToolbar().setNavigationIcon(R.drawable.ic_bookshelf_white_24dp);
                            }
                        } catch (IllegalStateException e) {
                        }
                        return true;
                    }
                    return false;
                }
                return true;
            }
        });

        UiUtils.a(popup);

        Menu menu = popup.getMenu();
        // tint icons for the light theme
        if (PrefsHelper.getInstance(this).app_cur_dark_theme() == false) {
            int L = menu.size();
            for (int j = 0; j < L; j++) {
                MenuItem mi = menu.getItem(j);
                Drawable icon = mi.getIcon();
                if (icon != null) {
                    // Each icon is mutated before tinting so the drawer_icon_selector tint stays
                    // on this menu's copy.
                    icon = icon.mutate();
                    icon = UiUtils.a(icon, UiUtils.a(this, R.attr.drawer_icon_selector));
                    mi.setIcon(icon);
                }
            }
        }

        popup.show();
    }

    /**
     * Keeps the tool buttons in step with a drawer choice. The three novels items select the
     * novels button with index 0 to 2. Items without a button, such as news, clear every button
     * and set both fields to -1.
     */
    private void selectToolForNavItem(int navId) {
        View tapTool = null;
        int tabIdx = -1;
        switch (navId) {
            case R.id.nav_menu_recent:
                tapTool = mToolRecent;
                break;

            case R.id.nav_menu_favs:
            case R.id.nav_menu_mydownload:
            case R.id.nav_menu_bookshelf:
                tapTool = mToolNovels;
                switch (navId) {
                    case R.id.nav_menu_favs:
                        tabIdx = 0;
                        break;

                    case R.id.nav_menu_mydownload:
                        tabIdx = 1;
                        break;

                    case R.id.nav_menu_bookshelf:
                        tabIdx = 2;
                        break;
                }
                break;

            case R.id.nav_menu_favsites:
                tapTool = mToolMySites;
                break;

            case R.id.nav_menu_dl_mgr:
                tapTool = mToolDLMgr;
                break;
        }

        clearToolSelection();
        if (tapTool != null) {
            tapTool.setSelected(true);
            selectedToolId = tapTool.getId();
            selectedNovelIdx = tabIdx;
        } else {
            selectedToolId = -1;
            selectedNovelIdx = -1;
        }
    }

    /**
     * Builds the overflow menu behind the "more" button. Every handled entry returns true; any
     * other item returns false.
     */
    private void showMainMenu(View anchor) {
        Context wrapper = new ContextThemeWrapper(this, getPopupTheme());
        PopupMenu popup = new PopupMenu(wrapper, anchor);
        popup.inflate(R.menu.tool_btns_main_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_news:
                        // News is checked in the drawer before NewsActivity starts with request
                        // 999, and onActivityResult moves the check back when it returns.
                        checkNavItem(R.id.tool_btn_news, -1);
                        Intent intent2 = new Intent(MainActivity.this, NewsActivity.class);
                        startActivityForResult(intent2, 999);
                        return true;

                    case R.id.menu_adfree:
                        // Same two calls as the drawer's ad-free item in applyPendingNavItem.
                        FirebaseUtils.a(MainActivity.this).b();
                        refreshBilling();
                        return true;

                    case R.id.menu_redeem:
                        openReward();
                        return true;

                    case R.id.menu_settings:
                        openSettings();
                        return true;

                    case R.id.menu_feedback:
                        sendFeedback();
                        return true;

                    case R.id.menu_faq:
                        Utils.openUrl(MainActivity.this, "http://help.example/p/faq.html");
                        return true;

                    case R.id.menu_about:
                        // Opens SettingsActivity without its header list, straight into the named
                        // preference fragment with the title_app title.
                        intent2 = new Intent(MainActivity.this, SettingsActivity.class);
                        intent2.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        intent2.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                "tw.mivetra.easyreader.ui.settings.AppPreferenceFrag");
                        intent2.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.title_app);
                        startActivity(intent2);
                        return true;
                }
                return false;
            }
        });

        UiUtils.a(popup);

        Menu menu = popup.getMenu();
        // tint icons for the light theme
        if (PrefsHelper.getInstance(this).app_cur_dark_theme() == false) {
            int count = menu.size();
            for (int i = 0 ; i < count ; i ++) {
                MenuItem mi = menu.getItem(i);
                Drawable icon = mi.getIcon();
                if(icon != null) {
                    icon = icon.mutate();
                    icon = UiUtils.a(icon, UiUtils.a(this, R.attr.drawer_icon_selector));
                    mi.setIcon(icon);
                }
            }
        }

        // The ad-free title is read from getAdFreeTitle each time the menu is built, matching the
        // footer item set in updateFooterMenu.
        MenuItem item = menu.findItem(R.id.menu_adfree);
        if (item != null) {
            item.setTitle(getAdFreeTitle());
        }
        popup.show();
    }

	/**
	 * Every button is cleared first, and a fragment is then chosen per tool; novels uses the
	 * current selectedNovelIdx. When no fragment results, for example novels with index -1, no
	 * button is left selected and the state fields do not change.
	 */
	private void showToolFragment(int id) {
	    RecyclerLoaderFragment frag = null;
        int toolId = id;
        int iconId = -1;
	    int tabIdx = -1;
        clearToolSelection();
        switch (toolId) {
            case R.id.tool_btn_recent:
                frag = new RecentReadingsFrag();
                iconId = R.drawable.ic_recent_white_24dp;
                break;

            case R.id.tool_btn_novels:
                tabIdx = selectedNovelIdx;
                switch (tabIdx) {
                    case 0:
                        frag = new FavsFragNew();
                        iconId = R.drawable.ic_bookshelf_white_24dp;
                        break;

                    case 1:
                        frag = new MyDownloadFragNew();
                        iconId = R.drawable.ic_bookshelf_white_24dp;
                        break;

                    case 2:
                        frag = new BookShelfFrag();
                        iconId = R.drawable.ic_bookshelf_white_24dp;
                        break;
                }
                break;

            case R.id.tool_btn_mysites:
                frag = new MySitesFrag();
                iconId = R.drawable.ic_web_white_24dp;
                break;

            case R.id.tool_btn_dl_mgr:
                frag = new DLQueueFragNew();
                iconId = R.drawable.ic_download_white_24dp;
                break;
        }

        if (frag != null) {
            try {
                // The nav check, button selection, state fields and toolbar icon are only updated
                // after the commit succeeds; an IllegalStateException from the commit skips all of
                // them.
                getFragmentMgr().beginTransaction().replace(R.id.fragment_container, frag).commit();
                checkNavItem(toolId, tabIdx);
                View v = findViewById(toolId);
                v.setSelected(true);
                selectedToolId = toolId;
                selectedNovelIdx = tabIdx;
                if (PrefsUtils.c(this) == false) {
                    getToolbar().setNavigationIcon(iconId);
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * When PrefsUtils.c is true the container is hidden and no listeners are set. Otherwise each
     * bound button gets this activity as its click listener and has its icon tinted.
     */
    private void setupToolButtons() {
        if (mToolBtns == null)
            return;

        if (PrefsUtils.c(this) == true) {
            mToolBtns.setVisibility(View.GONE);
        } else {
            if (mToolRecent != null) {
                mToolRecent.setOnClickListener(this);
                tintLabelIcons(mToolRecent);
            }

            if (mToolNovels != null) {
                mToolNovels.setOnClickListener(this);
                tintLabelIcons(mToolNovels);
            }

            if (mToolMySites != null) {
                mToolMySites.setOnClickListener(this);
                tintLabelIcons(mToolMySites);
            }

            if (mToolDLMgr != null) {
                mToolDLMgr.setOnClickListener(this);
                tintLabelIcons(mToolDLMgr);
            }

            if (mToolMore != null) {
                mToolMore.setOnClickListener(this);
                tintLabelIcons(mToolMore);
            }
        }
    }

	/**
	 * mToolMore is left out because onClick only opens a popup for it and never marks it selected.
	 */
	private void clearToolSelection() {
		if (mToolRecent != null) {
			mToolRecent.setSelected(false);
		}

		if (mToolNovels != null) {
			mToolNovels.setSelected(false);
		}

		if (mToolMySites != null) {
			mToolMySites.setSelected(false);
		}

		if (mToolDLMgr != null) {
			mToolDLMgr.setSelected(false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

    @Override
    protected void updateFooterMenu() {
        super.updateFooterMenu();
        // findItem's result is not checked here, so the footer menu must contain nav_menu_adfree.
        mNavViewFooter.getMenu().findItem(R.id.nav_menu_adfree).setTitle(getAdFreeTitle());
    }

    /**
     * Called from onDrawerClosed. The id is taken and reset first, so each drawer choice runs
     * once, and an id equal to selectedNavId is skipped. Page items replace the fragment. Action
     * items (ad-free, redeem, feedback, FAQ, settings) run their action and leave selectedNavId
     * alone, so e.g. with favourites checked, tapping settings twice opens settings both times. A
     * -1 id that differs from selectedNavId matches no case and does nothing.
     */
    private void applyPendingNavItem() {
        int navId = pendingNavId;
        pendingNavId = -1;
        if (selectedNavId == navId)
            return;

        // prepare next fragment
        RecyclerViewFragment frag = null;
        switch (navId) {
            case R.id.nav_menu_bookshelf:
                frag = new BookShelfFrag();
                break;

            case R.id.nav_menu_favs:
                frag = new FavsFragNew();
                break;

            case R.id.nav_menu_mydownload:
                frag = new MyDownloadFragNew();
                break;

            case R.id.nav_menu_dl_mgr:
                frag = new DLQueueFragNew();
                break;

            case R.id.nav_menu_recent:
                frag = new RecentReadingsFrag();
                break;

            case R.id.nav_menu_favsites:
                frag = new MySitesFrag();
                break;

            case R.id.nav_menu_news:
                frag = new NewsFragment();
                break;

            case R.id.nav_menu_adfree:
                FirebaseUtils.a(this).b();
                refreshBilling();
                break;

            case R.id.nav_menu_redeem:
                openReward();
                break;

            case R.id.nav_menu_feedback:
                sendFeedback();
                break;

            case R.id.nav_menu_faq:
                Utils.openUrl(MainActivity.this, "http://help.example/p/faq.html");
                break;

            case R.id.nav_menu_settings:
                openSettings();
                break;
        }

        if (frag != null) {
            try {
                getFragmentMgr().beginTransaction().replace(R.id.fragment_container, frag).commit();
                // The tool buttons and selectedNavId are synced only after a successful commit, so
                // a failed commit leaves all selection state as it was.
                selectToolForNavItem(navId);
                selectedNavId = navId;
            } catch (IllegalStateException ignored) {

            }
        }
    }

    private void updateVersionText() {
        // A null plugin version is shown as label_unknown, next to the app's version name.
        String dbVer = PluginsHelper.getInstance(this).getVersion(false);
        if (dbVer == null) {
            dbVer = getString(R.string.label_unknown);
        }

        String msg = getString(R.string.label_soft_ver_and_plugins_ver, Utils.getVersionName(this), dbVer);
        versionText.setText(msg);
    }

    private void startNovelUpdateCheck() {
        // A plain startService call on each onCreate; onPostCreate separately calls
        // CheckNovelUpdateService.a.
        startService(new Intent(this, CheckNovelUpdateService.class));
    }

    private void showChangeLog() {
        // Only reached on the version-upgrade path of onPostCreate; an IllegalStateException from
        // show is ignored.
        try {
            ChangeLogDialogFrag frag = new ChangeLogDialogFrag();
            frag.show(getFragmentMgr(), null);
        } catch (IllegalStateException e) {
        }
    }

    private void confirmTestPlugins() {
        // Id 8002 comes back to onConfirm, which turns pluginsTest off. The method returns early
        // when dialog.a reports true for the "plugins" tag.
        ConfirmDialog dialog = new ConfirmDialog(8002);
        if (dialog.a(getFragmentMgr(), "plugins")) {
            return;
        }

        dialog.a("plugins");
        dialog.b(getFragmentMgr(), getString(R.string.confirm_use_test_plugins));
    }

    private void checkMinAppVersion() {
        // The dialog is offered only when the installed version code is below the plugins' minimum
        // code. Id 8001 is handled in onConfirm, and the message carries the minimum version name.
        if (Utils.getVersionCode(this) < PluginsHelper.getInstance(this).minAppVerCode()) {
            ConfirmDialog dialog = new ConfirmDialog(8001);
            if (dialog.a(getFragmentMgr(), "app_too_old")) {
                return;
            }

            String minAppVersion = PluginsHelper.getInstance(this).minAppVer();
            dialog.a("app_too_old");
            dialog.b(getFragmentMgr(), getString(R.string.msg_ap_version_too_old, minAppVersion));
        }
    }

    private void showVersionInfo() {
        // Same text as updateVersionText, shown in a MsgDialog. It is reached from the toolbar
        // navigation click set in onCreate when PrefsUtils.c is false.
        String dbVer = PluginsHelper.getInstance(this).getVersion(false);
        if (dbVer == null) {
            dbVer = getString(R.string.label_unknown);
        }
        String msg = getString(R.string.label_soft_ver_and_plugins_ver, Utils.getVersionName(this), dbVer);
        new MsgDialog().b(getFragmentMgr(), msg);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void sendFeedback() {
        String email = "feedback@mail.example";
        String subject = "Feedback - " + getString(R.string.app_name);
        // String concatenation turns an unknown plugin version into the text "null" here, unlike
        // the label_unknown fallback used elsewhere.
        String body =
                "Ver: " + Utils.getVersionName(this) + "\n" +
                        "Database: " + PluginsHelper.getInstance(this).getVersion(false) + "\n" +
                        "Product: " + Build.MANUFACTURER + " " + Build.PRODUCT + "\n" +
                        "Android: " + Build.VERSION.RELEASE + "\n" +
                        "SDK: " + Build.VERSION.SDK_INT +
                        "\n\n\n";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The message/rfc822 type limits the chooser to apps that accept that type.
        intent.setType("message/rfc822");

        startActivity(Intent.createChooser(intent, getString(R.string.dialog_title_feedback)));
    }

    private void updateSyncMenuItem() {
        // Hidden while SyncHelper reports no linked account; otherwise titled with the last-sync
        // label. Refreshed in onResume and on each sync result event.
        MenuItem mi = mNavViewFooter.getMenu().findItem(R.id.nav_menu_sync);
        if (mi != null) {
            if (SyncHelper.getInstance(this).isLinked() == false) {
                mi.setVisible(false);
            } else {
                mi.setVisible(true);
                mi.setTitle(MySyncService.getLastSyncLabel(this));
            }
        }
    }

    private void openReward() {
        Intent intent = new Intent(this, RewardActivity.class);
        startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mDrawer, mNavView and the other bound fields are used right after this call, so they
		// must be bound by the time it returns.
		super.onCreate(savedInstanceState);

		// Overriding onDrawerClosed is what defers drawer choices: the fragment swap for
		// pendingNavId runs only once the drawer has closed.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, getToolbar(),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
                applyPendingNavItem();
            }
        };

        mDrawer.a(mDrawerToggle);
        mDrawerToggle.syncState();

        mNavView.setNavigationItemSelectedListener(this);
        // Both navigation views report to onNavigationItemSelected, so footer items go through the
        // same pending-id path.
        mNavViewFooter.setNavigationItemSelectedListener(this);

		View header = UiUtils.a(mNavView.getHeaderView(0), R.id.nav_header);
        // The header view found by UiUtils.a is cast to TextView, so that header must be a
        // TextView; updateVersionText writes into it.
        versionText = (TextView)header;

        // When PrefsUtils.c is false the tool buttons are used instead of the drawer, and the
        // toolbar navigation icon shows version info.
        if (!PrefsUtils.c(this)) {
            // disable nav gesture
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showVersionInfo();
                }
            });
        }

        setupToolButtons();

        // nav text size
        setNavTextSize(PrefsUtils.g(this));

        // default action
        startNovelUpdateCheck();
        updateFooterMenu();
        updateVersionText();
        ClearCacheService.a(this);  // runs on every app start

        // AutoBackupService.a is called only when PrefsUtils.T returns true.
        if (PrefsUtils.T(this)) {
            AutoBackupService.a(this);
        }
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		mDrawer.f(Gravity.START);
        pendingNavId = item.getItemId();
		return true;
	}

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (PrefsHelper.getInstance(this).pluginsTest()) {
            confirmTestPlugins();
        }
        checkMinAppVersion();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        boolean bVerUpped = false;
        final PrefsHelper prefs = PrefsHelper.getInstance(this);
        // Set when the version code from Utils.getVersionCode is greater than the stored version_code. This decides
        // between the first-run checks and the changelog path below.
        if (Utils.getVersionCode(this) > prefs.version_code()) {
            bVerUpped = true;
        }

        prefs.showlog(Utils.getVersionName(this), Utils.getVersionCode(this));
        // check_novel_update_when_start_up chooses between the two CheckNovelUpdateService.a
        // overloads.
        if (prefs.check_novel_update_when_start_up()) {
            CheckNovelUpdateService.a(this, false);
        } else {
            CheckNovelUpdateService.a(this);
        }

        mNavView.getMenu().setGroupVisible(R.id.nav_menu_group_main, true);
        selectTool(selectedToolId);
        // The non-upgrade path runs the drawer hint and the plugin checks. The upgrade path shows
        // the changelog instead, and when PrefsUtils.E is true it calls F and then passes true to
        // the setters b through f.
        if (bVerUpped == false) {
            // open the drawer automatically until the user has seen it
            if (PrefsUtils.c(this) && !prefs.main_drawer_learned()) {
                // Posted 500 ms later. Setting main_drawer_learned to true means this runs at most
                // until the flag is stored.
                mDrawer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawer.e(Gravity.START);
                        prefs.main_drawer_learned(true);
                    }
                }, 500);
            }
            if (PrefsHelper.getInstance(this).pluginsTest()) {
                confirmTestPlugins();
            }
            checkMinAppVersion();
        } else {
            showChangeLog();

            if (PrefsUtils.E(this)) {
                PrefsUtils.F(this);
                PrefsUtils.b(this, true);
                PrefsUtils.c(this, true);
                PrefsUtils.d(this, true);
                PrefsUtils.e(this, true);
                PrefsUtils.f(this, true);
            }
        }

		FirebaseUtils.a(this).h();
	}

	@Override
	protected void onPause() {
        // Removes the pending reset so it does not run while the activity is paused, and clears
        // exitToast in its place.
        if (delayExitRunnable != null) {
            // onBackPressed creates delayExitRunnable lazily, so it stays null until the first
            // back press.
            handler.removeCallbacks(delayExitRunnable);
        }
        exitToast = null;
        // onConfirm and onSyncServiceResult are @Subscribe methods on the bus from BusHelper.a();
        // this activity is handed to that bus here and in onResume.
        BusHelper.a().b(this);
		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
        BusHelper.a().a(this);
        updateSyncMenuItem();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Drops the pending exit reset before state is saved.
        if (delayExitRunnable != null) {
            handler.removeCallbacks(delayExitRunnable);
        }
		super.onSaveInstanceState(outState);
	}

    // sync
    @Subscribe
    public void onSyncServiceResult(SyncHelper.SyncServiceResult result) {
        updateSyncMenuItem();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tool_btn_more) {
            showMainMenu(v);
        } else if (id == R.id.tool_btn_novels) {
            showNovelsMenu(v);
        } else if (id != selectedToolId){
            showToolFragment(id);
        }
    }

    @Subscribe
    public void onConfirm(ConfirmDialog.Result result) {
        // 8001 comes from checkMinAppVersion and opens the store listing, with a toast when no app
        // can handle it. 8002 comes from confirmTestPlugins and clears pluginsTest, which stops
        // both of its callers from asking again.
        switch (result.a) {
            case 8001:
                // send to google play
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id=tw.mivetra.easyreader"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utils.showToast(this, R.string.msg_no_avail_apps);
                }
                break;

            case 8002:
                PrefsHelper.getInstance(this).pluginsTest(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 999 is the NewsActivity launch from showMainMenu. For example, with the recent
        // tool active the check returns to nav_menu_recent; other codes go to the superclass.
        if (requestCode == 999) {
            checkNavItem(selectedToolId, selectedNovelIdx);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When PrefsUtils.c is true and mDrawer.g(START) returns true, only mDrawer.f(START) runs.
        // Otherwise the first press shows a toast and posts the 2500 ms reset, and a second press
        // before the reset cancels the toast and exits.
        if (PrefsUtils.c(this) && mDrawer.g(GravityCompat.START)) {
            mDrawer.f(GravityCompat.START);
        } else {
            if (exitToast == null) {
                exitToast = Toast.makeText(this, R.string.msg_press_again_to_exit, Toast.LENGTH_SHORT);
                exitToast.show();
                delayExitRunnable = new DelayExitRunnable();
                handler.postDelayed(delayExitRunnable, 2500);
            } else {
                exitToast.cancel();
                super.onBackPressed();
            }
        }
    }

}

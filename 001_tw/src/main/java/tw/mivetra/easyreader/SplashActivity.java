/*
 * Hosts the launch screen: it builds SplashActVM from the database, sync and preference helpers,
 * binds it to the layout, starts loading in onCreate and forwards onResume. It then reacts to the
 * view model's LiveData: ready opens the themed main screen and finishes, reload starts loading
 * again, and the other events show the leave dialog, finish, open settings, the FAQ page, a
 * feedback mail or the migration fragment. Back pops a stacked fragment first and otherwise goes
 * to the view model. A positive answer on either leave dialog, arriving over the Otto bus,
 * finishes the activity.
 */
package tw.mivetra.easyreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ActivitySplashBinding;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.ui.main.MainActivityDark;
import tw.mivetra.easyreader.ui.main.MainActivityLight;
import tw.mivetra.easyreader.ui.migrate.MigrateFrag;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * The launcher screen (behind the launcher aliases). SplashActVM runs the start-up checks; when
 * they pass this opens the main screen in the current theme, otherwise it shows the error with
 * its buttons. Leaving from an error asks first.
 */
public class SplashActivity extends BaseActivity<SplashActVM, ActivitySplashBinding> {

    /**
     * BusEventListener compares ConfirmDialog results against these two names; a confirmed result
     * with either name closes the activity.
     */
    public static final String DIALOG_LEAVE_APP = "tw.mivetra.easyreader.dialog.LEAVE_APP";
    public static final String DIALOG_LEAVE_APP_MIGRATE = "tw.mivetra.easyreader.dialog.LEAVE_APP_MIGRATE";

    private static final String FAQ_URL = "http://help.example/p/faq.html";

    @Override
    protected BaseViewModel createViewModel() {
        return new SplashActVM(getApplication(), MyDatabase.getInstance(this),
                SyncHelper.getInstance(this), PrefsHelper.getInstance(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    private SplashActVM getViewModel() {
        return obtainViewModel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ActivitySplashBinding) getBinding()).setViewModel(getViewModel());
        // BusEventListener is wrapped in a lifecycle observer keyed to ON_CREATE so that it
        // receives the ConfirmDialog results posted on the bus.
        getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_CREATE, new BusEventListener()));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When MigrateFrag is on the back stack, Back returns to the splash content and
                // does not reach the view model.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    getViewModel().onBackPressed();
                }
            }
        });
        // Runs on every creation, including recreation after a configuration change, and again on
        // each reload event.
        getViewModel().startLoading(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getViewModel().onResume();
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        SplashActVM vm = getViewModel();
        // Only an explicit true navigates; a null or false value leaves the splash in place.
        vm.getReady().observe(this, ready -> {
            if (Boolean.TRUE.equals(ready)) openMain();
        });
        vm.getReloadEvent().observe(this, o -> vm.startLoading(this));
        // The view model supplies the dialog's Bundle unchanged, and the dialog is shown under the
        // tag "leave".
        vm.getDialogEvent().observe(this, args ->
                ConfirmDialog.newInstance((Bundle) args).show(getSupportFragmentManager(), "leave"));
        vm.getExitEvent().observe(this, o -> finish());
        vm.getSettingsEvent().observe(this, o -> startActivity(SettingsActivity.getStartIntent(this)));
        vm.getInfoEvent().observe(this, o -> openUrl(FAQ_URL));
        // The subject is the app name, a space and the version name; the body is the current error
        // text, or "null" when none is set.
        vm.getFeedbackEvent().observe(this, o -> AppUtils.sendFeedbackEmail(this,
                getString(R.string.app_name) + " " + AppUtils.getVersionName(this),
                String.valueOf(vm.getErrorMessage().getValue())));
        // The fragment replaces the whole content and is added to the back stack, so Back removes
        // it through the check in the back callback.
        vm.getMigrateEvent().observe(this, o -> getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, MigrateFrag.newInstance()).addToBackStack(null).commit());
    }

    /** The main screen of the theme in use. */
    private void openMain() {
        // The theme is read at the moment of opening, so a theme changed in settings from the
        // error screen takes effect here.
        Class<? extends MainActivity> main = PrefsHelper.getInstance(this).isDarkTheme() ? MainActivityDark.class : MainActivityLight.class;
        Intent intent = new Intent(this, main);
        // Extras from the launching intent are copied over so the main screen sees whatever the
        // splash was started with.
        if (getIntent() != null && getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        // Finishing removes the splash, so Back from the main screen does not return to it.
        finish();
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app able to open the link, the URL is shown in a toast instead.
            showToast(url);
        }
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            String event = result.getEvent();
            // Negative answers and results from other dialogs are ignored, so the error screen
            // stays.
            if ((DIALOG_LEAVE_APP.equals(event) || DIALOG_LEAVE_APP_MIGRATE.equals(event)) && result.isPositive()) {
                finish();
            }
        }
    }
}

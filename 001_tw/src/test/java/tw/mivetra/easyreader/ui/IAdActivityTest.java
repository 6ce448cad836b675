/*
 * Exercises IAdActivity through Host, the least a subclass must provide, and through the main
 * screen. An owned purchase that fails the signature check leaves ads on and clears the saved
 * subscription flag. An interstitial that no provider fills leaves opening the next screen to the
 * caller. The ad-free menu path ends in an error dialog because the store lists no plan.
 * StandInPlayStore's owned purchases and Timber trees outlive a test, so clear resets both after
 * each one.
 */
package tw.mivetra.easyreader.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubs.billing.StandInPlayStore;
import timber.log.Timber;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.main.MainActivityLight;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Jobs 29 and 30 on the base of the screens with ads: billing, the purchase check, the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class IAdActivityTest {

    /** The frame a screen gives IAdActivity: a view model and a layout. */
    public static class Host extends IAdActivity<IAdActVM, ViewDataBinding> {
        @Override
        protected BaseViewModel createViewModel() {
            return new IAdActVM(getApplication());
        }

        /**
         * Borrows the news screen's layout, since Host needs some layout to inflate and adds no
         * views of its own.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.activity_news;
        }
    }

    @After
    public void clear() {
        StandInPlayStore.setOwnedPurchasesForTest(Collections.emptyList());
        Timber.uprootAll();
    }

    @Test
    public void aPurchaseWithoutAValidSignatureRemovesNoAds() throws Exception {
        StandInPlayStore.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productId\":\"subs_monthly\",\"purchaseToken\":\"t1\"}", "c2lnbmVk")));
        // The flag is set to true first so the test shows the purchase check turning it off, not
        // merely leaving it false.
        PrefsHelper.getInstance(RuntimeEnvironment.getApplication()).setSubscribe(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.hasPurchase(false));
        assertFalse(PrefsHelper.getInstance(host).isSubscribe());
    }

    @Test
    public void interstitialFillsNothingAndTheCallerOpensTheScreenItself() {
        Timber.plant(new Timber.DebugTree());
        PrefsHelper prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.setReadBooks(prefs.getAdMaxBooks()); // an ad is due
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Two seconds of main-looper time let both ad loads reach their failure callbacks before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // both providers were asked and filled nothing
        assertTrue(ShadowLog.getLogsForTag("IAdActivity").stream().anyMatch(l -> l.msg.equals("iad receive failed.")));
        // A false result means no ad was shown, so this intent is not started here and the caller
        // must start it.
        assertFalse(host.tryShowAd(new Intent(host, Host.class)));
    }

    @Test
    public void theAdFreeItemOffersThePlansAndTheStoreSellsNone() {
        MainActivityLight main = Robolectric.buildActivity(MainActivityLight.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onClickMore(null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment more = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MainBSDialog");
        ArrayList<android.view.View> items = new ArrayList<>();
        more.getDialog().getWindow().getDecorView().findViewsWithText(items, main.getString(R.string.dialog_bs_main_menu_ad_free),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) items.get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SubsDialog");
        ((android.app.AlertDialog) offer.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<androidx.fragment.app.Fragment> shown = main.getSupportFragmentManager().getFragments();
        // The error dialog is taken as the last fragment added after the offer's positive button
        // was pressed.
        DialogFragment error = (tw.mivetra.easyreader.ui.dialog.MsgDialog.DialogFrag) shown.get(shown.size() - 1);
        assertTrue(error.getDialog().isShowing()); // the store offers no plan: "unexpected error"
        assertFalse(main.hasPurchase(false));
        assertFalse(PrefsHelper.getInstance(main).isSubscribe());
    }
}

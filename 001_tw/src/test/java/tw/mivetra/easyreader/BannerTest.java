/*
 * Robolectric tests that start real activities. One opens the web novel reader with reading ads
 * enabled, advances the main looper past the first banner request and checks through logged
 * messages that both ad networks were tried and failed while the reader stays open. The other
 * opens the ads settings screen, clicks the personalised-ads preference and answers the consent
 * dialog.
 */
package tw.mivetra.easyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import timber.log.Timber;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.settings.AdsPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.util.ConsentUtil;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 30: readers' banners (both networks asked in turn, neither fills, the reader goes on without) and the consent dialog. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * Removing every planted tree keeps the debug tree from carrying over into the next test.
     */
    @After
    public void clear() {
        Timber.uprootAll();
    }

    @Test
    public void theReaderAsksBothNetworksAndHidesNothingButTheBanner() {
        // The debug tree sends Timber's lines to android.util.Log, which Robolectric's ShadowLog
        // records, so the assertions below can find them by tag.
        Timber.plant(new Timber.DebugTree());
        // readers show banners in the reading ad style "0" (the default "1" keeps them out of readers)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_ads_bookshelf_style", "0").commit();
        Intent intent = WebNovelActivity.newIntent(RuntimeEnvironment.getApplication(), "127.0.0.1", "N1",
                "http://127.0.0.1/", false);
        WebNovelActivity reader = Robolectric.buildActivity(WebNovelActivity.class, intent).setup().get();
        // The container is chosen by the same preference the reader reads: type 1 means the bottom
        // include, otherwise the top one.
        boolean bottom = PrefsHelper.getInstance(reader).isAdPosType1();
        ViewGroup banner = reader.findViewById(bottom ? R.id.include_ads_bottom : R.id.include_ads_top);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Robolectric's paused main looper runs delayed tasks only when its clock is moved, so 11
        // s covers the 10 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the first request is due after 10 s
        assertTrue(ShadowLog.getLogsForTag("EasyUtils").stream().anyMatch(l -> l.msg.startsWith("on admob banner failed.")));
        assertTrue(ShadowLog.getLogsForTag("EasyUtils").stream().anyMatch(l -> l.msg.startsWith("on applovin banner load failed.")));
        // the next try waits a minute; the banner's view stays out of sight, the reader stays open
        assertEquals(View.GONE, banner.getChildAt(banner.getChildCount() - 1).getVisibility());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void theAdsSettingsAskForConsentAndKeepTheAnswer() {
        Intent intent = SettingsActivity.getStartIntent(RuntimeEnvironment.getApplication())
                .putExtra(SettingsActivity.EXTRA_FRAGMENT, AdsPreferenceFrag.class.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment is the one SettingsActivity placed from the extra, found by its container
        // id.
        AdsPreferenceFrag frag = (AdsPreferenceFrag) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the stand-in knows no location: the EEA rules apply
        frag.findPreference("pref_app_ads_personal").performClick();
        // The dialog opened by the preference click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_non_personal_ads).performClick();
        // Runs the main-thread work posted by the button click, so the dismissal has happened
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(ConsentUtil.isNonPersonalizedConsent(settings));
    }
}

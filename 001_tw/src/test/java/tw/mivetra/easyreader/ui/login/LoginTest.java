package tw.mivetra.easyreader.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;

/**
 * Job 25: the login screen of a site that has one, the state the site reports (its cookies, as the
 * web login page leaves them), and logout from the reader. The stand-in server has no login page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static final String HOST = "www.masiro.me";

    @Test
    public void loginScreenStateAndLogout() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            PluginsHelper.reset();
            PluginsHelper.loadJar(app, false);
            PluginsHelper.loadAllJsons(app, PluginsHelper.getJsonDir(app), false);
            PluginsHelper ph = PluginsHelper.getInstance(app);

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(app, HOST)).setup().get();
            assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
            assertTrue(ph.hasLogin(HOST));
            assertFalse(ph.isLoggedIn(HOST));

            ph.setCookie(HOST, "laravel_session=s1; last_signin=t1");
            assertTrue(ph.isLoggedIn(HOST));

            WebNovelActivity reader = Robolectric.buildActivity(WebNovelActivity.class,
                    WebNovelActivity.newIntent(app, HOST, "n", "https://" + HOST + "/admin/novelView?novel_id=1", false)).setup().get();
            Menu menu = ((NavigationView) reader.findViewById(R.id.nav_view)).getMenu();
            assertTrue(menu.findItem(R.id.nav_menu_logout).isVisible());
            assertFalse(menu.findItem(R.id.nav_menu_login).isVisible());

            // the drawer item, as the drawer's close callback runs it
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(tw.mivetra.easyreader.ui.novel.BaseNovelActivity.class, reader, "onNavItemAction",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, R.id.nav_menu_logout));
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment confirm = null;
            for (Fragment f : reader.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) confirm = (DialogFragment) f;
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ph.isLoggedIn(HOST));
            assertTrue(menu.findItem(R.id.nav_menu_login).isVisible());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}

package tw.mivetra.easyreader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.siteserver.MasiroLogin;
import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;

/**
 * Job 25: the login screen of a site that has one, the state the site reports, and logout from the
 * reader. The site (www.masiro.me) logs in only on its web login page; the form's login asks the
 * site (its settings page, through the plug-in) whether the session its cookies hold is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static final String HOST = "www.masiro.me";

    static final String LOGIN_URL = "https://" + HOST + "/admin/auth/login";

    /** Types the test account into the form, presses login and waits for the answer. */
    static void submit(LoginActivity login) throws InterruptedException {
        ((EditText) login.findViewById(R.id.edittext_username)).setText(MasiroLogin.USER);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(MasiroLogin.PASSWORD);
        ShadowToast.reset();
        login.findViewById(R.id.button_login).performClick();
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null
                && login.findViewById(com.google.android.material.R.id.snackbar_text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The web login page's form sent with the password; the cookies it sets. */
    static List<String> post(SiteServer server, String password) throws IOException {
        Request req = new Request.Builder().url(server.getBaseUrl() + "/admin/auth/login").header("Host", HOST)
                .post(new FormBody.Builder().add("username", MasiroLogin.USER).add("password", password).build()).build();
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            return r.headers("Set-Cookie");
        }
    }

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

            assertTrue(ph.hasLogin(HOST));
            assertFalse(ph.isLoggedIn(HOST));

            // the form: the site's check of its session is sent to its login page, so the form
            // shows its failure text and offers the site's web login page
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(app, HOST)).setup().get();
            submit(login);
            assertEquals(app.getString(R.string.msg_fail_to_login), ((TextView) login.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
            login.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            assertTrue(login.isFinishing());
            Intent web = shadowOf(app).getNextStartedActivity();
            assertEquals(LOGIN_URL, web.getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL"));

            // the web login page (Robolectric's web view loads nothing: the test sends its form
            // and keeps its cookies as the web view does); a wrong password sets no cookie
            ActivityController<WebContentActivity> page = Robolectric.buildActivity(WebContentActivity.class, web).setup();
            WebView view = page.get().findViewById(R.id.web_view);
            assertTrue(post(server, "wrong").isEmpty());
            for (String c : post(server, MasiroLogin.PASSWORD)) CookieManager.getInstance().setCookie(LOGIN_URL, c);
            shadowOf(view).getWebViewClient().onPageFinished(view, LOGIN_URL);
            page.pause().stop().destroy();
            assertTrue(ph.isLoggedIn(HOST));

            // the form again: the site accepts the session
            login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(app, HOST)).setup().get();
            submit(login);
            assertEquals(app.getString(R.string.msg_login_success), ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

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

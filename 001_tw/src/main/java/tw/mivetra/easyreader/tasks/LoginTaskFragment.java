package tw.mivetra.easyreader.tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.CheckLoggedInResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.BusHelper;

/**
 * Headless fragment behind the login forms (ui.login.LoginFragment, the older ui.LoginFrag). The
 * plug-in takes no user name and password: a site is logged in by its web login page, whose cookies
 * the plug-in keeps. So the task asks the plug-in whether the site is logged in
 * (PluginsHelper.checkLoggedIn) and posts a Result on the bus; a failure leads the form to offer
 * the web login.
 */
public class LoginTaskFragment extends Fragment {

    private static final String TAG = LoginTaskFragment.class.getSimpleName();

    /** The plug-in's answer as the forms read it. */
    public static class LoginResult {
        public boolean err;
        public boolean unexpected;
        public boolean verify;
        public String errmsg;
    }

    public static class Result {
        public final LoginResult r;

        public Result(LoginResult r) {
            this.r = r;
        }

        public boolean hasError() {
            return r.err || r.unexpected || r.verify;
        }

        public boolean isVerify() {
            return r.verify;
        }

        public boolean isUnexpected() {
            return r.unexpected;
        }

        public String getErrmsg() {
            return r.errmsg;
        }
    }

    /**
     * Returns the fragment already under TAG if present, so a running login is not started twice.
     * The host comes as args.EXTRA_HOST (the older form: SITE).
     */
    public static LoginTaskFragment create(FragmentManager manager, Bundle args) {
        LoginTaskFragment f = (LoginTaskFragment) manager.findFragmentByTag(TAG);
        if (f == null) {
            f = new LoginTaskFragment();
            f.setArguments(args);
            manager.beginTransaction().add(f, TAG).commitAllowingStateLoss();
        }
        return f;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setRetainInstance(true);
        Bundle args = requireArguments();
        String host = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST", args.getString("tw.mivetra.easyreader.SITE"));
        Context ctx = requireContext().getApplicationContext();
        NovelApp.getIoExecutor().execute(() -> {
            Result ret = new Result(run(ctx, host));
            BusHelper.getInstance().post(ret);
            NovelApp.mainExecutor().execute(this::remove);
        });
    }

    static LoginResult run(Context ctx, String host) {
        LoginResult r = new LoginResult();
        String json = host == null ? null : PluginsHelper.getInstance(ctx).checkLoggedIn(host);
        CheckLoggedInResult c = json == null ? null : JsonUtils.get(json, CheckLoggedInResult.class);
        if (c == null) {
            r.unexpected = true;
        } else if (c.err || !c.loggedIn) {
            // no message of the plug-in's own: the form shows its generic failure text
            r.err = true;
            r.errmsg = c.errmsg;
        }
        return r;
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

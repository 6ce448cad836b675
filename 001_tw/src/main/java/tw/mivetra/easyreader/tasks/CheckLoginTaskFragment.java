/*
 * Resolves the site host from the arguments, then on the IO executor asks the plug-in for that
 * site's login state and parses the JSON answer. It posts a Result pairing the host with that
 * answer on the bus, then removes itself on the main thread. run never returns null: a null host,
 * a null reply or a null parse result all become a fresh answer with err set. Subscribers can
 * therefore read isErr without checking for null.
 */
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
 * Headless fragment that asks the plug-in whether a site is logged in before its search opens
 * (PluginsHelper.checkLoggedIn) and posts a Result with the answer and the host on the bus.
 */
public class CheckLoginTaskFragment extends Fragment {

    private static final String TAG = CheckLoginTaskFragment.class.getSimpleName();

    /**
     * The host travels with the answer so a subscriber can tell which site's check has come back.
     */
    public static class Result {
        public final String host;
        public final CheckLoggedInResult res;

        public Result(String host, CheckLoggedInResult res) {
            this.host = host;
            this.res = res;
        }

        public boolean isErr() {
            return res.err;
        }

        public String getErrmsg() {
            return res.errmsg;
        }

        public boolean isLoggedIn() {
            return res.loggedIn;
        }
    }

    /**
     * The host comes as args.BUNDLE_HOST (older forms: BUNDLE_HOST, SITE). A check already running
     * under TAG is not started again.
     */
    public static CheckLoginTaskFragment create(FragmentManager manager, Bundle args) {
        CheckLoginTaskFragment f = (CheckLoginTaskFragment) manager.findFragmentByTag(TAG);
        if (f == null) {
            f = new CheckLoginTaskFragment();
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
        // The keys are tried in order, fully qualified BUNDLE_HOST, then plain BUNDLE_HOST, then
        // SITE; each fallback is used only when the key before it is absent or holds null.
        String host = args.getString("tw.mivetra.easyreader.args.BUNDLE_HOST",
                args.getString("BUNDLE_HOST", args.getString("tw.mivetra.easyreader.SITE")));
        Context ctx = requireContext().getApplicationContext();
        NovelApp.getIoExecutor().execute(() -> {
            Result ret = new Result(host, run(ctx, host));
            BusHelper.getInstance().post(ret);
            NovelApp.mainExecutor().execute(this::remove);
        });
    }

    static CheckLoggedInResult run(Context ctx, String host) {
        String json = host == null ? null : PluginsHelper.getInstance(ctx).checkLoggedIn(host);
        CheckLoggedInResult c = json == null ? null : JsonUtils.get(json, CheckLoggedInResult.class);
        // A fallback answer with err set stands in when there was no host, no reply or no parsed
        // object, so the posted Result always holds an answer.
        if (c == null) {
            c = new CheckLoggedInResult();
            c.err = true;
        }
        return c;
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

/*
 * Shows the login form of the site named by the EXTRA_HOST extra, with that site's name as the
 * layout's title.
 */
package tw.mivetra.easyreader.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityLoginBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;

/**
 * Hosts LoginFragment for one site; on success the fragment returns RESULT_OK with the host.
 */
public class LoginActivity extends SimpleActivity<ActivityLoginBinding> {

    /**
     * createIntent returns this same intent under another name.
     */
    public static Intent newIntent(Context context, String host) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", host);
        return intent;
    }

    public static Intent createIntent(Context context, String host) {
        return newIntent(context, host);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The host from the intent drives both the title lookup and the fragment; a missing extra
        // passes null to both.
        String host = getIntent().getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST");
        ((ActivityLoginBinding) getBinding()).setTitle(PluginsHelper.getInstance(this).getNovelSiteName(host, false));

        FragmentManager fm = getSupportFragmentManager();
        // Added only on a first start; after recreation the restored fragment is kept.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, LoginFragment.newInstance(host)).commit();
        }
    }
}

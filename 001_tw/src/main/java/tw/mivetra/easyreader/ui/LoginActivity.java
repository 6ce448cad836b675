/*
 * Hosts LoginFrag for the site named in the SITE extra, with the site's display name as title.
 * When the site's plugin allows only web login, it jumps straight to WebContentActivity with the
 * site's mobile login URL; the menu offers the same jump. Either path finishes this activity, and
 * transitions are suppressed when leaving.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;

public class LoginActivity extends BaseActivity {

    private String site;

    /**
     * Sends the site, a login flag and the plugin's mobile login URL, then finishes so Back does
     * not return to this screen.
     */
    private void startWebLogin() {
        String loginURL = PluginsHelper.getInstance(this).getMobileLoginURL(site);

        Intent intent = new Intent(this, WebContentActivity.class);
        intent.putExtra("tw.mivetra.easyreader.SITE", site);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_LOGIN", true);
        intent.putExtra("tw.mivetra.easyreader.URL", loginURL);

        startActivity(intent);

        this.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // after the login, finish this activity
        // with result: the site
        site = getIntent().getStringExtra("tw.mivetra.easyreader.SITE");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.fragment_container);
        // Adds the fragment only on first creation; after recreation the FragmentManager already
        // holds it, so adding again would duplicate it.
        if (frag == null) {
            Bundle args = new Bundle();
            args.putString("tw.mivetra.easyreader.SITE", site);
            frag = new LoginFrag();
            frag.setArguments(args);
            FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.fragment_container, frag);
            trans.commit();
        }

        PluginsHelper helper = PluginsHelper.getInstance(this);
        String siteName = helper.getNovelSiteName(site);
        setTitle(siteName);

        // The fragment is still added first; the transition is turned off before leaving so this
        // screen never visibly appears.
        if (PluginsHelper.getInstance(this).isOnlyWebLogin(site)) {
            // no animation
            overridePendingTransition(0, 0);
            startWebLogin();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up arrow finishes without setting a result.
            case android.R.id.home: {
                this.finish();
                return true;
            }

            case R.id.menu_alt_login: {
                startWebLogin();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // no animation
    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation is removed only when the activity is really finishing.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
    }
}

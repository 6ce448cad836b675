package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivitySiteBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.IAdActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * One site: hosts the site's categories in R.id.fragment_container, with the site name as title.
 */
public class SiteActivity extends IAdActivity<SiteActVM, ActivitySiteBinding> {

    public static Intent newIntent(Context context, String host, String file) {
        Intent intent = new Intent(context, SiteActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", host);
        intent.putExtra("tw.mivetra.easyreader.args.SITE_FILE", file);
        return intent;
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new SiteActVM(getApplication(), PluginsHelper.getInstance(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_site;
    }

    /** The site's menu; its categories and novel-list pages show, hide and handle the items. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_site, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String host = intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST");
        String file = intent.getStringExtra("tw.mivetra.easyreader.args.SITE_FILE");
        setTitle(PluginsHelper.getInstance(this).getNovelSiteName(host, false));

        // After recreation the fragment manager restores the categories page.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, CategoriesFrag.newInstance(host, file)).commit();
        }
    }
}

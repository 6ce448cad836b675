package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;

/**
 * The online site list, opened from "my sites" to add sites.
 */
public class SitesActivity extends SimpleActivity<ActBasicBinding> {

    public static Intent newIntent(Context context) {
        return new Intent(context, SitesActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, OnlineSitesFrag.newInstance(false)).commit();
        }
    }
}

/*
 * Hosts FavsFragNew for one favorite category, which arrives as JSON in the intent extra, and
 * titles the screen with that category's name.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.dao.JsonUtils;

public class FavsActivity extends BaseActivity {

    private FavCat favCat;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_basic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar sb = getSupportActionBar();
        sb.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        favCat = JsonUtils.getFavCat(intent.getStringExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT"));

        FragmentManager fm = obtainFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        // The fragment is added only when the container is empty. After recreation the restored
        // fragment is kept instead of a second one being stacked. It gets a copy of all intent
        // extras as its arguments.
        if (f == null) {
            Bundle args = new Bundle(intent.getExtras());
            f = new FavsFragNew();
            f.setArguments(args);
            fm.beginTransaction().add(R.id.fragment_container, f).commit();
        }

        setTitle(favCat.name);
    }
}

/*
 * Hosts BookShelfFrag in the basic single-container layout with an up button. On first creation it
 * passes all of the launching intent's extras to the fragment as its arguments.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;

public class BookShelfActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_basic;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        i.getStringExtra("tw.mivetra.easyreader.EXTRA_PATH");

        FragmentManager fm = getActivityFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation the restored fragment is already in the container, so a new one is
        // added only when none is found, which avoids stacked duplicates.
        if (fragment == null) {
            Bundle args = new Bundle(i.getExtras());
            fragment = new BookShelfFrag();
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

}

/*
 * Headless fragment that holds one object across activity recreation. getOrCreate finds it by tag
 * or adds a new one, and setRetainInstance keeps the same instance alive, so data set before a
 * configuration change is still there after it.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class RetainFragment extends Fragment {

    private Object data = null;
    /**
     * A separate flag, so a stored null still counts as data having been set.
     */
    private boolean dataSet = false;

    public static RetainFragment getOrCreate(FragmentManager fm, String tag) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        // Reuse avoids adding a second holder under the same tag.
        if (fragment != null) return fragment;

        fragment = new RetainFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, tag);
        // commit is asynchronous, so find with this tag can return null until the transaction
        // runs, but the returned instance is usable at once.
        ft.commit();

        return fragment;
    }

    public static RetainFragment find(FragmentManager fm, String tag) {
        return (RetainFragment) fm.findFragmentByTag(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        // Unchecked: a wrong T fails with ClassCastException where the caller assigns the result.
        return (T) data;
    }

    public boolean hasData() {
        return dataSet;
    }

    public void setData(Object data) {
        this.data = data;
        dataSet = true;
    }

}

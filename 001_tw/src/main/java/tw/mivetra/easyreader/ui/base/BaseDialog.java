package tw.mivetra.easyreader.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * make app capable of showing dialog in fragment and ensure no duplicated entries of the dialog showed
 */
public abstract class BaseDialog extends DialogFragment {

    /**
     * Set only between onAttach and onDetach; null at any other time.
     */
    private Activity hostActivity;

    /**
     * @return tag name of the dialog
     */
    private String getTagName() {
        Bundle args = getArguments();
        int requestCode = -1;
        if (args != null) {
            requestCode = args.getInt("_requestcode", -1);
        }
        String name = getClass().getSimpleName();
        // For example, a dialog class named Foo with request code 3 gets tag "Foo_3"; a missing
        // code or -1 gives just "Foo".
        return requestCode != -1 ? name + '_' + requestCode : name; // C_0 will be different from C_1 when checking
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any fragment already under this tag blocks the show, so repeated calls display one
        // dialog.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            return;
        }

        // An IllegalStateException from the commit is swallowed and the dialog is simply not
        // shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ise) {
        }
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    /**
     * show dialog if there is no dialog is previous showed
     *
     * @param manager fragment manager
     */
    public final void showIfAbsent(FragmentManager manager) {
        show(manager, getTagName());
    }

    /**
     * show dialog if any of the tagName name supplied is NOT showed
     *
     * @param manager fragment manager
     * @param tagNames tagNames
     */
    public final void showUnlessAnyTagged(FragmentManager manager, String... tagNames) {
        // One tag found cancels the show; with no tagNames only the dialog's own tag is checked.
        for (String s : tagNames) {
            if (manager.findFragmentByTag(s) != null) {
                return;
            }
        }

        showIfAbsent(manager);
    }

    public final void showNowIfAbsent(FragmentManager manager) {
        Fragment prev = manager.findFragmentByTag(getTagName());
        if (prev != null) {
            return;
        }

        try {
            // showNow commits synchronously, so the dialog is in the manager before this returns.
            super.showNow(manager, getTagName());
        } catch (IllegalStateException ise) {
        }
    }

    /**
     * show dialog if any of the tagName name supplied is NOT showed
     *
     * @param manager fragment manager
     * @param tagNames tagNames
     */
    public final void showNowUnlessAnyTagged(FragmentManager manager, String... tagNames) {
        for (String s : tagNames) {
            if (manager.findFragmentByTag(s) != null) {
                return;
            }
        }

        showNowIfAbsent(manager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires an Activity context; any other context throws ClassCastException.
        hostActivity = (Activity)context;
    }

    @Override
    public void onDetach() {
        hostActivity = null;
        super.onDetach();
    }
}

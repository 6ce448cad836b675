/*
 * A fragment base that inflates a data-binding layout chosen by the subclass and only attaches to
 * a BaseActivity host. It tracks whether it was paused so that onReturnedFromPause runs on a
 * resume that follows a pause. That flag is also saved in and restored from instance state, so it
 * survives recreation. The host reference lives only between onAttach and onDetach.
 */
package tw.mivetra.easyreader.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

public abstract class BaseFrag<T extends ViewDataBinding> extends Fragment {

    /**
     * Set in onPause and cleared after the next onResume. It is also saved with the instance state
     * so that recreation keeps it.
     */
    private boolean paused = false;

    /**
     * Non-null only between onAttach and onDetach.
     */
    private BaseActivity hostActivity = null;
    protected T binding;

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * get overflow popup theme of the toolbar of the host activity
     *
     * @return toolbar menu popup theme
     */
    protected final int getThemeStyle() {
        // Valid only while attached; outside that window hostActivity is null.
        return hostActivity.getThemeStyle();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Rejects any other host, so hostActivity can always be cast and used for theme lookups.
        if (!(context instanceof BaseActivity)) {
            throw new IllegalArgumentException("Not BaseActivity<T>");
        }

        hostActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        hostActivity = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The very first resume of a new fragment skips the callback, because paused starts as
        // false.
        if (paused) {
            onReturnedFromPause();
        }
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is built from the runtime class name, for example "ReaderFrag_mPaused".
        outState.putBoolean(getClass().getSimpleName() + "_mPaused", paused);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs before onResume, so a fragment recreated while paused fires
            // onReturnedFromPause on its first resume.
            paused = savedInstanceState.getBoolean(getClass().getSimpleName() + "_mPaused");
        }
    }

    /**
     * callback for onResume() comes from onPause() (aka. user returned to this fragment)
     */
    protected void onReturnedFromPause() {
    }

}

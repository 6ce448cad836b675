/*
 * Common base for data-bound fragments. onCreateView inflates getLayoutId, lets the subclass see
 * the binding, then ties it to the view lifecycle; onViewCreated subscribes to the view model's
 * toast and snackbar messages and flushes pending bindings. The view model is fetched through
 * ViewModelProvider, keyed by the class of the instance createViewModel returns, with
 * getViewModelArgs also given to the factory. A pause flag lets subclasses react to returning from
 * pause, and the destroyed flag tracks whether the view is gone.
 */
package tw.mivetra.easyreader.ui.share.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.ui.share.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BaseFrag<T extends BaseViewModel, V extends ViewDataBinding>
    extends Fragment {

    /**
     * Set in onCreateView and nulled in onDestroyView.
     */
    protected V binding;
    /**
     * Keeps the last toast so a new message cancels it instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * True from onPause until the next onResume, so the first resume after creation does not count
     * as a return.
     */
    private boolean wasPaused = false;
    private boolean destroyed = false;

    // override me
    protected abstract BaseViewModel createViewModel();

    // override me
    protected Bundle getViewModelArgs() {
        // Null means the factory receives no extra arguments.
        return null;
    }

    // override me
    protected abstract int getLayoutId();

    // override me
    protected abstract void onBindingCreated(V binding);

    // override me
    protected void onReturnFromPause() {

    }

    private void showToast(String s) {
        if (toast != null) {
            toast.cancel();
        }
        toast = UiUtils.showToastText(getContext(), s);
    }

    private void showSnackbar(String s) {
        UiUtils.showSimpleSnackbar(getView(), s);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Reset because the same instance can build a new view after onDestroyView set it true.
        destroyed = false;
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
        onBindingCreated(binding);
        binding.setLifecycleOwner(getViewLifecycleOwner());
        return binding.getRoot();
    }

    protected void observeViewModel() {
        getViewModel().getToastMessage().observe(getViewLifecycleOwner(), this::showToast);
        getViewModel().getSnackbarMessage().observeMessages(getViewLifecycleOwner(), this::showSnackbar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses that extend observeViewModel, such as ActionModeFragment, get their observers
        // attached here.
        observeViewModel();
        binding.executePendingBindings();
    }

    protected final V getBinding() {
        return binding;
    }

    protected T getViewModel() {
        // Builds a new instance on every call just to learn its class; ViewModelProvider returns
        // any existing view model of that class scoped to this fragment.
        BaseViewModel viewModel = createViewModel();
        Class<BaseViewModel> cls = (Class<BaseViewModel>) viewModel.getClass();
        ViewModelProvider.Factory factory = new ViewModelProviderFactory(this, getViewModelArgs(),
                viewModel);
        return (T) new ViewModelProvider(this, factory).get(cls);
    }

    protected final void setTitle2(CharSequence title) {
        // Uses the support action bar when available, falling back to the activity title when the
        // host has no bar or is not AppCompat.
        Activity activity = requireActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            } else {
                activity.setTitle(title);
            }
        } else {
            activity.setTitle(title);
        }
    }

    protected final void setSubtitle(CharSequence subtitle) {
        // 有可能activity是FragmentActivity
        FragmentActivity activity = requireActivity();
        // Unlike setTitle2, there is no fallback: without a support action bar, the subtitle is
        // dropped.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setSubtitle(subtitle);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            onReturnFromPause();
        }
        wasPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        destroyed = true;
    }

    /**
     * ActionModeFragment checks this to avoid calling the view model after the view is gone.
     */
    protected final boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

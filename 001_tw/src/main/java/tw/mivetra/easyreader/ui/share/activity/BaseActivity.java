/*
 * Base activity that inflates a data-binding layout, sets an optional toolbar as the action bar,
 * and keeps one ViewModel per activity through ViewModelProvider. Subclasses supply the layout id
 * and a ViewModel instance. onCreate binds the layout and creates the ViewModel, then onPostCreate
 * calls observeViewModel so toast and snackbar messages from the ViewModel reach the screen. A
 * paused flag lets subclasses tell a return from the background apart from the first resume.
 */
package tw.mivetra.easyreader.ui.share.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModelProvider;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.sync.SyncAgentWork;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.ui.share.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BaseActivity<T extends BaseViewModel, V extends ViewDataBinding> extends AppCompatActivity {

    private ViewDataBinding binding;
    private Toolbar toolbar;
    private Toast toast;
    private boolean paused = false;

    /**
     * Creates and returns the SAME ViewModel instance.
     */
    protected final T obtainViewModel() {
        // ViewModelProvider returns the instance already stored under this class and consults the
        // factory only when none exists, so repeated calls yield the same ViewModel even though a
        // new candidate is built each time.
        BaseViewModel viewModel = createViewModel();
        Class clazz = viewModel.getClass();
        ViewModelProviderFactory factory =
                new ViewModelProviderFactory<>(this, getFactoryArgs(), viewModel);

        return (T) new ViewModelProvider(this, factory).get(clazz);
    }

    protected final void setSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    protected abstract BaseViewModel createViewModel();

    protected final ViewDataBinding getBinding() {
        return binding;
    }

    protected Bundle getFactoryArgs() {
        return null;
    }

    protected abstract @LayoutRes int getLayoutId();

    protected final Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context before super makes the locale apply to every resource lookup
        // of this activity.
        newBase = UiUtils.createLocaleContext(newBase, false);
        super.attachBaseContext(newBase);
    }

    protected void onResumedFromPause() {}

    /**
     * <div class="funcdesc">
     * register livedata observers here
     * </div>
     */
    protected void observeViewModel() {
        // Subclasses that override this should call super, or toast and snackbar messages stop
        // showing.
        obtainViewModel().getToastMessage().observe(this, this::showToast);
        obtainViewModel().getSnackbarMessage().observeMessages(this, this::showSnackbar);
    }

    protected final void showToast(String msg) {
        // Cancelling the previous toast makes a new message replace it instead of waiting behind
        // it.
        if (toast != null) {
            toast.cancel();
        }

        toast = UiUtils.showToastText(this, msg);
    }

    protected final void showToastById(int id) {
        showToast(getString(id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so views inflated afterwards pick it up.
        UiUtils.applyCompatTheme(this, false);
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, getLayoutId());
        // Without a lifecycle owner, LiveData used in binding expressions would not update the
        // layout.
        binding.setLifecycleOwner(this);

        View view = binding.getRoot();
        toolbar = view.findViewById(R.id.toolbar);

        // Layouts without a view of this id get no support action bar, so setTitle falls back to
        // the window title and setSubtitle does nothing.
        if (toolbar != null) {
            toolbar.setPopupTheme(UiUtils.getThemeStyle(this));
            setSupportActionBar(toolbar);
        }

        obtainViewModel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected final void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        observeViewModel();
        binding.executePendingBindings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume after creation sees paused as false, so onResumedFromPause runs only
        // when returning from a pause.
        if (paused) {
            onResumedFromPause();
        }

        paused = false;
    }

    protected final void scheduleSync() {
        if (NovelApp.isSyncEnabled()) {
            SyncAgentWork.enqueue(getApplicationContext());
        }
    }

    @Override
    public final void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    private void showSnackbar(String msg) {
        UiUtils.showSimpleSnackbar(binding.getRoot(), msg);
    }
}

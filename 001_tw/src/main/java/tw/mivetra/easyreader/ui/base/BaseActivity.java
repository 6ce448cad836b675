package tw.mivetra.easyreader.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Base activity that inflates getLayoutId() through data binding into binding, installs a view
 * with id toolbar as the action bar, and reports returns from pause to subclasses.
 */
public abstract class BaseActivity<T extends ViewDataBinding> extends AppCompatActivity {

    /**
     * Both arrays are indexed by the current menu text size, 0 smallest to 3 largest, and must
     * keep the same order and length; a size outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] darkToolbarThemes = new int[]{
            R.style.toolbar_theme_overlay_dark_small, // 0
            R.style.toolbar_theme_overlay_dark, // 1
            R.style.toolbar_theme_overlay_dark_large,// 2
            R.style.toolbar_theme_overlay_dark_very_large};// 3
    private static final int[] lightToolbarThemes = new int[]{
            R.style.toolbar_theme_overlay_light_small, // 0
            R.style.toolbar_theme_overlay_light, // 1
            R.style.toolbar_theme_overlay_light_large, // 2
            R.style.toolbar_theme_overlay_light_very_large}; // 3

    private boolean paused = false;

    /**
     * common views binding
     */
    protected T binding;

    /**
     * setup toolbar as the action bar
     */
    private void setupToolbar() {
        // A layout without a toolbar view simply gets no action bar; nothing fails.
        Toolbar tb = binding.getRoot().findViewById(R.id.toolbar);
        if (tb == null) return;

        setSupportActionBar(tb);
    }

    /**
     * update popup theme of the toolbar if it present in layout (detect by id toolbar)
     */
    private void updatePopupTheme() {
        Toolbar tb = binding.getRoot().findViewById(R.id.toolbar);
        if (tb == null) return;
        int menuTextSize = PrefsUtils.getCurMenuTextSize(this);
        boolean isDark = PrefsHelper.getInstance(this).app_cur_dark_theme();
        // For example, size 2 with the dark theme gives toolbar_theme_overlay_dark_large.
        int popupTheme = isDark ? darkToolbarThemes[menuTextSize] : lightToolbarThemes[menuTextSize];
        tb.setPopupTheme(popupTheme);
    }

    /**
     * get overflow popup theme of the toolbar<br/>
     * call after {@link #setContentView(int)}
     *
     * @return toolbar menu popup theme
     */
    public final int getThemeStyle() {
        // Same lookup as updatePopupTheme, but it needs neither binding nor a toolbar in the
        // layout.
        int menuTextSize = PrefsUtils.getCurMenuTextSize(this);
        boolean isDark = PrefsHelper.getInstance(this).app_cur_dark_theme();
        return isDark ? darkToolbarThemes[menuTextSize] : lightToolbarThemes[menuTextSize];
    }

    /**
     * layout for this activity
     *
     * @return layout id
     */
    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    protected void attachBaseContext(Context base) {
        // Every activity context passes through UiUtils.wrapContext before AppCompat sees it.
        super.attachBaseContext(UiUtils.createLocaleContext(base, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and before inflation, so the inflated
        // views pick it up.
        UiUtils.applyTheme(this, false);

        super.onCreate(savedInstanceState);

        // set content view of this activity
        binding = DataBindingUtil.setContentView(this, getLayoutId());
        // Both calls read binding, so they must follow setContentView; onInitView runs last and
        // can rely on binding and the action bar.
        setupToolbar();
        updatePopupTheme();
        // init view
        onInitView(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes this activity instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * initialize views<br/>
     * should call after {@link #binding} set
     *
     * @param savedInstanceState savedInstanceState
     */
    protected void onInitView(@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Flushes pending binding expressions once the subclass has finished its onCreate work.
        binding.executePendingBindings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // fromPause is false on the first resume after creation and true on every later one; the
        // flag is reset only after the callback.
        onReturnedFromPause(paused);
        paused = false;
    }

    /**
     * callback for onResume() comes from onPause() (aka. user returned to this activity)
     *
     * @param fromPause true if comes from onPause()
     */
    protected void onReturnedFromPause(boolean fromPause) {
    }
}

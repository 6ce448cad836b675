/*
 * Base fragment for a chapter list. It places the nav help button and side bar, pads the content
 * area to fit fullscreen, status bar, display cutout and ad banner settings, and turns the view
 * model's search hits into list scrolls and progress reports. onViewCreated records the layout's
 * base paddings, then schedules an insets update right away or once the window's decor view is
 * attached. Later triggers go through the same delayed update: a configuration change, a change to
 * the fullscreen preference, and a return from pause. Each update rebuilds the padding from the
 * recorded base values.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragmentChaptersBinding;
import tw.mivetra.easyreader.models.event.NavHelpEvent;
import tw.mivetra.easyreader.ui.ListViewFragment;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

public abstract class BaseChaptersFrag<B extends BaseChaptersFragVM<?>> extends ListViewFragment<B, FragmentChaptersBinding> {

    /**
     * Set only when the host implements OnBannerListener and the subclass wants a banner;
     * otherwise it stays null, so every use checks for null first.
     */
    private OnBannerListener bannerListener = null;
    /**
     * The host is cast unconditionally in onAttach, so a host that does not implement
     * OnWebSearchListener fails there with a ClassCastException.
     */
    private OnWebSearchListener webSearchListener = null;
    /**
     * The content view's padding as inflated, recorded once in onViewCreated; applyInsets always
     * starts from these, so repeated updates never stack extra padding.
     */
    private int paddingLeft,paddingRight,paddingTop,paddingBottom;

    private void savePaddings() {
        paddingTop = getBinding().content.getPaddingTop();
        paddingBottom = getBinding().content.getPaddingBottom();
        paddingRight = getBinding().content.getPaddingRight();
        paddingLeft = getBinding().content.getPaddingLeft();
    }

    private void setupNavHelpClick() {
        if (getBinding() != null) {
            getBinding().navHelp.setOnClickListener(this::onNavHelpClick);
        }
    }

    /**
     * called when the nav help btn is clicked,
     * if th necessary, override this in the implementions
     */
    protected void onNavHelpClick(View view) {
        // Posts an event with showHelp set on the app bus; this method does not show the help
        // itself, the event's subscriber does.
        NavHelpEvent ev = new NavHelpEvent();
        ev.showHelp = true;
        BusHelper.getInstance().post(ev);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both conditions must hold; shouldShowBanner() is asked here once, at attach time.
        if (context instanceof OnBannerListener && shouldShowBanner()) {
            this.bannerListener = (OnBannerListener) context;
        }

        this.webSearchListener = (OnWebSearchListener) context;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation affects the landscape side margins and the insets, so the padding is
        // recomputed.
        scheduleInsetsUpdate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the attach listener added in onViewCreated; if it was never added, the call does
        // nothing.
        getActivity().getWindow().getDecorView().removeOnAttachStateChangeListener(attachStateListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.bannerListener = null;
        this.webSearchListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The observer is bound to the view lifecycle and forwards each changed key to
        // onPrefChanged.
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(spref,key -> {
            onPrefChanged(key);
        }));

        // drawer 不在左边时，nav help button 和 side bar 移到右边
        if (!PrefsHelper.getInstance(getContext()).isDrawerPositionLeft()) {
            // Swaps start alignment for end alignment so the button sits on the opposite side.
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) getBinding().navHelp.getLayoutParams();
            l.removeRule(RelativeLayout.ALIGN_PARENT_START);
            l.addRule(RelativeLayout.ALIGN_PARENT_END);
            getBinding().navHelp.setLayoutParams(l);

            // The side bar moves to the end edge, staying vertically centred.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getBinding().sideBar.getLayoutParams();
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            getBinding().sideBar.setLayoutParams(lp);
        }

        // Recorded before any insets are applied, so these are the untouched layout values.
        savePaddings();
        showNavButton();

        // Root window insets are only available once the decor view is attached, so the update
        // waits for attachment if needed.
        View decorView = getActivity().getWindow().getDecorView();
        if (decorView.isAttachedToWindow()) {
            scheduleInsetsUpdate();
        } else {
            decorView.addOnAttachStateChangeListener(attachStateListener);
        }
    }

    /**
     * 检查 fullscreen 设定
     */
    protected boolean isBannerAllowed() {
        // Returns the fullscreen preference. When it is false, applyInsets hides the time and
        // status views and uses only the base paddings.
        return PrefsHelper.getInstance(requireContext()).isFullscreen();
    }

    protected abstract boolean shouldShowBanner();

    /**
     * Waits for the decor view to attach before the first insets update; it is removed in
     * onDestroyView.
     */
    private final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            scheduleInsetsUpdate();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {}
    };

    private void onPrefChanged(String key) {
        // Only the fullscreen key triggers a relayout; changes to other keys are picked up at the
        // next config change or resume.
        if ("prefs_readings_fullscreen".equals(key)) {
            scheduleInsetsUpdate();
        }
    }

    /**
     * For example, with 16 px base side padding, in landscape outside status bar mode, each side
     * gets 16 px plus 12 dp. If a cutout is present and banner handling is possible, each side
     * becomes the larger of that value and the cutout inset.
     */
    private void applyInsets() {
        // The update runs from a delayed post, so the fragment may already be destroyed by then.
        if (isDestroyed()) { return; }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getActivity().getWindow().getDecorView());
        // Falls back to 0 when no root insets are available.
        int statusTop = insets != null ? insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars()).top : 0;
        int l = paddingLeft, r = paddingRight, t = paddingTop, b = paddingBottom;
        if (isBannerAllowed()) {
            // Cutout handling starts from the user's cutout preference and can only be switched
            // off below.
            boolean bannerPossible = PrefsHelper.getInstance(getContext()).isDisplayCutOff();
            // 是否 statusbar 模式
            if (PrefsHelper.getInstance(getContext()).isStatusBar()) {
                // In status bar mode the in-layout time and status views are hidden and cutout
                // handling is disabled.
                getBinding().time.setVisibility(View.GONE);
                getBinding().statusInfo.setVisibility(View.GONE);
                bannerPossible = false;
            } else {
                getBinding().time.setVisibility(View.VISIBLE);
                getBinding().statusInfo.setVisibility(View.VISIBLE);
                getBinding().time.setText(TimeUtils.getCurrentTimeText());
            }
            // if ad(banner) enabled, then cutoff banner not possible
            if (bannerPossible && shouldShowBanner() && bannerListener != null && bannerListener.isAdEnabled()) { bannerPossible = false; }
            DisplayCutoutCompat cutout = insets != null ? insets.getDisplayCutout() : null;

            // save some space in landscape when not in statusbar mode.
            // 另外当有缺角显示的时候也空出一些
            if (UiUtils.isLandscape(getActivity()) && !PrefsHelper.getInstance(getContext()).isStatusBar() || (null != cutout && bannerPossible)) {
                l += UiUtils.dpToPx(getContext(), 12);
                r += UiUtils.dpToPx(getContext(), 12);
            }

            // cutout detection
            if (null != cutout && bannerPossible) {
                // Cutout insets only widen the padding (max), never shrink it below the 12 dp
                // margin.
                Rect cut = UiUtils.getCutoutInsets(UiUtils.getUsableScreenWidth(getActivity()), cutout);
                l = Math.max(l, cut.left);
                r = Math.max(r, cut.right);
            } else {
                // Without cutout handling, the top gets the system bar height only in immersive
                // mode plus status bar mode with no ad. An ad of position type 1 clears top; any
                // other ad type sets middle, so an ad always suppresses the top inset.
                boolean top = PrefsHelper.getInstance(getContext()).isImmersiveMode();
                boolean middle = false;
                if (shouldShowBanner() && bannerListener != null && bannerListener.isAdEnabled()) {
                    if (PrefsHelper.getInstance(getContext()).isAdPosType1()) { top = false; } else { middle = true; }
                }
                if (top && PrefsHelper.getInstance(getContext()).isStatusBar() && !middle) {
                    t += statusTop;
                }
            }
        } else {
            // banner not allowed
            getBinding().time.setVisibility(View.GONE);
            getBinding().statusInfo.setVisibility(View.GONE);
        }

        // Padding is set from the recomputed values every time, never added to the current
        // padding.
        getBinding().content.setPadding(l, t, r, b);
    }

    private void scheduleInsetsUpdate() {
        if (getBinding() == null) { return; }
        // Runs applyInsets 50 ms later on the root view. Several triggers are not merged, but each
        // run recomputes from the base paddings, so repeats give the same result. It is skipped
        // once the binding is gone.
        getBinding().getRoot().postDelayed(this::applyInsets, 50L);
    }

    @Override
    protected void onReturnFromPause() {
        super.onReturnFromPause();

        // Also re-reads the chapter number and date visibility settings, which may have changed
        // while paused.
        scheduleInsetsUpdate();
        getViewModel().reloadPrefs();
    }

    @Override
    protected void onBindingCreated(FragmentChaptersBinding binding) {
        binding.setViewModel(getViewModel());
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        getViewModel().getPositionEvent().observe(getViewLifecycleOwner(), this::onChapterSelected);
    }

    /**
     * position indexes the search hits, and a negative value means there are no hits. For example,
     * with hits [5, 12, 40] and position 1, the list scrolls to item 12 and progress is reported
     * as (1, 3). A non-null listener is needed, which holds between attach and detach.
     */
    private void onChapterSelected(Integer position) {
        if (position >= 0) {
            int pos = getViewModel().getPositionAt(position);
            onChapterChanged(pos);
            scrollToPositionDelayed(pos, true, 0, false);
            webSearchListener.onSearchProgress(position, getViewModel().getPositionCount());
        } else {
            webSearchListener.onSearchProgress(0, 0);
        }
    }

    /**
     * Hook called with the list position before scrolling; the default does nothing.
     */
    protected void onChapterChanged(int pos) {

    }

    /**
     * Makes the nav help button visible and wires its click; does nothing when there is no binding
     * yet.
     */
    private void showNavButton() {
        if (getBinding() != null) {
            getBinding().navHelp.setVisibility(View.VISIBLE);
            setupNavHelpClick();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chapters;
    }

}

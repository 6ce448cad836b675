package tw.mivetra.easyreader.ui.novel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import tw.mivetra.easyreader.R;

/**
 * Drives a DrawerArrowDrawable from drawer events. On the start side it replaces the toolbar
 * navigation icon. On the end side it adds its own button, because the toolbar's navigation slot
 * sits at the start.
 */
public abstract class MyDrawerToggle implements DrawerLayout.DrawerListener {

	public interface Delegate {

		/**
		 * Set the Action Bar's up indicator drawable and content description.
		 *
		 * @param upDrawable     - Drawable to set as the up indicator
		 * @param contentDescRes - Content description to set
		 */
		void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes);

		/**
		 * Set the Action Bar's up content description.
		 *
		 * @param contentDescRes - Content description to set
		 */
		void setActionBarDescription(int contentDescRes);

		/**
		 * Returns the drawable to be used as up indicator
		 *
		 * @return the drawable to be used as up indicator
		 */
		Drawable getThemeUpIndicator();

		/**
		 * Return the {@link Context} of the action bar.
		 *
		 * @return A context that will have the appropriate theme to be used to inflate
		 * an action bar
		 */
		Context getActionBarThemedContext();

	}

	static class ToolbarCompatDelegate implements Delegate {

		final Toolbar toolbar;
		final Drawable navigationIcon;
		final CharSequence navigationDescription;

		ToolbarCompatDelegate(Toolbar toolbar) {
			this.toolbar = toolbar;
			// The toolbar's own icon and description are kept so they can be restored when the
			// indicator is disabled.
			navigationIcon = toolbar.getNavigationIcon();
			navigationDescription = toolbar.getNavigationContentDescription();
		}

		@Override
		public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
			toolbar.setNavigationIcon(upDrawable);
			setActionBarDescription(contentDescRes);
		}

		@Override
		public void setActionBarDescription(int contentDescRes) {
			// 0 means no resource, so the toolbar's original description is restored.
			if (contentDescRes == 0) {
				toolbar.setNavigationContentDescription(navigationDescription);
			} else {
				toolbar.setNavigationContentDescription(contentDescRes);
			}
		}

		@Override
		public Drawable getThemeUpIndicator() {
			return navigationIcon;
		}

		@Override
		public Context getActionBarThemedContext() {
			return toolbar.getContext();
		}

	}

	private final Delegate delegate;
	private final int gravity;
	private final int openDescriptionRes;
	private final int closeDescriptionRes;
	private final DrawerLayout drawerLayout;
	private final boolean isStart;

	private DrawerArrowDrawable arrowDrawable;
	private Drawable upIndicator;

	private boolean slideEnabled = true;
	boolean indicatorEnabled = true;

	/**
	 * Drawer toggle constructor
	 *
	 * @param activity               The {@link Activity} hosting the {@link DrawerLayout}.
	 * @param drawerLayout           The {@link DrawerLayout} to link to the toolbar.
	 * @param toolbar                The {@link Toolbar} holding the toggle button.
	 * @param drawerOpenDescRes      A {@code String} resource to describe the "open drawer" action
	 *                               for accessibility.
	 * @param drawerCloseDescRes     A {@code String} resource to describe the "close drawer" action
	 *                               for accessibility.
	 * @param isStart                Start or end side
	 */
	public MyDrawerToggle(Activity activity,
						  DrawerLayout drawerLayout,
						  Toolbar toolbar,
						  int drawerOpenDescRes,
						  int drawerCloseDescRes,
						  boolean isStart) {

		delegate = new ToolbarCompatDelegate(toolbar);

		if (isStart) {
			gravity = Gravity.START;
		} else {
			gravity = Gravity.END;
		}

		this.isStart = isStart;
		this.drawerLayout = drawerLayout;
		openDescriptionRes = drawerOpenDescRes;
		closeDescriptionRes = drawerCloseDescRes;
		// Built from the toolbar's context so the arrow takes the toolbar's theme.
		arrowDrawable = new DrawerArrowDrawable(delegate.getActionBarThemedContext());

		// Start Navigation icon options
		if (isStart) {
			arrowDrawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_START);

			toolbar.setNavigationOnClickListener(v -> onNavClick(v));
		} else {
			arrowDrawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_END);

			AppCompatImageButton btn = new AppCompatImageButton(delegate.getActionBarThemedContext(), null,
					R.attr.toolbarNavigationButtonStyle);
			// This button is never swapped for the up indicator. Disabling the indicator only
			// makes its clicks do nothing.
			toolbar.addView(btn, new Toolbar.LayoutParams(Gravity.END));
			btn.setImageDrawable(arrowDrawable);
			btn.setOnClickListener(v -> onButtonClick(v));
		}

		upIndicator = loadUpIndicator();
	}

	private void onNavClick(View v) {
		if (indicatorEnabled) {
			toggleDrawer();
		}
	}

	private void onButtonClick(View v) {
		if (indicatorEnabled) {
			toggleDrawer();
		}
	}

	private void setArrowProgress(float progress) {

		// The mirror flips only at the end points, never mid-slide, so the arrow keeps its
		// orientation while dragging.
		if (progress == 1) {
			arrowDrawable.setVerticalMirror(true);
		} else if (progress == 0) {
			arrowDrawable.setVerticalMirror(false);
		}

		arrowDrawable.setProgress(progress);
	}

	public void setIndicatorEnabled(boolean enabled) {
		if (enabled != indicatorEnabled) {

			// Only the start side swaps the toolbar icon. The flag is updated on both sides so
			// either button's clicks are ignored while disabled.
			if (isStart) {
				if (enabled) {
					setUpIndicator(arrowDrawable, drawerLayout.isDrawerOpen(gravity)
							? closeDescriptionRes : openDescriptionRes);
				} else {
					setUpIndicator(upIndicator, 0);
				}
			}

			indicatorEnabled = enabled;
		}
	}

	public void syncState() {

		// Sets the arrow and description from the drawer's current state, for changes that
		// happened without the listener seeing them.
		if (drawerLayout.isDrawerOpen(gravity)) {
			setArrowProgress(1);
		} else {
			setArrowProgress(0);
		}

		if (indicatorEnabled && isStart) {
			setUpIndicator(arrowDrawable, drawerLayout.isDrawerOpen(gravity)
					? closeDescriptionRes : openDescriptionRes);
		}
	}

	void toggleDrawer() {
		final int lockMode = drawerLayout.getDrawerLockMode(gravity);

		// A partly visible drawer counts as open, so a toggle during a slide closes it. A
		// locked-open drawer is never closed, and a locked-closed one is never opened.
		if (drawerLayout.isDrawerVisible(gravity) && (lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN)) {
			drawerLayout.closeDrawer(gravity);
		} else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
			drawerLayout.openDrawer(gravity);
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		setArrowProgress(1);

		if (indicatorEnabled) {
			setDescription(closeDescriptionRes);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		setArrowProgress(0);

		if (indicatorEnabled) {
			setDescription(openDescriptionRes);
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

		if (slideEnabled) {
			// The offset is clamped to 0..1. With sliding disabled the arrow stays at 0 during
			// drags, but open and close events still set it.
			setArrowProgress(Math.min(1f, Math.max(0, slideOffset)));
		} else {
			setArrowProgress(0);
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	Drawable loadUpIndicator() {
		return delegate.getThemeUpIndicator();
	}

	void setDescription(int contentDescRes) {
		delegate.setActionBarDescription(contentDescRes);
	}

	void setUpIndicator(Drawable upDrawable, int contentDescRes) {
		delegate.setActionBarUpIndicator(upDrawable, contentDescRes);
	}
}

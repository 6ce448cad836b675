/*
 * Holds three buttons and a launcher icon of a bound layout plus the SplashActVM that drives them;
 * the concrete subclass receives the views through the constructor and implements setViewModel.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.SplashActVM;

public abstract class ActivitySplashBinding extends ViewDataBinding {
  public final Button startButton;

  public final Button settingsButton;

  public final Button skipButton;

  public final ImageView launcherIcon;

  /**
   * Null until setViewModel runs; the subclass reads it again on each pass and on each click.
   */
  protected SplashActVM mViewModel;

  protected ActivitySplashBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button startButton, Button settingsButton, Button skipButton, ImageView launcherIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.startButton = startButton;
    this.settingsButton = settingsButton;
    this.skipButton = skipButton;
    this.launcherIcon = launcherIcon;
  }

  public abstract void setViewModel(SplashActVM viewModel);
}

/*
 * Holds the restore button, menu button and status text of a bound layout, together with the
 * RestoreActVM they display; a concrete subclass passes the views into the constructor and
 * implements setViewModel.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.deeplink.RestoreActVM;

public abstract class ActivityRestoreBinding extends ViewDataBinding {
  public final Button restoreButton;

  public final Button buttonMenu;

  public final TextView statusText;

  /**
   * Null until setViewModel is called; the subclass reads it on each binding pass and again at
   * click time.
   */
  protected RestoreActVM mViewModel;

  protected ActivityRestoreBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button restoreButton, Button buttonMenu, TextView statusText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.restoreButton = restoreButton;
    this.buttonMenu = buttonMenu;
    this.statusText = statusText;
  }

  public abstract void setViewModel(RestoreActVM viewModel);
}

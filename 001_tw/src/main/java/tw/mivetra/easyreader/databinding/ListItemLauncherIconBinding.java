/*
 * Gives typed access to the launcher-icon list row, with its icon and title views, and inflates
 * that row from R.layout.list_item_launcher_icon through the data binding library.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class ListItemLauncherIconBinding extends ViewDataBinding {
  @NonNull
  public final ImageView listItemIcon;

  @NonNull
  public final TextView title;

  /**
   * The views come from the subclass constructor after the layout is mapped, and _localFieldCount
   * is the number of observed data slots.
   */
  protected ListItemLauncherIconBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView listItemIcon, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listItemIcon = listItemIcon;
    this.title = title;
  }

  @NonNull
  public static ListItemLauncherIconBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent set on DataBindingUtil, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  public static ListItemLauncherIconBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding cast to this type.
    return ViewDataBinding.<ListItemLauncherIconBinding>inflateInternal(inflater, R.layout.list_item_launcher_icon, root, attachToRoot, component);
  }
}

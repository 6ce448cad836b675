/*
 * Declares the view references and the view-model slot for the plugin update screen; the subclass
 * decides how setViewModel turns model values into the button and text view state.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.PluginsUpdateFragVM;

public abstract class FragmentPluginsupdateBinding extends ViewDataBinding {
  /**
   * Read by the subclass in each binding pass and click callback.
   */
  protected PluginsUpdateFragVM mViewModel;

  public final Button button;

  public final TextView textView;

  protected FragmentPluginsupdateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.textView = textView;
  }

  public abstract void setViewModel(PluginsUpdateFragVM viewModel);
}

/*
 * Declares the seven views of a download-queue row and its bindable DLQueueData and
 * DLMgrViewModel, leaving the setters to the concrete subclass. The static inflate methods inflate
 * R.layout.list_item_dl_queue and cast the result to this type; the three-argument form passes
 * DataBindingUtil's default component.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.ui.main.DLMgrViewModel;

public abstract class ListItemDlQueueBinding extends ViewDataBinding {
  @NonNull
  public final TextView failedView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageView pauseView;

  @NonNull
  public final TextView percentView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView retryView;

  @NonNull
  public final TextView succeedView;

  /**
   * In the implementation, every value the row displays comes from this item.
   */
  @Bindable
  protected DLQueueData mQueueData;

  /**
   * In the implementation, the view model is read only when a click arrives, never while views are
   * being bound.
   */
  @Bindable
  protected DLMgrViewModel mViewModel;

  /**
   * The subclass passes the views that mapBindings found in exactly this parameter order, and each
   * is stored once in a final field.
   */
  protected ListItemDlQueueBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView failedView, LinearLayout layout, ImageView pauseView, TextView percentView,
      ProgressBar progressBar, TextView retryView, TextView succeedView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.failedView = failedView;
    this.layout = layout;
    this.pauseView = pauseView;
    this.percentView = percentView;
    this.progressBar = progressBar;
    this.retryView = retryView;
    this.succeedView = succeedView;
  }

  public abstract void setQueueData(@Nullable DLQueueData QueueData);

  public abstract void setViewModel(@Nullable DLMgrViewModel ViewModel);

  @NonNull
  public static ListItemDlQueueBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ListItemDlQueueBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (ListItemDlQueueBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_dl_queue, root, attachToRoot, bindingComponent);
  }
}

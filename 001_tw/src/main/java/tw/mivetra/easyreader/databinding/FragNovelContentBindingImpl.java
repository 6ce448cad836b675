/*
 * Implements the novel content binding: it locates twelve views, nests the progress-loading layout
 * as a child binding, and ties the loading-state LiveData from BaseNovelContentFragVM to the
 * visibility of a progress bar that has no public field. Changes are recorded as bits in
 * mDirtyFlags and applied in executeBindings, which also runs the child binding's pending work.
 * Invalidation, the pending-binding check and the lifecycle owner are forwarded to the child so
 * both bindings stay in step.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentFragVM;

public class FragNovelContentBindingImpl extends FragNovelContentBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // The root view (index 0) includes include_progress_loading, whose binding goes in slot 2 of
    // the 12-entry array; the ids below fill slots 3 to 11, leaving slot 1 for the progress bar,
    // which has no entry here.
    sIncludes = new ViewDataBinding.IncludedLayouts(12);
    sIncludes.setIncludes(0, 
      new String[] {"include_progress_loading"},
      new int[] {2},
      new int[] {R.layout.include_progress_loading});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.layout_chapter_container, 3);
    sViewsWithIds.put(R.id.textview_chapter_title, 4);
    sViewsWithIds.put(R.id.textview_chapter_scrolly_percent, 5);
    sViewsWithIds.put(R.id.textview_clock, 6);
    sViewsWithIds.put(R.id.textview_battery, 7);
    sViewsWithIds.put(R.id.refresh_layout, 8);
    sViewsWithIds.put(R.id.webview, 9);
    sViewsWithIds.put(R.id.webview_fake, 10);
    sViewsWithIds.put(R.id.icon_bookmark, 11);
  }

  // views
  @NonNull
  private final androidx.core.widget.ContentLoadingProgressBar progressBar;

  public FragNovelContentBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }
  private FragNovelContentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // 2 observable slots: slot 0 for the loading LiveData and slot 1 for the included
    // progressLoading binding.
    super(bindingComponent, root, 2
        , (android.widget.ImageView) bindings[11]
        , (tw.mivetra.easyreader.databinding.IncludeProgressLoadingBinding) bindings[2]
        , (android.widget.LinearLayout) bindings[3]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[8]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[4]
        , (android.widget.TextView) bindings[6]
        , (tw.mivetra.easyreader.ui.widget.MyWebView) bindings[9]
        , (android.webkit.WebView) bindings[10]
        );
    // Registering the included binding as contained routes its changes through onFieldChange slot
    // 1 and lets this binding drive its rebinds.
    setContainedBinding(this.progressLoading);
    this.rootLayout.setTag(null);
    this.progressBar = (androidx.core.widget.ContentLoadingProgressBar) bindings[1];
    this.progressBar.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x8L;
    }
    // The child is invalidated too, so a full refresh also repaints the included layout.
    progressLoading.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending work in the child counts as pending here, because executeBindings is what runs the
    // child.
    if (progressLoading.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // The viewModel id is the module's shared BR.viewModel id.
    if (BR.viewModel == variableId) {
      setViewModel((BaseNovelContentFragVM) variable);
    }
    else {
      // Other ids are not handled and report false.
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable BaseNovelContentFragVM ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      // Bit 0x4 is part of the 0xd mask, so a new view model re-reads and re-registers the loading
      // LiveData.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onDataChanged0((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 1 :
        // A change reported by the included binding sets bit 0x2, which is outside the 0xd mask,
        // so only executeBindingsOn(progressLoading) reacts to it.
        return onIncludeChanged((tw.mivetra.easyreader.databinding.IncludeProgressLoadingBinding) object, fieldId);
    }
    return false;
  }
  private boolean onDataChanged0(androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLoading,
      int fieldId) {
    switch (fieldId) {
      // 0 stands for a change of the whole value
      case 0: {
        synchronized(this) {
          mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onIncludeChanged(
      tw.mivetra.easyreader.databinding.IncludeProgressLoadingBinding progressLoading,
      int progressLoadingId) {
    switch (progressLoadingId) {
      case 0: {
        synchronized(this) {
          mDirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The child gets the same lifecycle owner so any LiveData it binds is observed for the same
    // lifetime.
    progressLoading.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Snapshot-and-clear under the lock, so a change made during this pass schedules another pass
    // instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    LiveData<Boolean> viewModelLoading = null;
    int viewModelLoadingViewVISIBLEViewGONE = 0;
    Boolean viewModelLoadingGetValue = null;
    boolean viewModelLoadingGetValueSafeUnbox = false;
    BaseNovelContentFragVM viewModel = this.mViewModel;

    // 0xd combines loading (0x1), view model (0x4) and invalidate all (0x8).
    if ((dirtyFlags & 0xdL) != 0) {



      if (viewModel != null) {
        // read viewModel.getLoading()
        viewModelLoading = viewModel.getLoadingState();
      }
      // With a null view model this registers null, dropping the previous observation, and the
      // progress bar falls to GONE because a null value unboxes to false.
      updateLiveDataRegistration(0, viewModelLoading);


      if (viewModelLoading != null) {
        // read viewModel.getLoading().getValue()
        viewModelLoadingGetValue = viewModelLoading.getValue();
      }
      // read safeUnbox(viewModel.getLoading().getValue())
      viewModelLoadingGetValueSafeUnbox = androidx.databinding.ViewDataBinding.safeUnbox(viewModelLoadingGetValue);

      if ((dirtyFlags & 0xdL) != 0) {
        if(viewModelLoadingGetValueSafeUnbox) {
          dirtyFlags |= 0x20L;
        }
        else {
          dirtyFlags |= 0x10L;
        }
      }


      // read safeUnbox(viewModel.getLoading().getValue()) ? View.VISIBLE : View.GONE
      viewModelLoadingViewVISIBLEViewGONE = (viewModelLoadingGetValueSafeUnbox) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
    }
    if ((dirtyFlags & 0xdL) != 0) {
      this.progressBar.setVisibility(viewModelLoadingViewVISIBLEViewGONE);
    }
    // This runs even when only the child changed, so the included layout is updated in the same
    // pass.
    executeBindingsOn(progressLoading);
  }

  // dirty flag: bit 0 live data, bit 1 included layout, bit 2 view model, bit 3 invalidate all
  private long mDirtyFlags = 0xffffffffffffffffL;
}

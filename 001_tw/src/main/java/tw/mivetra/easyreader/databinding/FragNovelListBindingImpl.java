/*
 * Binds the novel list screen to NovelListFragVM through four LiveData values. The failed and
 * refreshing flags together decide whether the list, the status text and the progress bar show,
 * the load-finished flag enables pull-to-refresh, and the error message fills the status text.
 * Changes only set bits in mDirtyFlags; executeBindings snapshots them, re-reads the affected
 * LiveData, registers each under its fixed slot, and updates just the views whose inputs changed.
 * Because the visibility rule combines two values, both are read whenever either one, the view
 * model or invalidate-all is dirty.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.ui.sites.NovelListFragVM;

public class FragNovelListBindingImpl extends FragNovelListBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // With neither an include table nor an id table, all five bound views are placed in slots 0 to
    // 4 without an id lookup.
    sIncludes = null;
    sViewsWithIds = null;
  }

  // views
  @NonNull
  private final androidx.coordinatorlayout.widget.CoordinatorLayout rootLayout;

  @NonNull
  private final androidx.core.widget.ContentLoadingProgressBar progressBar;

  public FragNovelListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private FragNovelListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 4 observable slots: 0 failed, 1 refreshing, 2 load finished, 3 error message; the array
    // holds the recycler at 4, the refresh layout at 3 and the text at 2.
    super(bindingComponent, root, 4
        , (androidx.recyclerview.widget.RecyclerView) bindings[4]
        , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
        , (android.widget.TextView) bindings[2]
        );
    this.rootLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.progressBar = (androidx.core.widget.ContentLoadingProgressBar) bindings[1];
    this.progressBar.setTag(null);
    this.recyclerView.setTag(null);
    this.refreshLayout.setTag(null);
    this.textStatus.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x20 is in each group mask in executeBindings, so the first pass sets every view.
        mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only variable id 32 is accepted; any other id returns false.
    if (32 == variableId) {
      setViewModel((NovelListFragVM) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable NovelListFragVM ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      // Bit 0x10 is in each LiveData group's mask, so a new view model re-reads and re-registers
      // all four values.
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(32);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slots 0 to 3 map to bits 0x1, 0x2, 0x4 and 0x8 in the handlers below; returning true leads
    // to a rebind.
    switch (localFieldId) {
      case 0 :
        return onDataChanged0((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 1 :
        return onDataChanged1((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 2 :
        return onDataChanged2((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 3 :
        return onDataChanged3((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onDataChanged0(androidx.lifecycle.LiveData<java.lang.Boolean> viewModelShowStatus,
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
  private boolean onDataChanged1(androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLoading,
      int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          mDirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onDataChanged2(androidx.lifecycle.LiveData<java.lang.Boolean> viewModelRefreshEnabled,
      int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          mDirtyFlags |= 0x4L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onDataChanged3(androidx.lifecycle.LiveData<java.lang.String> viewModelStatusText,
      int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          mDirtyFlags |= 0x8L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Snapshot-and-clear under the lock, so a change made during this pass sets a fresh bit
      // instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    NovelListFragVM viewModel = this.mViewModel;
    boolean viewModelShowStatusBoolean;
    LiveData<Boolean> viewModelLoading;
    Boolean viewModelLoadingGetValue;
    boolean viewModelLoadingBoolean;
    int viewModelLoadingViewVISIBLEViewGONE;
    boolean viewModelRefreshEnabledBoolean;
    String viewModelStatusTextGetValue;

    // 0x3f covers all six tracked bits; if none is set, no LiveData is read.
    if ((dirtyFlags & 0x3fL) != 0) {
      // 0x33 is failed (0x1), refreshing (0x2), view model (0x10) and invalidate all (0x20);
      // visibility depends on both flags, so a change to either re-reads failed.
      if ((dirtyFlags & 0x33L) != 0) {
        LiveData<Boolean> viewModelShowStatus = null;
        if (viewModel != null) {
          // read viewModel.getFailed()
          viewModelShowStatus = viewModel.getFailed();
        }
        updateLiveDataRegistration(0, viewModelShowStatus);
        viewModelShowStatusBoolean = ViewDataBinding.safeUnbox(viewModelShowStatus != null ? viewModelShowStatus.getValue() : null);

        if((dirtyFlags & 0x33L) != 0) {
          if(viewModelShowStatusBoolean) {
              // For this pass only, bit 0x200 records failed as true and 0x4000 records it as
              // false; the visibility step below tests them, and they never reach mDirtyFlags.
              dirtyFlags |= 0x200L;
              dirtyFlags |= 0x8000L;
          }
          else {
              dirtyFlags |= 0x100L;
              dirtyFlags |= 0x4000L;
          }
        }
      }
      else {
        viewModelShowStatusBoolean = false;
      }

      // 0x32 leaves out the failed bit, so refreshing is read here only when it, the view model or
      // invalidate-all changed.
      if ((dirtyFlags & 0x32L) != 0) {
        if (viewModel != null) {
          // read viewModel.getRefreshing()
          viewModelLoading = viewModel.getRefreshing();
        }
        else {
          viewModelLoading = null;
        }
        updateLiveDataRegistration(1, viewModelLoading);

        if (viewModelLoading != null) {
          viewModelLoadingGetValue = viewModelLoading.getValue();
        }
        else {
          viewModelLoadingGetValue = null;
        }
        viewModelLoadingBoolean = ViewDataBinding.safeUnbox(viewModelLoadingGetValue);

        if ((dirtyFlags & 0x32L) != 0) {
          if (viewModelLoadingBoolean) {
              dirtyFlags |= 0x800L;
          }
          else {
              dirtyFlags |= 0x400L;
          }
        }
        // The progress bar follows refreshing alone: true gives VISIBLE, false or null gives GONE.
        viewModelLoadingViewVISIBLEViewGONE = (viewModelLoadingBoolean) ? (View.VISIBLE) : (View.GONE);
      }
      else {
        viewModelLoadingViewVISIBLEViewGONE = 0;
        viewModelLoading = null;
        viewModelLoadingGetValue = null;
        viewModelLoadingBoolean = false;
      }

      // 0x34 tracks load finished; a null value unboxes to false and disables pull-to-refresh.
      if ((dirtyFlags & 0x34L) != 0) {
        LiveData<Boolean> viewModelRefreshEnabled = null;
        if (viewModel != null) {
          // read viewModel.getLoadFinished()
          viewModelRefreshEnabled = viewModel.getLoadFinished();
        }
        updateLiveDataRegistration(2, viewModelRefreshEnabled);
        viewModelRefreshEnabledBoolean = ViewDataBinding.safeUnbox(viewModelRefreshEnabled != null ? viewModelRefreshEnabled.getValue() : null);
      }
      else {
        viewModelRefreshEnabledBoolean = false;
      }

      if ((dirtyFlags & 0x38L) != 0) {
        LiveData<String> viewModelStatusText = null;
        if (viewModel != null) {
          // read viewModel.getErrorMessage()
          viewModelStatusText = viewModel.getErrorMessage();
        }
        updateLiveDataRegistration(3, viewModelStatusText);
        if (viewModelStatusText != null) {
          viewModelStatusTextGetValue = viewModelStatusText.getValue();
        }
        else {
          viewModelStatusTextGetValue = null;
        }
      }
      else {
        viewModelStatusTextGetValue = null;
      }
    }
    else {
      viewModelShowStatusBoolean = false;
      viewModelLoadingViewVISIBLEViewGONE = 0;
      viewModelStatusTextGetValue = null;
      viewModelRefreshEnabledBoolean = false;
      viewModelLoading = null;
      viewModelLoadingGetValue = null;
      viewModelLoadingBoolean = false;
    }

    // the status text shows only while the status is set and nothing is loading
    boolean showStatusText;
    // One of 0x200 or 0x4000 is set whenever the failed group ran above, so refreshing is read
    // again here even when only failed changed, keeping the combined rule current.
    if ((dirtyFlags & 0x4200L) != 0) {
      if (viewModel != null) {
        viewModelLoading = viewModel.getRefreshing();
      }
      updateLiveDataRegistration(1, viewModelLoading);
      // With no LiveData this falls back to the value read earlier, which is null in that case and
      // unboxes to false.
      viewModelLoadingBoolean = ViewDataBinding.safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : viewModelLoadingGetValue);
      if ((dirtyFlags & 0x32L) != 0) {
        dirtyFlags |= !viewModelLoadingBoolean ? 0x400L : 0x800L;
      }
      // 0x200 means failed is true; the status text shows only then, and only while not
      // refreshing.
      if ((dirtyFlags & 0x200L) != 0) {
        showStatusText = !viewModelLoadingBoolean;
      }
      else {
        showStatusText = false;
      }
    }
    else {
      showStatusText = false;
    }

    // the list hides while the status is set or something is loading
    boolean hideList = true;
    int textStatusVisibility;
    int recyclerViewVisibility;
    // Worked cases: failed true and refreshing false give text VISIBLE and list GONE; failed false
    // and refreshing true give both GONE while the progress bar shows; both false show only the
    // list; with failed true the list stays hidden whatever refreshing holds, since hideList keeps
    // its initial true.
    if ((dirtyFlags & 0x33L) != 0) {
      if (!viewModelShowStatusBoolean) {
        showStatusText = false;
      }
      if (!viewModelShowStatusBoolean) {
        hideList = viewModelLoadingBoolean;
      }
      dirtyFlags |= showStatusText ? 0x80L : 0x40L;
      dirtyFlags |= hideList ? 0x2000L : 0x1000L;
      textStatusVisibility = showStatusText ? View.VISIBLE : View.GONE;
      recyclerViewVisibility = hideList ? View.GONE : View.VISIBLE;
    }
    else {
      // Placeholders only; the setters below are guarded by the same mask, so these are never
      // applied.
      textStatusVisibility = 0;
      recyclerViewVisibility = 0;
    }

    if ((dirtyFlags & 0x32L) != 0) {
      this.progressBar.setVisibility(viewModelLoadingViewVISIBLEViewGONE);
    }
    if ((dirtyFlags & 0x33L) != 0) {
      this.recyclerView.setVisibility(recyclerViewVisibility);
      this.textStatus.setVisibility(textStatusVisibility);
    }
    if ((dirtyFlags & 0x34L) != 0) {
      this.refreshLayout.setEnabled(viewModelRefreshEnabledBoolean);
    }
    // The text changes only when the error-message group is dirty, so a change to failed alone
    // changes visibility but keeps the old text.
    if ((dirtyFlags & 0x38L) != 0) {
      TextViewBindingAdapter.setText(this.textStatus, viewModelStatusTextGetValue);
    }
  }

  // dirty flag: bits 0-3 live data, bit 4 view model, bit 5 invalidate all
  private long mDirtyFlags = 0xffffffffffffffffL;
}

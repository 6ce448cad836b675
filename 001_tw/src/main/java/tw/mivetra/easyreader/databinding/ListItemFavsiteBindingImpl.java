/*
 * Binds a favorite-site row. The FavSite supplies the name and url text, and the FavSitesViewModel
 * supplies click handling plus a selection map that sets the row's activated state. The setters
 * mark bits 0x2 (site) and 0x4 (view model). A change to the view model's selectedItems observable
 * arrives through onFieldChange as bit 0x1, and invalidateAll sets 0x8. executeBindings
 * re-registers that observable on each pass, recomputes selection and url visibility, and installs
 * the click listeners only on an 0x8 pass. Clicks come back through the generated callback classes
 * to onItemClick and onItemLongClick.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import java.util.HashMap;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.sites.FavSitesAdapter;
import tw.mivetra.easyreader.ui.sites.FavSitesViewModel;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

public class ListItemFavsiteBindingImpl extends ListItemFavsiteBinding implements OnLongClickListener.Listener, OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIds = null;
    // views
    private final LinearLayout rootLayout;
    // listeners
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;

    public ListItemFavsiteBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includedLayouts, viewIds));
    }
    private ListItemFavsiteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed-field slot, index 0, which executeBindings fills with the view model's
        // selectedItems through updateRegistration.
        super(bindingComponent, root, 1
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.nameView.setTag(null);
        this.urlView.setTag(null);
        setRootTag(root);
        // listeners
        longClickListener = new OnLongClickListener(this, 2);
        clickListener = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of the 0xf, 0xa and 0x8 masks, so invalidation refreshes the
                // listeners, the activated state and both texts.
                mDirtyFlags = 0x8L;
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
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.FavSitesViewModel) variable);
        }
        else if (BR.favSite == variableId) {
            setFavSite((tw.mivetra.easyreader.data.FavSite) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(FavSitesViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }
    @Override
    public void setFavSite(FavSite favSite) {
        this.mFavSite = favSite;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only registered observable, so any other slot id falls through to
                // false.
                return onChangeViewModelSites((ObservableField<HashMap<String, FavSite>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelSites(ObservableField<HashMap<String, FavSite>> sites, int fieldId) {
        // ObservableField.set reports a whole-value change as field id 0. Any other field id is
        // ignored and triggers no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
                    // Returning true tells the base class that the binding is dirty and needs a
                    // rebind.
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        FavSite favSite = mFavSite;
        FavSitesViewModel viewModel = mViewModel;
        String favSiteUrlTrimmed = null;
        String favSiteUrl;
        boolean favSiteUrlNull;
        boolean selected;

        if ((dirtyFlags & 0xfL) != 0) {
            // 0xa means the site changed or everything was invalidated; only then is the url
            // re-read.
            long favSiteFlags = dirtyFlags & 0xaL;
            if (favSiteFlags != 0) {
                if (favSite != null) {
                    favSiteUrl = favSite.url;
                } else {
                    favSiteUrl = null;
                }
                favSiteUrlNull = favSiteUrl == null;
                if (favSiteFlags != 0) {
                    if (favSiteUrlNull) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
            } else {
                favSiteUrl = null;
                favSiteUrlNull = false;
            }

            String viewModelKey;
            ObservableField<HashMap<String, FavSite>> viewModelSites;
            if (viewModel != null) {
                // getKey is called even when favSite is null, so the view model decides the key
                // for a missing site.
                viewModelKey = viewModel.getKey(favSite);
                viewModelSites = viewModel.selectedItems;
            } else {
                viewModelSites = null;
                viewModelKey = null;
            }
            // Re-registering on every pass moves the listener to the current view model's
            // observable, so selection changes on a replaced view model no longer mark this row.
            updateRegistration(0, viewModelSites);
            HashMap<String, FavSite> viewModelSitesValue;
            if (viewModelSites != null) {
                viewModelSitesValue = viewModelSites.get();
            } else {
                viewModelSitesValue = null;
            }
            // the row is activated while its site is among the selected items
            selected = (viewModelSitesValue != null ? viewModelSitesValue.get(viewModelKey) : null) != null;
        } else {
            favSiteUrl = null;
            selected = false;
            favSiteUrlNull = false;
        }

        boolean favSiteUrlBlank;
        // 0x40 was set only when the url is non-null, so the trim runs only for a real string. For
        // example, "   " trims to length 0 and counts as blank.
        if ((dirtyFlags & 0x40L) != 0) {
            if (favSiteUrl != null) {
                favSiteUrlTrimmed = favSiteUrl.trim();
            }
            favSiteUrlBlank = (favSiteUrlTrimmed != null ? favSiteUrlTrimmed.length() : 0) == 0;
        } else {
            favSiteUrlBlank = false;
        }

        long urlFlags = dirtyFlags & 0xaL;
        int nameViewVisibility;
        if (urlFlags != 0) {
            if (favSiteUrlNull) {
                // A null url is treated as blank without trimming.
                favSiteUrlBlank = true;
            }
            if (urlFlags != 0) {
                dirtyFlags |= favSiteUrlBlank ? 0x20L : 0x10L;
            }
            // urlView is hidden when the url is null or blank, and shown otherwise.
            nameViewVisibility = favSiteUrlBlank ? View.GONE : View.VISIBLE;
        } else {
            nameViewVisibility = View.VISIBLE;
        }

        if ((dirtyFlags & 0x8L) != 0) {
            // Listeners are installed only on an invalidation pass and then reused. Their
            // callbacks read mFavSite at click time, so rebinding a new site needs no new
            // listener.
            this.rootLayout.setOnClickListener(clickListener);
            this.rootLayout.setOnLongClickListener(longClickListener);
        }
        // Activation is applied on any input change, but only on SDK level 11 or higher.
        if ((dirtyFlags & 0xfL) != 0 && getBuildSdkInt() >= 11) {
            this.rootLayout.setActivated(selected);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            this.urlView.setVisibility(nameViewVisibility);
            // One adapter method fills both text views, told apart only by the boolean argument,
            // and it receives favSite even when that is null.
            FavSitesAdapter.bindSiteText(this.nameView, favSite, true);
            FavSitesAdapter.bindSiteText(this.urlView, favSite, false);
        }
    }
    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View view) {
        // The callbacks read the fields at click time, so a row that has been rebound reports the
        // site it currently shows.
        FavSite favSite = mFavSite;
        ActionModeViewModel viewModel = mViewModel;
        boolean viewModelNotNull = viewModel != null;
        if (viewModelNotNull) {
            return viewModel.onItemLongClick(favSite);
        }
        // Without a view model the long press is reported as not handled.
        return false;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , View view) {
        FavSite favSite = mFavSite;
        ActionModeViewModel viewModel = mViewModel;
        boolean viewModelNotNull = viewModel != null;
        if (viewModelNotNull) {
            viewModel.onItemClick(favSite);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

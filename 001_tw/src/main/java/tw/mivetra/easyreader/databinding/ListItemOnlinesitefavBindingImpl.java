/*
 * Binds one favourite-site row. The icon shows only for faved sites. The title line is hidden when
 * the site's url is null or blank. Title and subtitle text come from
 * OnlineSitesAdapter.bindSiteText, and the row's activated state follows whether the view model's
 * observable key map holds an entry for this site's key. Setters and the observable's change
 * callback set bits in mDirtyFlags and request a rebind; executeBindings then copies and clears
 * those bits and updates only the views they cover. Clicks and long clicks on the row go to the
 * view model's item handlers.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import java.util.HashMap;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.sites.OnlineSitesAdapter;
import tw.mivetra.easyreader.ui.sites.OnlineSitesViewModel;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

public class ListItemOnlinesitefavBindingImpl extends ListItemOnlinesitefavBinding implements OnLongClickListener.Listener, OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Dirty bits: 0x1 means the view model's key map changed, 0x2 the site was set, 0x4 the view
     * model was set, and 0x8 a full invalidation. 0x100 and 0x200 are used only inside
     * executeBindings. The field starts at -1, all bits, but the constructor's invalidateAll
     * replaces that with 0x8.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    /**
     * Row listeners are built once in the constructor, with ids 2 and 1. They get this binding as
     * their Listener, so events end in the _internalCallback methods below.
     */
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;

    public ListItemOnlinesitefavBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Four views are mapped: index 0 is the root layout, and indices 1 to 3 are the icon and
        // the two text views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemOnlinesitefavBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (ImageView) bindings[1]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            );
        // Clears the tags that mapBindings used to locate these views.
        this.iconView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnLongClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        // Only 0x8 is set at first. The first pass therefore attaches the listeners and sets
        // activated, but the icon, title and subtitle are left untouched until setSite adds 0x2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, that is, between a setter or invalidation and the next
            // executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Unknown ids make this return false, so the caller can tell the variable is not part of
        // this layout.
        if (BR.site == variableId) {
            setSite((tw.mivetra.easyreader.data.OnlineSiteFav) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.OnlineSitesViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0 is watched: the key observable registered in executeBindings.
        // Returning true makes the base class schedule a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelKey((ObservableField<HashMap<String, OnlineSiteFav>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelKey(ObservableField<HashMap<String, OnlineSiteFav>> ViewModelKey, int fieldId) {
        // field id 0 means every property of the observable changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
                    return true;
            }
        }
        return false;
    }

    @Override
    public void setSite(OnlineSiteFav Site) {
        // Marks 0x2, which lies inside both 0xa and 0xf. A new site therefore redoes the icon,
        // title visibility and both texts, and it also recomputes activated for the new key.
        this.site = Site;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    @Override
    public void setViewModel(OnlineSitesViewModel ViewModel) {
        // Marks 0x4, which is inside 0xf but not 0xa. Only the key registration and the activated
        // state are redone, not the site views.
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Flags are copied and zeroed under the lock. A setter that runs during this pass sets
            // fresh bits and causes another pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OnlineSiteFav site = this.site;
        OnlineSitesViewModel viewModel = this.viewModel;
        String siteUrlTrim = null;
        String siteUrl;
        int iconVisibility;
        boolean siteUrlIsNull;
        boolean activated;

        // Mask 0xf covers the four external bits. With none of them set, every local keeps its
        // default.
        if ((dirtyFlags & 0xfL) != 0) {
            // Mask 0xa means the site changed or a full invalidation happened; only then are the
            // faved state and url read.
            if ((dirtyFlags & 0xaL) != 0) {
                boolean siteFaved;
                if (site != null) {
                    siteFaved = site.isFaved();
                    siteUrl = site.url;
                } else {
                    siteUrl = null;
                    siteFaved = false;
                }

                // A null site counts as not faved, so the icon is GONE.
                iconVisibility = siteFaved ? View.VISIBLE : View.GONE;
                siteUrlIsNull = siteUrl == null;
                // 0x100 marks that the non-null url still has to be checked for blank text
                if (siteUrlIsNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            } else {
                siteUrl = null;
                iconVisibility = 0;
                siteUrlIsNull = false;
            }

            String viewModelKey;
            ObservableField<HashMap<String, OnlineSiteFav>> viewModelKey1;
            if (viewModel != null) {
                // getKey is called even when site is null. Its result is used only as the lookup
                // key in the map read below.
                viewModelKey = viewModel.getKey(site);
                viewModelKey1 = viewModel.key;
            } else {
                viewModelKey1 = null;
                viewModelKey = null;
            }
            // Registers the key observable as local field 0, so its changes reach onFieldChange.
            // With no view model, null is passed.
            updateRegistration(0, viewModelKey1);

            HashMap<String, OnlineSiteFav> viewModelKeyGet;
            if (viewModelKey1 != null) {
                viewModelKeyGet = viewModelKey1.get();
            } else {
                viewModelKeyGet = null;
            }
            // the row is activated while the site's key is present in the view model's map
            activated = (viewModelKeyGet != null ? viewModelKeyGet.get(viewModelKey) : null) != null;
        } else {
            siteUrl = null;
            activated = false;
            iconVisibility = 0;
            siteUrlIsNull = false;
        }

        boolean siteUrlIsBlank;
        // Trimming happens only on the 0x100 path. For example, url "  " trims to "" of length 0,
        // so blank is true; "abc" keeps length 3, so blank is false.
        if ((dirtyFlags & 0x100L) != 0) {
            if (siteUrl != null) {
                siteUrlTrim = siteUrl.trim();
            }
            siteUrlIsBlank = (siteUrlTrim != null ? siteUrlTrim.length() : 0) == 0;
        } else {
            siteUrlIsBlank = false;
        }

        int titleVisibility;
        if ((dirtyFlags & 0xaL) != 0) {
            // A null url skipped the trim, so it is forced to blank here. Null and blank urls both
            // give GONE; any other text gives VISIBLE.
            if (siteUrlIsNull) {
                siteUrlIsBlank = true;
            }
            titleVisibility = siteUrlIsBlank ? View.GONE : View.VISIBLE;
        } else {
            titleVisibility = 0;
        }

        if ((dirtyFlags & 0xaL) != 0) {
            this.iconView.setVisibility(iconVisibility);
            this.titleView.setVisibility(titleVisibility);
            // The last argument is true for the title view and false for the subtitle view; the
            // same adapter method serves both.
            OnlineSitesAdapter.bindSiteText(this.titleView, site, true);
            OnlineSitesAdapter.bindSiteText(this.subtitleView, site, false);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // Listeners are attached only on a full invalidation. The callbacks read site and
            // viewModel when they fire, so later setters need no re-attach.
            this.rootLayout.setOnClickListener(mCallback1);
            this.rootLayout.setOnLongClickListener(mCallback2);
        }
        // Activated is reapplied whenever any of the four bits is set, but only on build SDK 11 or
        // higher.
        if ((dirtyFlags & 0xfL) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            this.rootLayout.setActivated(activated);
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int callbackArg_0, View callbackArg_1) {
        OnlineSiteFav site = this.site;
        ActionModeViewModel viewModel = this.viewModel;

        // With no view model the event is not handled, and false tells the view that the long
        // click was not consumed.
        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            return viewModel.onItemLongClick(site);
        }
        return false;
    }
    @Override
    public final void _internalCallbackOnClick(int callbackArg_0, View callbackArg_1) {
        // site is read when the click happens, so the handler gets whichever site was last set on
        // this row.
        OnlineSiteFav site = this.site;
        ActionModeViewModel viewModel = this.viewModel;

        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onItemClick(site);
        }
    }
}

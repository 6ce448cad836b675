/*
 * Generated binding for one site row: it shows or hides the URL and the status icon, marks the row
 * activated when its host is selected, and forwards clicks to the view model. Dirty bits 0x1 to
 * 0x8 mark the site map, status map, site and view model, and 0x10 marks a full pass.
 * executeBindings() reads the site's host and URL, looks the host up in the two maps it registers,
 * and writes only the views whose masks match. Click listeners are attached once and read the
 * current site and view model at each click.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ObservableMap;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.ui.sites.SitesAdapter;
import tw.mivetra.easyreader.ui.sites.SitesViewModel;

public class ListItemSiteBindingImpl extends ListItemSiteBinding implements tw.mivetra.easyreader.generated.callback.OnLongClickListener.Listener, tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only the title view is found by id, in slot 3; slots 0 to 2 hold the root row, the icon
        // and the URL view.
        sViewsWithIds.put(R.id.title, 3);
    }
    private final android.widget.LinearLayout mboundView0;
    private final android.view.View.OnLongClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback1;

    public ListItemSiteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemSiteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.icon.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.urlView.setTag(null);
        setRootTag(root);
        // Both listeners call back into this object with ids 2 and 1; since they hold no site
        // themselves, they stay valid after setSite().
        mCallback2 = new tw.mivetra.easyreader.generated.callback.OnLongClickListener(this, 2);
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the only bit in the listener mask, so listeners are attached on this
                // full pass and not on later partial ones.
                mDirtyFlags = 0x10L;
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
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Id 21 is the site and 16 the view model; these must match the ids passed to
        // notifyPropertyChanged() in the setters.
        if (21 == variableId) {
            setSite((NovelSite) variable);
        }
        else if (16 == variableId) {
            setViewModel((SitesViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // Local field 0 is the site map and 1 the status map, as registered in executeBindings().
        switch (localFieldId) {
            case 0 :
                return onChangeSiteMap((androidx.databinding.ObservableMap<java.lang.String, tw.mivetra.easyreader.dao.NovelSite>) variable, fieldId);
            case 1 :
                return onChangeSiteStatusMap((androidx.databinding.ObservableMap<java.lang.String, java.lang.Integer>) variable, fieldId);
        }
        return false;
    }
    private boolean onChangeSiteMap(androidx.databinding.ObservableMap<java.lang.String, tw.mivetra.easyreader.dao.NovelSite> SiteMap, int fieldId) {
        // A map change sets bit 0, which among the write masks falls only in 0x1d, so only the
        // activated state is redone.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSiteStatusMap(androidx.databinding.ObservableMap<java.lang.String, java.lang.Integer> SiteStatusMap, int fieldId) {
        // Bit 1 falls only in 0x1e among the write masks, so a status change redoes just the icon
        // visibility.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * Bit 2 (0x4) marks a new site. It falls in masks 0x14, 0x1d and 0x1e, so the url, the
     * selection, the status icon and bindSiteView are all redone.
     */
    @Override
    public void setSite(NovelSite Site) {
        this.site = Site;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    @Override
    public void setViewModel(SitesViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 3 falls in 0x1d and 0x1e, so a new view model redoes the selection and the icon
            // but not the URL or bindSiteView.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        NovelSite site = this.site;
        SitesViewModel viewModel = this.viewModel;
        String siteUrlTrim = null;
        String siteUrl = null;
        boolean siteUrlNull = false;
        boolean siteSelected = false;
        int iconVisibility = 0;
        boolean siteUrlEmpty = false;
        int urlViewVisibility = 0;

        if ((dirtyFlags & 0x1fL) != 0) {
            String siteHost = null;
            if (site != null) {
                siteHost = site.host;
            }

            if ((dirtyFlags & 0x14L) != 0) {
                if (site != null) {
                    siteUrl = site.url;
                }
                // The null check is done once here and recorded in the local bit 0x80 (not null)
                // or 0x100 (null) for the URL steps below.
                siteUrlNull = siteUrl == null;
                if((dirtyFlags & 0x14L) != 0) {
                    if(siteUrlNull) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
            }
            if ((dirtyFlags & 0x1dL) != 0) {
                ObservableMap<String, NovelSite> viewModelSiteMap = null;
                if (viewModel != null) {
                    viewModelSiteMap = viewModel.getSiteMap();
                }
                updateRegistration(0, viewModelSiteMap);
                // the item is activated while its host is in the view model's site map
                siteSelected = (viewModelSiteMap != null ? viewModelSiteMap.get(siteHost) : null) != null;
            }
            if ((dirtyFlags & 0x1eL) != 0) {
                ObservableMap<String, Integer> viewModelSiteStatusMap = null;
                if (viewModel != null) {
                    viewModelSiteStatusMap = viewModel.getSiteStatusMap();
                }
                updateRegistration(1, viewModelSiteStatusMap);
                // A missing view model, a missing map or no entry for the host all count as
                // missing.
                boolean siteStatusMissing = (viewModelSiteStatusMap != null ? viewModelSiteStatusMap.get(siteHost) : null) == null;
                if((dirtyFlags & 0x1eL) != 0) {
                    if(siteStatusMissing) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                // Example: with a status map holding an entry for the host, the lookup is non-null
                // and the icon is VISIBLE; with no entry it is GONE.
                iconVisibility = siteStatusMissing ? View.GONE : View.VISIBLE;
            }
        }

        // Runs only for a non-null URL, because 0x80 was added to the local flags above; a URL of
        // only spaces trims to length 0 and counts as empty.
        if ((dirtyFlags & 0x80L) != 0) {
            if (siteUrl != null) {
                siteUrlTrim = siteUrl.trim();
            }
            siteUrlEmpty = (siteUrlTrim != null ? siteUrlTrim.length() : 0) == 0;
        }
        if ((dirtyFlags & 0x14L) != 0) {
            // A null URL counts as empty, so both null and blank URLs hide the view.
            if (siteUrlNull) {
                siteUrlEmpty = true;
            }
            if((dirtyFlags & 0x14L) != 0) {
                    dirtyFlags |= siteUrlEmpty ? 0x40L : 0x20L;
            }
            // Otherwise urlViewVisibility stays 0, which is View.VISIBLE; for example, " abc "
            // trims to "abc", which is not empty, so the URL view stays visible.
            if (siteUrlEmpty) {
                urlViewVisibility = View.GONE;
            }
        }
        if ((dirtyFlags & 0x1eL) != 0) {
            this.icon.setVisibility(iconVisibility);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x1dL) != 0) {
            if (ViewDataBinding.getBuildSdkInt() >= 11) {
                // Activated reflects whether the host is in the site map; a selected row keeps it
                // until the map changes or the row is rebound.
                this.mboundView0.setActivated(siteSelected);
            }
        }
        if ((dirtyFlags & 0x14L) != 0) {
            // Runs after the activated state and icon visibility are set, and on the same 0x14
            // mask as the URL view, so every new site reaches it.
            SitesAdapter.bindSiteView(this.mboundView0, site);
            this.urlView.setVisibility(urlViewVisibility);
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int callbackArg_0, android.view.View callbackArg_1) {
        NovelSite site = this.site;
        SitesViewModel viewModel = this.viewModel;
        boolean viewModelJavaLangObjectNull = false;

        // Reads the fields at click time, so a reused row reports the site it shows now; with no
        // view model the long click returns false and is left unhandled.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            return viewModel.onSiteLongClick(callbackArg_1, site);
        }
        return false;
    }
    @Override
    public final void _internalCallbackOnClick(int callbackArg_0, android.view.View callbackArg_1) {
        NovelSite site = this.site;
        SitesViewModel viewModel = this.viewModel;
        boolean viewModelJavaLangObjectNull = false;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        // A null view model makes the click do nothing.
        if (viewModelJavaLangObjectNull) {
            viewModel.onSiteClick(callbackArg_1, site);
        }
    }
    // bit 0: site map, bit 1: site status map, bit 2: site, bit 3: viewModel, bit 4: rebind everything
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

/*
 * Keeps one favourite-site list row in step with its FavSite, site name and FavSitesVM, and passes
 * the row's taps to the view model. Each setter, and each change in a watched LiveData, ORs a bit
 * into mDirtyFlags and asks for a rebind. executeBindings then takes and clears those bits under
 * the lock, and recomputes only the views whose inputs those bits cover. The view model supplies
 * two watched sources, the selected host and the selected-items map, held in local slots 0 and 1;
 * a change in either reaches onFieldChange, which sets that source's own bit. Clicks and long
 * clicks on the root layout go to whichever view model is set when they happen.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;
import tw.mivetra.easyreader.ui.sites.FavSitesVM;

public class ItemFavsiteBindingImpl extends ItemFavsiteBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final FrameLayout mboundView0;
    // listeners
    private final View.OnClickListener mCallback5;
    private final View.OnLongClickListener mCallback6;

    public ItemFavsiteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree into a three-slot array. Slot 0 is the root
        // FrameLayout, and slots 1 and 2 are the two TextViews handed to the base constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemFavsiteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observed LiveData slots, which matches the two cases in
        // onFieldChange.
        super(bindingComponent, root, 2
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            );
        this.mboundView0 = (FrameLayout) bindings[0];
        // Tags on the mapped views are cleared once mapBindings has found them, and setRootTag
        // then tags the root with this binding.
        this.mboundView0.setTag(null);
        this.titleText.setTag(null);
        this.urlText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new OnClickListener(this, 1);
        mCallback6 = new OnLongClickListener(this, 2);
        // Schedules the first pass, which is the one that attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs. Bit 0x20 alone drives every mask in
                // executeBindings, because each mask includes it.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending, including the all-ones value the field starts with.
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
        // Ids 23, 27 and 33 select favSite, siteName and viewModel. Any other id returns false, so
        // the caller can tell the variable was not taken.
        if (23 == variableId) {
            setFavSite((FavSite) variable);
        }
        else if (27 == variableId) {
            setSiteName((String) variable);
        }
        else if (33 == variableId) {
            setViewModel((FavSitesVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFavSite(@Nullable FavSite favSite) {
        // Worked case for bit 0x4. It falls inside 0x35, 0x24, 0x3d and 0x36, so the url, the
        // title visibility, the title and the selection are all recomputed. It falls outside 0x39,
        // so urlText is left alone.
        this.mFavSite = favSite;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }
    @Override
    public void setSiteName(@Nullable String siteName) {
        this.mSiteName = siteName;
        synchronized(this) {
            // Bit 0x8 reaches only the title read (0x3d) and urlText (0x39).
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable FavSitesVM viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            // Bit 0x10 is in every mask except 0x24 and 0x20, so a new view model re-reads and
            // re-registers both LiveData sources.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(33);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration: 0 for the selected-host
        // data and 1 for the selected-items map. Other ids report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTitle((LiveData<String>) object, fieldId);
            case 1 :
                return onChangeViewModelFavMap((LiveData<LinkedHashMap<String, FavSite>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTitle(LiveData<String> ViewModelTitle, int fieldId) {
        // Only fieldId 0 counts as a change here. It sets bit 0x1, and returning true makes the
        // base class request a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelFavMap(LiveData<LinkedHashMap<String, FavSite>> ViewModelFavMap, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Same rule as the title handler, but for bit 0x2.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and reset under the lock. A change that arrives during the pass
        // therefore sets fresh bits and leads to another pass, instead of being wiped out.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each variable is read once into a local, so the whole pass works from one set of values.
        FavSite favSite = mFavSite;
        String siteName = mSiteName;
        FavSitesVM viewModel = mViewModel;
        String viewModelFavSite_url = null;
        String viewModelTitle = null;
        LiveData viewModelTitleData = null;
        LinkedHashMap viewModelFavMap = null;
        LiveData viewModelFavMapData = null;
        FavSite viewModelFavMapFavSite = null;
        int favSiteUrlEmptyViewGONEViewVISIBLE = 0;
        boolean viewModelFavMapFavSiteNotNull = false;
        boolean favSiteUrlIsNull = false;
        String viewModelSiteKey = null;

        // 0x35 covers title, favSite, viewModel and full rebind. The URL is read even when only
        // the title changed, because the titleText text uses both.
        if ((dirtyFlags & 0x35L) != 0) {

                // With a null favSite the url stays null, which hides titleText further down.
                if (favSite != null) {
                    // read favSite.url
                    viewModelFavSite_url = favSite.url;
                }

            if ((dirtyFlags & 0x24L) != 0) {

                // Only a null url hides titleText; any non-null url leaves it visible.
                favSiteUrlIsNull = viewModelFavSite_url == null;
                if((dirtyFlags & 0x24L) != 0) {
                    if(favSiteUrlIsNull) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }

                // read favSite.url == null ? View.GONE : View.VISIBLE
                favSiteUrlEmptyViewGONEViewVISIBLE = ((favSiteUrlIsNull) ? (View.GONE) : (View.VISIBLE));
            }
        }

        // 0x3f is the union of all six input bits.
        if ((dirtyFlags & 0x3fL) != 0) {
            // This mask adds siteName (0x8) to the 0x35 title inputs, because urlText shows the
            // title as well.
            if ((dirtyFlags & 0x3dL) != 0) {

                    if (viewModel != null) {
                        viewModelTitleData = viewModel.getSelectedHostLiveData();
                    }
                    // Registering even when the data is null drops any earlier observation in slot
                    // 0. A replaced or cleared view model then stops sending changes.
                    updateLiveDataRegistration(0, viewModelTitleData);
                    if (viewModelTitleData != null) {
                        viewModelTitle = (String) viewModelTitleData.getValue();
                    }
            }

            // 0x36 means the map, favSite or viewModel changed; each of these can change whether
            // this row is selected.
            if ((dirtyFlags & 0x36L) != 0) {

                    if (viewModel != null) {
                        viewModelFavMapData = viewModel.getSelectedItemsData();
                        // The lookup key comes from the view model for the current favSite. A null
                        // view model, a null map, a missing key or a null value under the key all
                        // leave the flag false.
                        viewModelSiteKey = viewModel.getItemKey(favSite);
                    }
                    updateLiveDataRegistration(1, viewModelFavMapData);
                    if (viewModelFavMapData != null) {
                        viewModelFavMap = (LinkedHashMap) viewModelFavMapData.getValue();
                    }
                    if (viewModelFavMap != null) {
                        // read viewModel.FavMap.get(viewModel.siteKey)
                        viewModelFavMapFavSite = (FavSite) viewModelFavMap.get(viewModelSiteKey);
                    }

                    // the item is shown activated while its key is in the map
                    viewModelFavMapFavSiteNotNull = (viewModelFavMapFavSite) != (null);
            }
        }
        // Listeners never change for this row, so they are attached only on a full rebind.
        if ((dirtyFlags & 0x20L) != 0) {

            this.mboundView0.setOnClickListener(mCallback5);
            this.mboundView0.setOnLongClickListener(mCallback6);
        }
        if ((dirtyFlags & 0x36L) != 0) {

            // setActivated is only called when the build SDK level is at least 11.
            if(getBuildSdkInt() >= 11) {

                this.mboundView0.setActivated(viewModelFavMapFavSiteNotNull);
            }
        }
        if ((dirtyFlags & 0x24L) != 0) {

            this.titleText.setVisibility(favSiteUrlEmptyViewGONEViewVISIBLE);
        }
        // Bit 0x8 is left out here because siteName does not feed titleText.
        if ((dirtyFlags & 0x35L) != 0) {

            // titleText is given the url and the selected-host title; urlText below is given
            // siteName and the same title, with the same trailing arguments.
            MyBindingAdapter.bindTitleText(this.titleText, viewModelFavSite_url, viewModelTitle, 0, 0, false, false);
        }
        if ((dirtyFlags & 0x39L) != 0) {

            MyBindingAdapter.bindTitleText(this.urlText, siteName, viewModelTitle, 0, 0, false, false);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // The variables are read when the tap happens, so a row that has been rebound to another
        // site reports the new one. With no view model the tap does nothing.
        FavSite favSite = mFavSite;
        FavSitesVM viewModel = mViewModel;

        boolean viewModelNotNull = viewModel != null;


        if (viewModelNotNull) {


            viewModel.handleSiteClick(favSite);
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        FavSite favSite = mFavSite;
        FavSitesVM viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel.onSiteAction(favSite)
        boolean viewModelOnSiteActionFavSite = false;

        // With no view model this returns false, which leaves the long press unconsumed.
        viewModelJavaLangObjectNull = viewModel != null;


        if (viewModelJavaLangObjectNull) {


            viewModelOnSiteActionFavSite = viewModel.onSiteAction(favSite);
        }
        return viewModelOnSiteActionFavSite;
    }
    // dirty flags: 0x1 title, 0x2 fav map, 0x4 favSite, 0x8 siteName, 0x10 viewModel, 0x20 invalidateAll
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

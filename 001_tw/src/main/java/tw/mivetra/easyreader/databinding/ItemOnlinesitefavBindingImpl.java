/*
 * Binds one online-site row. The favourite's URL goes to the title, the label and position to the
 * subtitle, an icon appears when the site is faved, and the row is activated when the site is in
 * the view model's selection map. The selected host and the selection map are observed LiveData;
 * their changes and the four setters OR bits into mDirtyFlags. executeBindings clears those flags
 * under the lock and updates only the views whose masks intersect them. Click and long click on
 * the root are passed to the view model with the current fav.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;
import tw.mivetra.easyreader.ui.sites.BaseSitesVM;
import tw.mivetra.easyreader.ui.sites.OnlineSitesVM;

public class ItemOnlinesitefavBindingImpl extends ItemOnlinesitefavBinding implements OnLongClickListener.Listener, OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // mainlayout is found by id and placed in slot 4. Slots 1 to 3 are the tagged icon,
        // subtitle and title views, and slot 0 is the root FrameLayout.
        sViewsWithIds.put(R.id.mainlayout, 4);
    }
    // views
    private final FrameLayout mboundView0;
    // listeners
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;

    public ItemOnlinesitefavBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemOnlinesitefavBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are 2 LiveData slots: 0 for the selected host and 1 for the selected items.
        super(bindingComponent, root, 2
            , (ImageView) bindings[1]
            , (LinearLayout) bindings[4]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            );
        this.mIconView.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mSubtitleView.setTag(null);
        this.mTitleView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnLongClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is in every mask, so the first bind fills every view and attaches the
                // listeners; it also replaces the all-ones starting value of mDirtyFlags.
                mDirtyFlags = 0x40L;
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Variable ids 23, 21, 26 and 33 map to fav, position, label and viewModel; unknown ids
        // return false.
        if (23 == variableId) {
            setFav((OnlineSiteFav) variable);
        }
        else if (21 == variableId) {
            setPosition((Integer) variable);
        }
        else if (26 == variableId) {
            setLabel((String) variable);
        }
        else if (33 == variableId) {
            setViewModel((OnlineSitesVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFav(OnlineSiteFav fav) {
        this.mFav = fav;
        synchronized(this) {
            // Bit 0x4 (fav) feeds the faved-icon, URL-title and selection masks, but not the
            // subtitle mask 0x79.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }
    @Override
    public void setLabel(String label) {
        this.mLabel = label;
        synchronized(this) {
            // Bit 0x10 (label) reaches only the subtitle, through masks 0x79 and 0x7d.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }
    @Override
    public void setPosition(Integer position) {
        this.mPosition = position;
        synchronized(this) {
            // Bit 0x8 (position) likewise affects only the subtitle.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    @Override
    public void setViewModel(OnlineSitesVM viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            // Bit 0x20 (view model) is in the title, subtitle and selection masks because each of
            // them reads LiveData from the view model.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(33);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is registered with the selected-host LiveData, so bit 0x1 refreshes both
                // the title and the subtitle.
                return onChangeTitle((LiveData) object, fieldId);
            case 1 :
                // Slot 1 holds the selection map, so bit 0x2 affects only the activated state.
                return onChangeFavorites((LiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTitle(LiveData title, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFavorites(LiveData favoritesLive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared in one locked step, so a change arriving mid-bind sets
            // new bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OnlineSiteFav fav = mFav;
        Integer position = mPosition;
        String label = mLabel;
        OnlineSitesVM viewModel = mViewModel;
        boolean favSelected = false;
        int favIsFavedVisibility = 0;
        String favUrl = null;
        int favUrlNullGONEVISIBLE = 0;

        if ((dirtyFlags & 0x67L) != 0) {

            // 0x44 means fav changed or a full refresh is due. A null fav counts as not faved,
            // which hides the icon.
            if ((dirtyFlags & 0x44L) != 0) {
                    boolean favIsFaved = false;
                    if (fav != null) {
                        favIsFaved = fav.isFaved();
                    }
                if((dirtyFlags & 0x44L) != 0) {
                    if(favIsFaved) {
                            // Bits 0x80 and above only record which branch was taken and are not
                            // read again.
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }

                    // fav.isFaved() ? View.VISIBLE : View.GONE
                    favIsFavedVisibility = favIsFaved ? View.VISIBLE : View.GONE;
            }
            // The URL is read for the title whenever fav, the view model or the selected host
            // changes. Its null check for visibility reruns only when fav itself changes (0x44).
            if ((dirtyFlags & 0x65L) != 0) {

                    if (fav != null) {
                        favUrl = fav.getUrl();
                    }

                if ((dirtyFlags & 0x44L) != 0) {
                    boolean favUrlNull = favUrl == null;
                    if((dirtyFlags & 0x44L) != 0) {
                        if(favUrlNull) {
                                dirtyFlags |= 0x400L;
                        }
                        else {
                                dirtyFlags |= 0x200L;
                        }
                    }

                    // fav.getUrl() == null ? View.GONE : View.VISIBLE
                    favUrlNullGONEVISIBLE = favUrlNull ? View.GONE : View.VISIBLE;
                }
            }
        }
        int androidxDatabindingViewDataBindingSafeUnboxPosition = 0;
        if ((dirtyFlags & 0x79L) != 0) {
                // safeUnbox turns a null position into 0, so the subtitle always receives an int.
                androidxDatabindingViewDataBindingSafeUnboxPosition = safeUnbox(position);
        }
        String selectedHost = null;
        if ((dirtyFlags & 0x7fL) != 0) {

            // For example, a new label sets 0x10, and 0x10 & 0x7d is nonzero, so the selected host
            // is read and registered again before the subtitle is rebound.
            if ((dirtyFlags & 0x7dL) != 0) {
                    LiveData selectedHostLiveData = null;
                    if (viewModel != null) {
                        selectedHostLiveData = viewModel.getSelectedHostLiveData();
                    }
                updateLiveDataRegistration(0, selectedHostLiveData);

                    if (selectedHostLiveData != null) {
                        selectedHost = (String) selectedHostLiveData.getValue();
                    }
            }
            // Membership uses getItemKey(fav). A null view model gives a null map and key, so the
            // row shows as not selected.
            if ((dirtyFlags & 0x66L) != 0) {
                    LiveData selectedLive = null;
                    String viewModelGetKeyOfFav = null;
                    if (viewModel != null) {
                        selectedLive = viewModel.getSelectedItemsData();
                        viewModelGetKeyOfFav = viewModel.getItemKey(fav);
                    }
                updateLiveDataRegistration(1, selectedLive);

                    // For example, selecting the site puts its key in the map. The selection
                    // LiveData then changes, onChangeFavorites sets 0x2, and 0x2 & 0x66 reruns
                    // this lookup.
                    LinkedHashMap selectedLiveGetValue = null;
                    if (selectedLive != null) {
                        selectedLiveGetValue = (LinkedHashMap) selectedLive.getValue();
                    }
                // the site is selected when its key is in the selection map
                if (((selectedLiveGetValue != null) ? (OnlineSiteFav) selectedLiveGetValue.get(viewModelGetKeyOfFav) : null) != null) {
                    favSelected = true;
                }
            }
        }

        if ((dirtyFlags & 0x44L) != 0) {
            this.mIconView.setVisibility(favIsFavedVisibility);
            // The title is hidden when fav has no URL, using the value read above.
            this.mTitleView.setVisibility(favUrlNullGONEVISIBLE);
        }
        if ((dirtyFlags & 0x40L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x66L) != 0) {
            if(getBuildSdkInt() >= 11) {
                this.mboundView0.setActivated(favSelected);
            }
        }
        if ((dirtyFlags & 0x65L) != 0) {
            // bindTitleText receives the URL and the current selected host. The title always
            // passes position 0, while the subtitle passes the unboxed position.
            MyBindingAdapter.bindTitleText(this.mTitleView, favUrl, selectedHost, 0, 0, false, false);
        }
        if ((dirtyFlags & 0x79L) != 0) {
            MyBindingAdapter.bindTitleText(this.mSubtitleView, label, selectedHost, androidxDatabindingViewDataBindingSafeUnboxPosition, 0, false, false);
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        // fav
        OnlineSiteFav fav = mFav;
        // viewModel
        BaseSitesVM viewModel = mViewModel;
        // viewModel.onSiteAction(fav)
        boolean viewModelOnSiteActionFav = false;

        // Both callbacks ignore sourceId because only the root has listeners. The long click
        // returns onSiteAction's result as the handled flag, or false when there is no view model.
        if (viewModel != null) {
            viewModelOnSiteActionFav = viewModel.onSiteAction(fav);
        }
        return viewModelOnSiteActionFav;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // fav
        OnlineSiteFav fav = mFav;
        // viewModel
        BaseSitesVM viewModel = mViewModel;

        // With no view model set, a click does nothing.
        if (viewModel != null) {
            viewModel.handleSiteClick(fav);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

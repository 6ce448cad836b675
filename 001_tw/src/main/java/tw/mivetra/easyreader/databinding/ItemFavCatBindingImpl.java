/*
 * Binds one favorite-category row: the category's name and item count, an update icon and a
 * selected state, with clicks and long clicks sent to a FavsFragVM. setFavCat and setViewModel set
 * dirty bits 0x4 and 0x8. The flat-list LiveData in slot 0 and the selected-items LiveData in slot
 * 1 set bits 0x1 and 0x2 through onFieldChange, and 0x10 means rebind everything. executeBindings
 * clears the bits and updates only views whose inputs changed.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;
import java.util.List;

import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.mynovels.FavsFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

public class ItemFavCatBindingImpl extends ItemFavCatBinding implements tw.mivetra.easyreader.generated.callback.OnLongClickListener.Listener, tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    /**
     * There are no included layouts; the two views found only by id go to slots 3 and 4 of the 5
     * slots mapped.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.cons_main, 3);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.more_options, 4);
    }
    private final FrameLayout rootLayout;
    /**
     * Source ids are 1 for the row click and 2 for the long click; both are set on the root
     * FrameLayout.
     */
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;
    // bits marking which bound values changed since the last executeBindings()
    private long mDirtyFlags = -1L;

    public ItemFavCatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemFavCatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed slots: the flat-list LiveData (0) and the selected-items LiveData (1).
        super(bindingComponent, root, 2
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            );
        this.updateIcon.setTag(null);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // listeners
        longClickListener = new OnLongClickListener(this, 2);
        clickListener = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs; 0x10 is in every mask in executeBindings, so the
                // pass still refreshes all views and attaches the listeners.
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

    /**
     * Only id 3, which takes a FavCat here, and id 32 (viewModel) are accepted. Any other id
     * returns false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (3 == variableId) {
            setFavCat((tw.mivetra.easyreader.data.FavCat) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.FavsFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFavCat(tw.mivetra.easyreader.data.FavCat FavCat) {
        this.mFavCat = FavCat;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.mynovels.FavsFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * Each handler acts only on fieldId 0; it sets its bit and returns true so that a rebind
     * follows. Slot 0 is registered with getFlatList() and slot 1 with getSelectedItemsData().
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onFavsLiveDataChanged((androidx.lifecycle.LiveData) object, fieldId);
            case 1 :
                return onExpandedLiveDataChanged((androidx.lifecycle.LiveData) object, fieldId);
        }
        return false;
    }
    private boolean onFavsLiveDataChanged(androidx.lifecycle.LiveData ViewModelFlatListLiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onExpandedLiveDataChanged(androidx.lifecycle.LiveData ViewModelSelectedFavoritesLiveData, int fieldId) {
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

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        FavCat favCat = mFavCat;
        FavsFragVM viewModel = mViewModel;
        boolean favCatExpanded;
        String favCatName;
        int favCatFavsSize;
        boolean flatList;
        int updateIconVisibility;
        boolean selected;
        // 0x1d (full, viewModel, favCat or flat-list change) drives the title text, 0x14 (full or
        // favCat) the update icon, and 0x1e (full, viewModel, favCat or selection) the activated
        // state. Example: setViewModel alone gives 0x8, so the title and the selection are
        // recomputed and the icon is left as it is.
        if ((dirtyFlags & 0x1fL) != 0) {
            if ((dirtyFlags & 0x1dL) != 0) {
                List<Favorite> favCatFavs;
                if (favCat != null) {
                    favCatExpanded = favCat.isExpanded;
                    favCatFavs = favCat.favs;
                    favCatName = favCat.name;
                } else {
                    favCatExpanded = false;
                    favCatFavs = null;
                    favCatName = null;
                }
                LiveData flatListLiveData;
                if (viewModel != null) {
                    flatListLiveData = viewModel.getFlatList();
                } else {
                    flatListLiveData = null;
                }
                updateLiveDataRegistration(0, flatListLiveData);
                // A null favs list counts as 0 items, the same as an empty list.
                favCatFavsSize = favCatFavs != null ? favCatFavs.size() : 0;
                // With no view model, or a LiveData with no value, flatList is false.
                flatList = ViewDataBinding.safeUnbox(flatListLiveData != null ? (Boolean) flatListLiveData.getValue() : null);
            } else {
                favCatExpanded = false;
                favCatFavsSize = 0;
                favCatName = null;
                flatList = false;
            }
            long favCatDirtyFlags = dirtyFlags & 0x14L;
            if (favCatDirtyFlags != 0) {
                boolean favCatHasupdate;
                if (favCat != null) {
                    favCatHasupdate = favCat.hasupdate;
                } else {
                    favCatHasupdate = false;
                }
                if (favCatDirtyFlags != 0) {
                    dirtyFlags |= favCatHasupdate ? 0x40L : 0x20L;
                }
                // With no pending update the icon collapses (GONE) instead of leaving blank space.
                if (!favCatHasupdate) {
                    updateIconVisibility = View.GONE;
                } else {
                    updateIconVisibility = View.VISIBLE;
                }
            } else {
                updateIconVisibility = View.VISIBLE;
            }
            if ((dirtyFlags & 0x1eL) != 0) {
                String selectionKey;
                LiveData selectedLiveData;
                if (viewModel != null) {
                    // The row is selected when the map holds a non-null entry under the key for
                    // this FavCat. No map, no view model or an absent key all give false.
                    selectionKey = viewModel.getItemKey(favCat);
                    selectedLiveData = viewModel.getSelectedItemsData();
                } else {
                    selectionKey = null;
                    selectedLiveData = null;
                }
                updateLiveDataRegistration(1, selectedLiveData);
                LinkedHashMap selectedMap;
                if (selectedLiveData != null) {
                    selectedMap = (LinkedHashMap) selectedLiveData.getValue();
                } else {
                    selectedMap = null;
                }
                selected = (selectedMap != null ? (FavObj) selectedMap.get(selectionKey) : null) != null;
            } else {
                selected = false;
            }
        } else {
            selected = false;
            favCatExpanded = false;
            favCatFavsSize = 0;
            favCatName = null;
            flatList = false;
            updateIconVisibility = View.VISIBLE;
        }
        if ((dirtyFlags & 0x14L) != 0) {
            this.updateIcon.setVisibility(updateIconVisibility);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            this.rootLayout.setOnClickListener(clickListener);
            this.rootLayout.setOnLongClickListener(longClickListener);
        }
        // setActivated exists from API 11 on, so older builds skip it.
        if ((dirtyFlags & 0x1eL) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            this.rootLayout.setActivated(selected);
        }
        if ((dirtyFlags & 0x1dL) != 0) {
            MyBindingAdapter.bindCountText(this.titleText, favCatName, favCatFavsSize, favCatExpanded, flatList);
        }
    }

    /**
     * Returns selectCat's result, so the event is consumed only when it is true; with no view
     * model the long click is unhandled.
     */
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View view) {
        FavsFragVM viewModel = mViewModel;
        FavCat favCat = mFavCat;
        return viewModel != null ? viewModel.selectCat(favCat) : false;
    }

    /**
     * sourceId is not checked because only one click listener exists; with no view model the click
     * does nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View view) {
        FavsFragVM viewModel = mViewModel;
        FavCat favCat = mFavCat;
        if (viewModel != null) {
            viewModel.onCatClick(favCat);
        }
    }
}

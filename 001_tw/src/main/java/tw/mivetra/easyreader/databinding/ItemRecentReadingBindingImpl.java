/*
 * Binds one recent-reading list row to a RecentReadingData item, three text variables and a
 * RecentReadingFragVM, and forwards the row's taps to that view model. Each setter stores its
 * value, sets one bit in mDirtyFlags and asks for a rebind. LiveData fetched from the view model
 * set their own bits through onFieldChange once registered. executeBindings later takes and clears
 * those bits and updates only the views whose mask intersects them, so a change to one source
 * touches just the views that depend on it. The included favorite layout is driven through
 * mIncludeFavorite and has its own pending bindings run at the end of every pass.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.main.RecentReadingFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

public class ItemRecentReadingBindingImpl extends ItemRecentReadingBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Twelve view slots are mapped; the view in slot 4 hosts the include_favorite layout,
        // whose binding lands in slot 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(4, 
            new String[] {"include_favorite"},
            new int[] {10},
            new int[] {R.layout.include_favorite});
        sViewsWithIds = new SparseIntArray();
        // ll_main has no binding expression but is found by id and placed in slot 11, which the
        // constructor hands to the base class as a LinearLayout.
        sViewsWithIds.put(R.id.ll_main, 11);
    }
    // views
    private final LinearLayout mboundView0;
    private final ConstraintLayout mboundView4;
    // listeners
    private final View.OnClickListener mCallback4;
    private final View.OnClickListener mCallback1;
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback3;

    public ItemRecentReadingBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree and returns the 12 views by slot index, which the
        // private constructor casts and distributes.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemRecentReadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the count of observed local fields: three LiveData sources and the included
        // favorite binding, matching the cases in onFieldChange.
        super(bindingComponent, root, 4
            , (ImageView) bindings[1]
            , (ImageView) bindings[7]
            , (IncludeFavoriteBinding) bindings[10]
            , (LinearLayout) bindings[11]
            , (TextView) bindings[8]
            , (TextView) bindings[6]
            , (TextView) bindings[2]
            , (TextView) bindings[9]
            , (TextView) bindings[3]
            , (TextView) bindings[5]
            );
        this.mboundView4 = (ConstraintLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.mCategoryView.setTag(null);
        this.mCoverView.setTag(null);
        this.mFavoriteIcon.setTag(null);
        this.mProgressView.setTag(null);
        setContainedBinding(this.mIncludeFavorite);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mSiteView.setTag(null);
        this.mTitleView.setTag(null);
        this.mUpdateView.setTag(null);
        this.mAuthorView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new OnClickListener(this, 4);
        mCallback1 = new OnClickListener(this, 1);
        mCallback2 = new OnLongClickListener(this, 2);
        mCallback3 = new OnClickListener(this, 3);
        // Starts with every source marked dirty so the first executeBindings fills all views and
        // attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x400 is the full-refresh bit: it appears in every mask tested by
                // executeBindings and alone gates attaching the click listeners, so assigning it
                // rather than OR-ing loses nothing.
                mDirtyFlags = 0x400L;
        }
        // The included layout is refreshed as well, since its own views are not covered by this
        // binding's flags.
        mIncludeFavorite.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Bindings are also pending when only the included favorite binding has work queued.
        if (mIncludeFavorite.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Routes a variable by numeric id to its typed setter; the same id is what that setter
        // passes to notifyPropertyChanged. An unknown id changes nothing and returns false, and a
        // value of the wrong type fails in the cast.
        boolean variableSet = true;
        if (29 == variableId) {
            setUpdateText((String) variable);
        }
        else if (3 == variableId) {
            setData((RecentReadingData) variable);
        }
        else if (25 == variableId) {
            setCategory((String) variable);
        }
        else if (13 == variableId) {
            setNovelName((String) variable);
        }
        else if (9 == variableId) {
            setFlag((Boolean) variable);
        }
        else if (32 == variableId) {
            setViewModel((RecentReadingFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUpdateText(String UpdateText) {
        this.mUpdateText = UpdateText;
        synchronized(this) {
            // Each setter keeps the same order: store the field, set its bit under the lock
            // executeBindings uses to take the bits, notify property observers, then schedule a
            // rebind. Bit 0x10 only reaches the update-time text.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }
    @Override
    public void setData(RecentReadingData Data) {
        this.mData = Data;
        synchronized(this) {
            // Bit 0x20 is part of every mask except the three plain-text ones and the listener
            // one, so new data refreshes almost every view.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setCategory(String Category) {
        this.mCategory = Category;
        synchronized(this) {
            // Bit 0x40 is tested only by the mask that sets mSiteView's text.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }
    @Override
    public void setNovelName(String NovelName) {
        this.mNovelName = NovelName;
        synchronized(this) {
            // Bit 0x80 drives only mAuthorView's text.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    public void setFlag(Boolean Flag) {
        this.mIsFaved = Flag;
    }
    @Override
    public void setViewModel(RecentReadingFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x200 is in each mask that fetches a LiveData, so a new view model re-reads and
            // re-registers all three sources.
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding needs the same owner so its LiveData are observed under the same
        // lifecycle.
        mIncludeFavorite.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by local field slot, the index given to updateLiveDataRegistration: 0
        // list-enabled flag, 1 selected-items map, 2 search query, 3 the included favorite
        // binding.
        switch (localFieldId) {
            case 0 :
                return onChangeLiveDataZero((LiveData<Boolean>) object, fieldId);
            case 1 :
                return onChangeLiveDataOne((LiveData<LinkedHashMap<String, RecentReadingData>>) object, fieldId);
            case 2 :
                return onChangeLiveDataTwo((LiveData<String>) object, fieldId);
            case 3 :
                return onChangeFavorite((IncludeFavoriteBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLiveDataZero(LiveData<Boolean> LiveDataZero, int fieldId) {
        // Only fieldId 0 marks the source dirty and returns true so a rebind follows; any other id
        // returns false. The three handlers below follow the same rule for bits 0x2, 0x4 and 0x8.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveDataOne(LiveData<LinkedHashMap<String, RecentReadingData>> LiveDataOne, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveDataTwo(LiveData<String> LiveDataTwo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFavorite(IncludeFavoriteBinding Favorite, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock, so a setter running during this pass
            // sets fresh bits and schedules a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Fields are read once into locals so the whole pass works on one set of values.
        String updateText = mUpdateText;
        RecentReadingData data = mData;
        String category = mCategory;
        String novelName = mNovelName;
        RecentReadingFragVM viewModel = mViewModel;
        boolean dataHasNote;
        int favoriteIconVisibility;
        String dataName;
        int categoryViewVisibility;
        String dataFavTag;
        boolean dataCompleted;
        int titleViewVisibility;
        String dataUrl;
        String dataHost;
        boolean viewModelListEnabledValue;
        boolean viewModelMarkSeenOnce;
        boolean isSelected;
        String viewModelSearchQueryValue;
        String dataFavAuthor;
        Favorite favFav;

        // Bits: 0x1 list-enabled, 0x2 selected items, 0x4 search query, 0x10 update text, 0x20
        // data, 0x40 category, 0x80 novel name, 0x200 view model, 0x400 full refresh. Each derived
        // value is computed under a mask containing every bit of the mask that later applies it,
        // so the null or zero placeholders in the else branches are never pushed to a view.
        if ((dirtyFlags & 0x627L) != 0) {
            // Cover inputs. For example, a list-enabled change sets only 0x1, which matches 0x621
            // and 0x625 among the apply masks' sources, so only the cover is rebound.
            if ((dirtyFlags & 0x621L) != 0) {
                if (data != null) {
                    dataUrl = data.url;
                    dataHost = data.host;
                } else {
                    dataUrl = null;
                    dataHost = null;
                }
                LiveData viewModelListEnabled;
                if (viewModel != null) {
                    viewModelListEnabled = viewModel.getListEnabled();
                    // markSeenOnce runs on every pass that touches the cover, and its result is
                    // handed to bindCover.
                    viewModelMarkSeenOnce = viewModel.markSeenOnce(data);
                } else {
                    viewModelListEnabled = null;
                    viewModelMarkSeenOnce = false;
                }
                // Registering slot 0 makes later changes of this LiveData come back as bit 0x1;
                // with no view model, null is registered.
                updateLiveDataRegistration(0, viewModelListEnabled);
                // safeUnbox turns a missing value or missing LiveData into false.
                viewModelListEnabledValue = ViewDataBinding.safeUnbox(viewModelListEnabled != null ? (Boolean) viewModelListEnabled.getValue() : null);
            } else {
                dataUrl = null;
                dataHost = null;
                viewModelListEnabledValue = false;
                viewModelMarkSeenOnce = false;
            }
            if ((dirtyFlags & 0x624L) != 0) {
                if (data != null) {
                    dataCompleted = data.isCompleted();
                    dataFavTag = data.favTag;
                } else {
                    dataFavTag = null;
                    dataCompleted = false;
                }
                LiveData viewModelSearchQuery;
                if (viewModel != null) {
                    viewModelSearchQuery = viewModel.getSearchQuery();
                } else {
                    viewModelSearchQuery = null;
                }
                updateLiveDataRegistration(2, viewModelSearchQuery);
                // 0x420 means data changed or a full refresh; only then is the category visibility
                // derived from favTag.
                long favTagDirty = dirtyFlags & 0x420L;
                if (favTagDirty != 0) {
                    boolean dataFavTagNull = dataFavTag == null;
                    if (favTagDirty != 0) {
                        dirtyFlags |= dataFavTagNull ? 0x1000L : 0x800L;
                    }
                    // A null favTag hides the category view with INVISIBLE, so it keeps its space,
                    // unlike the GONE used for the title and favorite icon.
                    categoryViewVisibility = dataFavTagNull ? View.INVISIBLE : View.VISIBLE;
                } else {
                    categoryViewVisibility = 0;
                }
                if (viewModelSearchQuery != null) {
                    viewModelSearchQueryValue = (String) viewModelSearchQuery.getValue();
                } else {
                    viewModelSearchQueryValue = null;
                }
            } else {
                dataFavTag = null;
                viewModelSearchQueryValue = null;
                categoryViewVisibility = 0;
                dataCompleted = false;
            }
            long dataDirty = dirtyFlags & 0x420L;
            if (dataDirty != 0) {
                boolean dataIsLocal;
                if (data != null) {
                    favFav = data.getFav();
                    dataHasNote = data.hasNote();
                    dataFavAuthor = data.favAuthor;
                    dataIsLocal = data.isLocal();
                } else {
                    dataFavAuthor = null;
                    favFav = null;
                    dataIsLocal = false;
                    dataHasNote = false;
                }
                if (dataDirty != 0) {
                    dirtyFlags |= dataIsLocal ? 0x4000L : 0x2000L;
                }
                // A local item hides the favorite icon; the title view shows favAuthor and is GONE
                // when that is null.
                boolean favAuthorNotNull = dataFavAuthor != null;
                favoriteIconVisibility = dataIsLocal ? View.GONE : View.VISIBLE;
                if ((dirtyFlags & 0x420L) != 0) {
                    dirtyFlags |= favAuthorNotNull ? 0x10000L : 0x8000L;
                }
                titleViewVisibility = favAuthorNotNull ? View.VISIBLE : View.GONE;
            } else {
                dataFavAuthor = null;
                favFav = null;
                favoriteIconVisibility = 0;
                dataHasNote = false;
                titleViewVisibility = 0;
            }
            if ((dirtyFlags & 0x625L) != 0) {
                // dataName feeds both the cover and the progress text, so it is refreshed under
                // the union of their masks, 0x625.
                dataName = data != null ? data.getName() : null;
            } else {
                dataName = null;
            }
            // The item counts as selected when the view model's selected-items map holds a
            // non-null entry under this item's key; a null view model, null map or absent key all
            // give false.
            if ((dirtyFlags & 0x622L) != 0) {
                String viewModelItemKey;
                LiveData viewModelSelectedItems;
                if (viewModel != null) {
                    viewModelSelectedItems = viewModel.getSelectedItemsData();
                    viewModelItemKey = viewModel.getItemKey(data);
                } else {
                    viewModelItemKey = null;
                    viewModelSelectedItems = null;
                }
                // Registering slot 1 makes a selection change set 0x2, which among the apply masks
                // matches only 0x622, so just the activated state is re-evaluated.
                updateLiveDataRegistration(1, viewModelSelectedItems);
                LinkedHashMap selectedItems;
                if (viewModelSelectedItems != null) {
                    selectedItems = (LinkedHashMap) viewModelSelectedItems.getValue();
                } else {
                    selectedItems = null;
                }
                isSelected = (selectedItems != null ? (RecentReadingData) selectedItems.get(viewModelItemKey) : null) != null;
            } else {
                isSelected = false;
            }
        } else {
            dataFavAuthor = null;
            dataHost = null;
            favFav = null;
            dataUrl = null;
            dataName = null;
            viewModelSearchQueryValue = null;
            dataFavTag = null;
            titleViewVisibility = 0;
            favoriteIconVisibility = 0;
            categoryViewVisibility = 0;
            viewModelMarkSeenOnce = false;
            viewModelListEnabledValue = false;
            isSelected = false;
            dataHasNote = false;
            dataCompleted = false;
        }
        // Listeners are fixed objects that read mData and mViewModel when fired, so they only need
        // attaching on a full refresh.
        if ((dirtyFlags & 0x400L) != 0) {
            this.mCoverView.setOnClickListener(mCallback3);
            this.mFavoriteIcon.setOnClickListener(mCallback4);
            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x621L) != 0) {
            MyBindingAdapter.bindCover(this.mCoverView, dataHost, dataName, dataUrl, viewModelMarkSeenOnce, viewModelListEnabledValue);
        }
        if ((dirtyFlags & 0x420L) != 0) {
            this.mFavoriteIcon.setVisibility(favoriteIconVisibility);
            this.mIncludeFavorite.setFavorite(favFav);
            this.mIncludeFavorite.setVisibleFlag(dataHasNote);
            TextViewBindingAdapter.setText(this.mTitleView, dataFavAuthor);
            this.mTitleView.setVisibility(titleViewVisibility);
            this.mCategoryView.setVisibility(categoryViewVisibility);
        }
        if ((dirtyFlags & 0x622L) != 0) {
            // Activated state marks the row as selected; it needs API 11, so older platforms skip
            // it.
            if(ViewDataBinding.getBuildSdkInt() >= 11) {
                this.mboundView0.setActivated(isSelected);
            }
        }
        if ((dirtyFlags & 0x480L) != 0) {
            TextViewBindingAdapter.setText(this.mAuthorView, novelName);
        }
        if ((dirtyFlags & 0x440L) != 0) {
            TextViewBindingAdapter.setText(this.mSiteView, category);
        }
        if ((dirtyFlags & 0x624L) != 0) {
            // Both texts go through bindTitleText with the current search query: the category view
            // passes favTag with both trailing flags false, the progress view passes the item
            // name, true, and the completed state.
            MyBindingAdapter.bindTitleText(this.mCategoryView, dataFavTag, viewModelSearchQueryValue, 0, 0, false, false);
            MyBindingAdapter.bindTitleText(this.mProgressView, dataName, viewModelSearchQueryValue, 0, 0, true, dataCompleted);
        }
        if ((dirtyFlags & 0x410L) != 0) {
            TextViewBindingAdapter.setText(this.mUpdateView, updateText);
        }
        // Runs the included favorite layout's pending bindings after this binding's own.
        executeBindingsOn(mIncludeFavorite);
    }
    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        // A long press on the row returns the view model's selectItem result as the consumed flag;
        // without a view model it returns false, so the press is not consumed.
        RecentReadingData data = mData;
        RecentReadingFragVM viewModel = mViewModel;
        boolean localViewModelJavaLangObjectNull = false;
        boolean viewModelSelectItemData = false;

        localViewModelJavaLangObjectNull = (viewModel) != (null);
        if (localViewModelJavaLangObjectNull) {
            viewModelSelectItemData = viewModel.selectItem(data);
        }
        return viewModelSelectItemData;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // Source ids come from the constructor: 1 is the row, 3 the cover, 4 the favorite icon.
        switch(sourceId) {
            case 1: {
                RecentReadingData data = mData;
                RecentReadingFragVM viewModel = mViewModel;
                boolean localViewModelJavaLangObjectNull = false;

                localViewModelJavaLangObjectNull = (viewModel) != (null);
                if (localViewModelJavaLangObjectNull) {
                    viewModel.onItemClick(data);
                }
                break;
            }
            case 3: {
                RecentReadingData data = mData;
                RecentReadingFragVM viewModel = mViewModel;
                boolean localViewModelJavaLangObjectNull = false;

                localViewModelJavaLangObjectNull = (viewModel) != (null);
                if (localViewModelJavaLangObjectNull) {
                    // A cover tap goes to selectItem, the same call as a row long press, with its
                    // result ignored.
                    viewModel.selectItem(data);
                }
                break;
            }
            case 4: {
                RecentReadingData data = mData;
                boolean localViewModelJavaLangObjectNull = false;
                RecentReadingFragVM viewModel = mViewModel;

                localViewModelJavaLangObjectNull = (viewModel) != (null);
                if (localViewModelJavaLangObjectNull) {
                    // A tap on the favorite icon calls onItemLongClick.
                    viewModel.onItemLongClick(data);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

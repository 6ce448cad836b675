/*
 * Binds one novel row. It copies a Novel's text fields into the row's views and derives the
 * favourite badge, read-note status and selected state from three LiveData maps taken from the
 * BaseNovelsVM. Setters and LiveData observers only OR bits into mDirtyFlags and request a rebind.
 * executeBindings later swaps those flags to zero under the lock and refreshes only the view
 * groups whose masks intersect them. Clicks and long clicks on the row, icon and menu reach the
 * view model through numbered listener objects that call back into _internalCallbackOnClick or
 * _internalCallbackOnLongClick.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.sites.BaseNovelsVM;

public class ItemNovelBindingImpl extends ItemNovelBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // ll_main has no binding expression, so it is found by id and stored at slot 11 of the
        // bindings array; the other slots come from the layout's binding tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_main, 11);
    }
    // views
    private final LinearLayout mboundView0;
    // listeners
    private final View.OnClickListener mCallback5;
    /**
     * Each listener object carries a source id that the callback switches use: 1 and 2 for the
     * root, 3 and 4 for the icon, 5 for the menu.
     */
    private final View.OnClickListener mCallback3;
    private final View.OnLongClickListener mCallback2;
    private final View.OnLongClickListener mCallback4;
    private final View.OnClickListener mCallback1;

    public ItemNovelBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Twelve slots are mapped: index 0 is the root LinearLayout, 1 to 10 are the bound views,
        // and 11 is ll_main.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemNovelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of observed LiveData slots, matching the registration ids 0, 1 and 2
        // used in executeBindings and onFieldChange.
        super(bindingComponent, root, 3
            , (ImageView) bindings[1]
            , (ImageView) bindings[5]
            , (ImageView) bindings[4]
            , (LinearLayout) bindings[11]
            , (ImageView) bindings[8]
            , (TextView) bindings[9]
            , (TextView) bindings[2]
            , (TextView) bindings[7]
            , (TextView) bindings[10]
            , (TextView) bindings[3]
            , (TextView) bindings[6]
            );
        // Clearing the tags removes the binding markers used during mapping, so the views carry no
        // leftover tag.
        this.iconView.setTag(null);
        this.favoriteView.setTag(null);
        this.statusView.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.menuView.setTag(null);
        this.authorView.setTag(null);
        this.infoView.setTag(null);
        this.subtitleView.setTag(null);
        this.tagView.setTag(null);
        this.timeView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new OnClickListener(this, 5);
        mCallback3 = new OnClickListener(this, 3);
        mCallback2 = new OnLongClickListener(this, 2);
        mCallback4 = new OnLongClickListener(this, 4);
        mCallback1 = new OnClickListener(this, 1);
        // The constructor ends by scheduling a full first bind, so the listeners are attached and
        // every view is filled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs. 0x20 lies in every mask tested in executeBindings,
                // so this single bit forces a full refresh, and it replaces the all-ones starting
                // value of mDirtyFlags.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's own flags are checked.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Ids 3 and 32 are the binding-variable ids for novel and viewModel. Any other id returns
        // false, so the caller knows the variable does not belong to this layout.
        if (3 == variableId) {
            setNovel((Novel) variable);
        }
        else if (32 == variableId) {
            setViewModel((BaseNovelsVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNovel(Novel novel) {
        // Bit 0x8 marks the novel as changed. It is in every data mask (0x3b, 0x28, 0x39, 0x3a,
        // 0x3c), so a new novel refreshes the text, the badges and the selection.
        this.mNovel = novel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setViewModel(BaseNovelsVM viewModel) {
        // Bit 0x10 marks the view model. It is in masks 0x39, 0x3a and 0x3c but not 0x28, so the
        // novel's text views are left alone when only the view model changes.
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the registration slot from updateLiveDataRegistration: 0 is favourites,
        // 1 is read notes and 2 is selected items. A true return tells the base class that a
        // rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeFavorites((LiveData) object, fieldId);
            case 1 :
                return onChangeReadNotes((LiveData) object, fieldId);
            case 2 :
                return onChangeNovels((LiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFavorites(LiveData favoritesLive, int fieldId) {
        // fieldId 0 means the LiveData value itself changed; other ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeReadNotes(LiveData readNotesLive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 2 is registered with the view model's selected-items LiveData, so its bit 0x4 only
     * feeds the activated-state mask 0x3c.
     */
    private boolean onChangeNovels(LiveData novelsLive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are taken and cleared in one locked step. Changes that arrive during the bind
            // set fresh bits and trigger another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Novel novel = mNovel;
        BaseNovelsVM viewModel = mViewModel;
        String novelNovelid = null;
        String novelUpdate = null;
        String novelCategory = null;
        String novelAuthor = null;
        String novelIntro = null;
        String novelName = null;
        Favorite favorite = null;
        boolean favoriteNull = false;
        boolean novelSelected = false;
        int novelUpdateVisibility = 0;
        int novelCategoryVisibility = 0;
        int favoriteVisibility = 0;
        int readNoteVisibility = 0;

        // 0x3f covers the six input bits 0x1 through 0x20; higher bits are only set locally during
        // this pass.
        if ((dirtyFlags & 0x3fL) != 0) {

            // The novel id is read whenever favourites or read notes may need a fresh lookup. For
            // example, a favourites update alone gives 0x1 & 0x3b != 0.
            if ((dirtyFlags & 0x3bL) != 0) {
                    if (novel != null) {
                        novelNovelid = novel.novelid;
                    }
            }
            // 0x28 means the novel changed or a full refresh is due. With a null novel every text
            // stays null, so the update-time and category views are hidden.
            if ((dirtyFlags & 0x28L) != 0) {

                    if (novel != null) {
                        novelUpdate = novel.update;
                        novelCategory = novel.category;
                        novelAuthor = novel.author;
                        novelIntro = novel.intro;
                        novelName = novel.name;
                    }

                    boolean novelUpdateNull = novelUpdate == null;
                    boolean novelCategoryNull = novelCategory == null;
                if((dirtyFlags & 0x28L) != 0) {
                    if(novelUpdateNull) {
                            // Bits from 0x40 upward record which side of a null test was taken; of
                            // these, only 0x1000 is read later, in the favourite tag step.
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }
                if((dirtyFlags & 0x28L) != 0) {
                    if(novelCategoryNull) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }

                    // novel.update == null ? View.GONE : View.VISIBLE
                    novelUpdateVisibility = novelUpdateNull ? View.GONE : View.VISIBLE;
                    // novel.category == null ? View.GONE : View.VISIBLE
                    novelCategoryVisibility = novelCategoryNull ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x39L) != 0) {
                    // The LiveData is fetched again on each pass and registered in slot 0, which
                    // swaps the observed object when the view model returns a different one. A
                    // null view model registers null.
                    LiveData favoritesLive = null;
                    if (viewModel != null) {
                        favoritesLive = viewModel.getFavoritesLive();
                    }
                updateLiveDataRegistration(0, favoritesLive);

                    HashMap favoritesLiveGetValue = null;
                    if (favoritesLive != null) {
                        favoritesLiveGetValue = (HashMap) favoritesLive.getValue();
                    }

                    // A missing map, or a novel id absent from the map, leaves favorite null,
                    // which hides both the favourite icon and the tag view.
                    if (favoritesLiveGetValue != null) {
                        favorite = (Favorite) favoritesLiveGetValue.get(novelNovelid);
                    }
                    favoriteNull = favorite == null;
                if((dirtyFlags & 0x39L) != 0) {
                    if(favoriteNull) {
                            dirtyFlags |= 0x800L;
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                            dirtyFlags |= 0x1000L;
                    }
                }

                    favoriteVisibility = favoriteNull ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x3aL) != 0) {
                    LiveData readNotesLive = null;
                    if (viewModel != null) {
                        readNotesLive = viewModel.getReadNotesLive();
                    }
                updateLiveDataRegistration(1, readNotesLive);

                    // This is the same lookup against the read-note map: an entry for the novel id
                    // shows the status view, otherwise the view is gone.
                    HashMap readNotesLiveGetValue = null;
                    if (readNotesLive != null) {
                        readNotesLiveGetValue = (HashMap) readNotesLive.getValue();
                    }
                // viewModel.getReadNotesLive().getValue().get(novel.novelid) == null
                boolean readNoteNull = ((readNotesLiveGetValue != null) ? (ReadNoteData) readNotesLiveGetValue.get(novelNovelid) : null) == null;
                if((dirtyFlags & 0x3aL) != 0) {
                    if(readNoteNull) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }

                    readNoteVisibility = readNoteNull ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x3cL) != 0) {
                    LiveData selectedLive = null;
                    String viewModelGetKeyOfNovel = null;
                    if (viewModel != null) {
                        selectedLive = viewModel.getSelectedItemsData();
                        // The selection map is keyed by getItemKey(novel), not by novel id, so
                        // selection can use a different key than the favourite and read-note maps.
                        viewModelGetKeyOfNovel = viewModel.getItemKey(novel);
                    }
                updateLiveDataRegistration(2, selectedLive);

                    // If the selection map holds the key returned by getItemKey(novel), the root
                    // becomes activated. A null view model gives a null map, so the row is not
                    // activated.
                    LinkedHashMap selectedLiveGetValue = null;
                    if (selectedLive != null) {
                        selectedLiveGetValue = (LinkedHashMap) selectedLive.getValue();
                    }
                // the novel is selected when its key is in the selection map
                novelSelected = ((selectedLiveGetValue != null) ? (Novel) selectedLiveGetValue.get(viewModelGetKeyOfNovel) : null) != null;
            }
        }
        String favoriteTag = null;
        // 0x1000 was set above only when favorite is non-null in this pass, so the tag is read
        // only from an existing entry.
        if ((dirtyFlags & 0x1000L) != 0 && favorite != null) {
                favoriteTag = favorite.tag;
        }
        String favoriteTagText = null;
        // This uses the same mask as the favourite block, so the tag text and favourite visibility
        // are always updated together.
        if ((dirtyFlags & 0x39L) != 0) {
                // viewModel.getFavoritesLive().getValue().get(novel.novelid) == null ? null : favorite.tag
                favoriteTagText = favoriteNull ? null : favoriteTag;
        }

        // Listeners are attached only on a full refresh (0x20). The callback objects are fixed and
        // read mNovel and mViewModel at click time, so data changes need no reattachment.
        if ((dirtyFlags & 0x20L) != 0) {
            this.iconView.setOnClickListener(mCallback3);
            this.iconView.setOnLongClickListener(mCallback4);
            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
            this.menuView.setOnClickListener(mCallback5);
        }
        if ((dirtyFlags & 0x39L) != 0) {
            this.favoriteView.setVisibility(favoriteVisibility);
            TextViewBindingAdapter.setText(this.tagView, favoriteTagText);
            this.tagView.setVisibility(favoriteVisibility);
        }
        if ((dirtyFlags & 0x3aL) != 0) {
            this.statusView.setVisibility(readNoteVisibility);
        }
        if ((dirtyFlags & 0x3cL) != 0) {
            // setActivated exists from API 11, hence the version guard.
            if(getBuildSdkInt() >= 11) {
                this.mboundView0.setActivated(novelSelected);
            }
        }
        // Text views are set to null when the novel is null, clearing text left from a previous
        // novel.
        if ((dirtyFlags & 0x28L) != 0) {
            TextViewBindingAdapter.setText(this.authorView, novelAuthor);
            TextViewBindingAdapter.setText(this.infoView, novelCategory);
            this.infoView.setVisibility(novelCategoryVisibility);
            TextViewBindingAdapter.setText(this.subtitleView, novelIntro);
            TextViewBindingAdapter.setText(this.timeView, novelUpdate);
            this.timeView.setVisibility(novelUpdateVisibility);
            TextViewBindingAdapter.setText(this.titleView, novelName);
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        // viewModel.onNovelLongPress(novel)
        boolean viewModelOnNovelLongPressNovel = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;

        // Both long-click sources call onNovelLongPress with the current novel and return its
        // result as the handled flag. With no view model they return false, so the event is not
        // consumed.
        switch(sourceId) {
            case 2: {
                BaseNovelsVM viewModel = mViewModel;
                Novel novel = mNovel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModelOnNovelLongPressNovel = viewModel.onNovelLongPress(novel);
                }
                return viewModelOnNovelLongPressNovel;
            }
            case 4: {
                BaseNovelsVM viewModel = mViewModel;
                Novel novel = mNovel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModelOnNovelLongPressNovel = viewModel.onNovelLongPress(novel);
                }
                return viewModelOnNovelLongPressNovel;
            }
        }
        return false;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // A menu click (5) calls requestSelect. An icon click (3) calls onNovelLongPress and
        // ignores its result. A root click (1) calls onNovelClicked. A null view model makes each
        // of these a no-op.
        switch(sourceId) {
            case 5: {
                BaseNovelsVM viewModel = mViewModel;
                Novel novel = mNovel;
                if (viewModel != null) {
                    viewModel.requestSelect(novel);
                }
                break;
            }
            case 3: {
                BaseNovelsVM viewModel = mViewModel;
                Novel novel = mNovel;
                if (viewModel != null) {
                    viewModel.onNovelLongPress(novel);
                }
                break;
            }
            case 1: {
                BaseNovelsVM viewModel = mViewModel;
                Novel novel = mNovel;
                if (viewModel != null) {
                    viewModel.onNovelClicked(novel);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

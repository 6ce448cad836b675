/*
 * Keeps one downloaded-novel row in step with its DLNovelData and MyDownloadFragVM: the cover, the
 * status tag, the favourite and note markers, a text line built from the name, and the selected
 * state. Setters and three observed LiveData sources each set a dirty bit; the sources are the
 * grid-layout flag, the selected-items map and the search query, in slots 0 to 2. executeBindings
 * swaps the bits out under the lock and recomputes only what those bits reach. Taps on the row,
 * the cover and the retry icon, and a long press on the row, go to whichever view model is set at
 * that moment.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.mynovels.MyDownloadFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

public class ItemMyDownloadBindingImpl extends ItemMyDownloadBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_main, 7);
        sViewsWithIds.put(R.id.textview_site_name, 8);
        sViewsWithIds.put(R.id.textview_count, 9);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    // listeners
    private final View.OnClickListener mCallback9;
    private final View.OnClickListener mCallback11;
    private final View.OnLongClickListener mCallback10;
    private final View.OnClickListener mCallback8;

    public ItemMyDownloadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has ten slots. Slot 0 is the root, slots 1 to 6 are views with bound
        // expressions, and slots 7 to 9 are plain id lookups taken from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ItemMyDownloadBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor takes the views in its own order, so these indexes are not
        // sequential. For example, slot 7 (ll_main) becomes llMain and slot 8 (textview_site_name)
        // becomes textviewName.
        super(bindingComponent, root, 3
            , (ImageView) bindings[1]
            , (ImageView) bindings[3]
            , (ImageView) bindings[2]
            , (LinearLayout) bindings[7]
            , (ImageView) bindings[5]
            , (TextView) bindings[9]
            , (TextView) bindings[8]
            , (TextView) bindings[6]
            , (TextView) bindings[4]
            );
        // Only the bound views, slots 0 to 6, have their tags cleared. The id-only views in slots
        // 7 to 9 are left as they are.
        this.imageviewCover.setTag(null);
        this.imageviewComplete.setTag(null);
        this.imageviewDelete.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.retryIcon.setTag(null);
        this.textviewStatus.setTag(null);
        this.textviewTime.setTag(null);
        setRootTag(root);
        // listeners
        mCallback9 = new OnClickListener(this, 3);
        mCallback11 = new OnClickListener(this, 1);
        mCallback10 = new OnLongClickListener(this, 2);
        mCallback8 = new OnClickListener(this, 4);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only 0x20 is set, and every mask below includes it, so the first pass computes
                // every view and attaches the listeners.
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
        // Ids 3 and 32 select novel and viewModel. Any other id is refused with false.
        if (3 == variableId) {
            setNovel((DLNovelData) variable);
        }
        else if (32 == variableId) {
            setViewModel((MyDownloadFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNovel(@Nullable DLNovelData Novel) {
        this.mNovel = Novel;
        synchronized(this) {
            // Bit 0x8 is in every mask, so a new novel recomputes the whole row except the
            // listeners.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable MyDownloadFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x10 is in every mask except 0x28 and 0x20. The tag, favourite and note values
            // come from the novel alone.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slots follow the updateLiveDataRegistration calls: slot 0 is the grid flag (bit
        // 0x1), slot 1 the selected map (bit 0x2) and slot 2 the search query (bit 0x4).
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelFlag((LiveData<Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelDownloadMap((LiveData<LinkedHashMap<String, DLNovelData>>) object, fieldId);
            case 2 :
                return onChangeViewModelRetryText((LiveData<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelFlag(LiveData<Boolean> ViewModelFlag, int fieldId) {
        // Each handler sets its bit only for fieldId 0, and returns true so that a rebind follows.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelDownloadMap(LiveData<LinkedHashMap<String, DLNovelData>> ViewModelDownloadMap, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRetryText(LiveData<String> ViewModelRetryText, int fieldId) {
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
        // The flags are copied and zeroed in one locked step. A change that lands mid-pass
        // therefore raises new bits for a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DLNovelData novel = mNovel;
        MyDownloadFragVM viewModel = mViewModel;
        String novelTag = null;
        boolean viewModelDownloadMapNovelNotNull = false;
        int novelIsFavViewVISIBLEViewGONE = 0;
        boolean viewModelFlagSafeUnbox = false;
        String novelName = null;
        String viewModelNovelKey = null;
        String viewModelRetryText = null;
        LiveData viewModelFlag = null;
        LiveData viewModelDownloadMapData = null;
        LiveData viewModelRetryTextData = null;
        LinkedHashMap viewModelDownloadMap = null;
        DLNovelData viewModelDownloadMapNovel = null;
        int novelHasNoteViewVISIBLEViewGONE = 0;
        String novelCoverUrl = null;
        int novelTagViewVISIBLEViewINVISIBLE = 0;
        String novelUrl = null;

        if ((dirtyFlags & 0x3fL) != 0) {


            // The cover uses the novel's url and coverUrl together with the grid flag, so it
            // reloads when the novel, the view model or the flag changes.
            if ((dirtyFlags & 0x39L) != 0) {



                    if (novel != null) {
                        novelUrl = novel.url;
                        novelCoverUrl = novel.coverUrl;
                    }

                    if (viewModel != null) {
                        viewModelFlag = viewModel.getGridLayout();
                    }
                    // Registering a null LiveData clears slot 0, so a cleared view model stops
                    // sending flag changes.
                    updateLiveDataRegistration(0, viewModelFlag);
                    // safeUnbox turns a null LiveData or a null value into false, so with no view
                    // model bindCover receives false.
                    viewModelFlagSafeUnbox = ViewDataBinding.safeUnbox(viewModelFlag != null ? (Boolean) viewModelFlag.getValue() : null);
            }
            // Worked case: a novel with a null tag, isFav true and hasNote false gives an
            // INVISIBLE status with null text, a VISIBLE complete marker and a GONE delete marker.
            // A null novel gives INVISIBLE, GONE and GONE.
            if ((dirtyFlags & 0x28L) != 0) {
                    boolean novelIsFav = false;
                    boolean novelHasNote = false;


                    if (novel != null) {
                        // read novel.tag
                        novelTag = novel.tag;
                        // read novel.isFav()
                        novelIsFav = novel.isFav();
                        // read novel.hasNote()
                        novelHasNote = novel.hasNote();
                    }
                if((dirtyFlags & 0x28L) != 0) {
                    if(novelIsFav) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }
                if((dirtyFlags & 0x28L) != 0) {
                    if(novelHasNote) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }


                    // read (novel.tag) != (null)
                    boolean novelTagNotNull = (novelTag) != (null);
                if((dirtyFlags & 0x28L) != 0) {
                    if(novelTagNotNull) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }


                    // read novel.isFav() ? View.VISIBLE : View.GONE
                    novelIsFavViewVISIBLEViewGONE = ((novelIsFav) ? (View.VISIBLE) : (View.GONE));
                    // read novel.hasNote() ? View.VISIBLE : View.GONE
                    novelHasNoteViewVISIBLEViewGONE = ((novelHasNote) ? (View.VISIBLE) : (View.GONE));
                    // read (novel.tag) != (null) ? View.VISIBLE : View.INVISIBLE
                    novelTagViewVISIBLEViewINVISIBLE = ((novelTagNotNull) ? (View.VISIBLE) : (View.INVISIBLE));
            }
            // 0x3d is the union of 0x39 and 0x3c, the two masks whose views use the name.
            if ((dirtyFlags & 0x3dL) != 0) {



                    if (novel != null) {
                        // read novel.name
                        novelName = novel.getName();
                    }
            }
            // The selection can change when the map, the novel or the view model changes. A null
            // view model leaves the map unread, so the row is not activated.
            if ((dirtyFlags & 0x3aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.NovelKey
                        viewModelNovelKey = viewModel.getItemKey(novel);
                        // read viewModel.DownloadMap
                        viewModelDownloadMapData = viewModel.getSelectedItemsData();
                    }
                    // Slot 1 is re-registered on every pass through this branch. Passing null
                    // drops the old map observation.
                    updateLiveDataRegistration(1, viewModelDownloadMapData);
                    if (viewModelDownloadMapData != null) {
                        viewModelDownloadMap = (LinkedHashMap) viewModelDownloadMapData.getValue();
                    }
                if (viewModelDownloadMap != null) {
                    // read viewModel.DownloadMap.get(viewModel.NovelKey)
                    viewModelDownloadMapNovel = (DLNovelData) viewModelDownloadMap.get(viewModelNovelKey);
                }

                // the item is shown activated while its key is in the map
                viewModelDownloadMapNovelNotNull = (viewModelDownloadMapNovel) != (null);
            }
            // This mask includes the novel bit, even though only the view model feeds this read,
            // because it is shared with the textviewTime update, which also uses the novel name.
            if ((dirtyFlags & 0x3cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.RetryText
                        viewModelRetryTextData = viewModel.getSearchQuery();
                    }
                    updateLiveDataRegistration(2, viewModelRetryTextData);
                    if (viewModelRetryTextData != null) {
                        viewModelRetryText = (String) viewModelRetryTextData.getValue();
                    }
            }
        }
        // Listeners never change, so they are attached only on a full rebind.
        if ((dirtyFlags & 0x20L) != 0) {

            this.imageviewCover.setOnClickListener(mCallback9);
            this.mboundView0.setOnClickListener(mCallback11);
            this.mboundView0.setOnLongClickListener(mCallback10);
            this.retryIcon.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0x39L) != 0) {

            // bindCover gets the novel url, name and cover url, a fixed false, and the unboxed
            // grid flag.
            MyBindingAdapter.bindCover(this.imageviewCover, novelUrl, novelName, novelCoverUrl, false, viewModelFlagSafeUnbox);
        }
        if ((dirtyFlags & 0x28L) != 0) {

            this.imageviewComplete.setVisibility(novelIsFavViewVISIBLEViewGONE);
            this.imageviewDelete.setVisibility(novelHasNoteViewVISIBLEViewGONE);
            TextViewBindingAdapter.setText(this.textviewStatus, novelTag);
            // INVISIBLE rather than GONE keeps the status view's space in the row when there is no
            // tag.
            this.textviewStatus.setVisibility(novelTagViewVISIBLEViewINVISIBLE);
        }
        if ((dirtyFlags & 0x3aL) != 0) {

            // setActivated is only called when the build SDK level is at least 11.
            if(getBuildSdkInt() >= 11) {

                this.mboundView0.setActivated(viewModelDownloadMapNovelNotNull);
            }
        }
        if ((dirtyFlags & 0x3cL) != 0) {

            // textviewTime is given the novel name and the search query text.
            MyBindingAdapter.bindTitleText(this.textviewTime, novelName, viewModelRetryText, 0, 0, true, false);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // The variables are read when the tap happens. Ids 1, 3 and 4 call onNovelClick,
        // onNovelLongPress and onNovelMenu, and any other id is ignored.
        switch(sourceId) {
            case 1 : {
                MyDownloadFragVM viewModel = mViewModel;
                DLNovelData novel = mNovel;
                if (viewModel != null) {
                    viewModel.onNovelClick(novel);
                }
                break;
            }
            case 3 : {
                MyDownloadFragVM viewModel = mViewModel;
                DLNovelData novel = mNovel;
                if (viewModel != null) {
                    // A cover tap calls the same onNovelLongPress as a long press on the row, and
                    // its boolean result is not used.
                    viewModel.onNovelLongPress(novel);
                }
                break;
            }
            case 4 : {
                MyDownloadFragVM viewModel = mViewModel;
                DLNovelData novel = mNovel;
                if (viewModel != null) {
                    viewModel.onNovelMenu(novel);
                }
                break;
            }
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        MyDownloadFragVM viewModel = mViewModel;
        DLNovelData novel = mNovel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel.onNovelLongPress(novel)
        boolean viewModelOnNovelLongPressNovel = false;

        // The long press counts as consumed only when onNovelLongPress returns true. With no view
        // model the method returns false.
        viewModelJavaLangObjectNull = viewModel != null;


        if (viewModelJavaLangObjectNull) {


            viewModelOnNovelLongPressNovel = viewModel.onNovelLongPress(novel);
        }
        return viewModelOnNovelLongPressNovel;
    }
    // dirty flags: 0x1 grid flag, 0x2 download map, 0x4 retry text, 0x8 novel, 0x10 viewModel, 0x20 invalidateAll
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

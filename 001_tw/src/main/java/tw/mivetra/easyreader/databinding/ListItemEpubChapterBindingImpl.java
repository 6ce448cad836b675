/*
 * Binds one EPUB chapter row to an EPubChaptersFragVM. It sets the title text, whether the title
 * is bold or normal and whether it is activated, the icon's visibility and activated state, and
 * the separator's visibility. Setting the chapter or view model, or a change in any of six
 * LiveData values read from the view model, sets a bit in mDirtyFlags and requests a rebind.
 * executeBindings then takes and clears those bits under the lock, reads only the values the set
 * bits touch, and writes only the affected views. Row clicks and long clicks go to the view model
 * together with the current chapter.
 */
package tw.mivetra.easyreader.databinding;

import android.graphics.Typeface;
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

import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFragVM;
import tw.mivetra.easyreader.ui.novel.EPubChaptersFragVM;

/**
 * Receives row click and long-click events through the two callback objects built in the
 * constructor, with ids 1 and 2.
 */
public class ListItemEpubChapterBindingImpl extends ListItemEpubChapterBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // With no included layouts and no views looked up by id, mapBindings finds all four views
        // by their binding positions.
        sIncludes = null;
        sViewsWithIds = null;
    }
    @NonNull
    private final LinearLayout mRootLayout;
    /**
     * Both callbacks are created once and attached to the row only when the full-invalidate bit is
     * set.
     */
    @Nullable
    private final View.OnClickListener mOnClickCallback;
    @Nullable
    private final View.OnLongClickListener mOnLongClickCallback;

    public ListItemEpubChapterBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array holds the views by position: 0 is the root LinearLayout, 1 the separator, 2
        // the icon and 3 the title.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemEpubChapterBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six local field slots, numbered 0 to 5, are the LiveData observers that onFieldChange
        // dispatches on.
        super(bindingComponent, root, 6
            , (ImageView) bindings[2]
            , (View) bindings[1]
            , (TextView) bindings[3]
            );
        // The tags are cleared once the views are located, so the views carry no lookup tag
        // afterwards.
        this.icon.setTag(null);
        this.mRootLayout = (LinearLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.separator.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        mOnClickCallback = new OnClickListener(this, 1);
        mOnLongClickCallback = new OnLongClickListener(this, 2);
        // Marks everything dirty so the first executeBindings pass writes every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 256 is 0x100, the invalidate bit, and every mask that guards a view write in
                // executeBindings includes it.
                mDirtyFlags = 256L;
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
        // Ids 34 and 3 match the ones passed to notifyPropertyChanged in the setters; any other id
        // returns false to tell the caller that this binding has no such variable.
        boolean variableSet = true;
            if (34 == variableId) {
                setViewModel((EPubChaptersFragVM) variable);
            }
            else if (3 == variableId) {
                setChapter((EPubChapter) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable EPubChaptersFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x40 appears in masks 0x142, 0x1cc, 0x1d4 and 0x1e1, so a new view model
            // re-reads and re-registers every LiveData; it is not in 0x180, so the title text is
            // left alone.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(34);
        super.requestRebind();
    }
    @Override
    public void setChapter(@Nullable EPubChapter Chapter) {
        this.mChapter = Chapter;
        synchronized(this) {
            // Bit 0x80 is in 0x180 (title text) and in 0x1cc, 0x1d4 and 0x1e1, but not in 0x142,
            // because the icon visibility depends only on loading.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration: 0 looping sets 0x1, 1
        // loading 0x2, 2 marked chapters 0x4, 3 boldUnmarked 0x8, 4 showMarks 0x10, 5 selected
        // items 0x20; other slots return false.
        switch (localFieldId) {
            case 0 :
                return onDataChanged0((LiveData) object, fieldId);
            case 1 :
                return onDataChanged1((LiveData) object, fieldId);
            case 2 :
                return onDataChanged2((LiveData) object, fieldId);
            case 3 :
                return onDataChanged3((LiveData) object, fieldId);
            case 4 :
                return onDataChanged4((LiveData) object, fieldId);
            case 5 :
                return onDataChanged5((LiveData) object, fieldId);
        }
        return false;
    }
    private boolean onDataChanged0(LiveData viewModelLooping, int fieldId) {
        // Only a BR._all change marks the slot; returning true tells the base class that a rebind
        // is needed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged2(LiveData viewModelMarkedPaths, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged3(LiveData viewModelBoldUnmarked, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged1(LiveData viewModelLoading, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged5(LiveData viewModelChapters, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged4(LiveData viewModelShowMarks, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a change arriving during this pass
        // sets fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        EPubChaptersFragVM viewModel = mViewModel;
        EPubChapter chapter = mChapter;
        boolean titleActivated = false;
        int iconVisibility;
        boolean notBoldUnmarked;
        boolean showMarks;
        LinkedHashMap chaptersValue;

        // 0x1ff covers the nine input bits; when none is set, every derived value keeps its
        // default and no view is written.
        if ((dirtyFlags & 0x1ffL) != 0) {
            if ((dirtyFlags & 0x142L) != 0) {
                LiveData loading;
                if (viewModel != null) {
                    // read viewModel.getLoading()
                    loading = viewModel.getLoading();
                } else {
                    loading = null;
                }
                // Re-pointing slot 1 to the current LiveData, or to null, keeps the observer on
                // the view model now in use.
                updateLiveDataRegistration(1, loading);
                // safeUnbox turns a null LiveData or null value into false, so the icon stays GONE
                // until loading is true.
                boolean loadingValue = ViewDataBinding.safeUnbox(loading != null ? (Boolean) loading.getValue() : null);
                if ((dirtyFlags & 0x142L) != 0) {
                    if (loadingValue) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }
                // read viewModel.getLoading().getValue() ? View.VISIBLE : View.GONE
                iconVisibility = loadingValue ? View.VISIBLE : View.GONE;
            } else {
                iconVisibility = 0;
            }
            // 0x1cc covers boldUnmarked, the marked chapters, the view model, the chapter and
            // invalidate, which are all the inputs of the title typeface.
            if ((dirtyFlags & 0x1ccL) != 0) {
                LiveData boldUnmarked;
                if (viewModel != null) {
                    // read viewModel.getBoldUnmarked()
                    boldUnmarked = viewModel.getBoldUnmarked();
                } else {
                    boldUnmarked = null;
                }
                updateLiveDataRegistration(3, boldUnmarked);
                notBoldUnmarked = !ViewDataBinding.safeUnbox(boldUnmarked != null ? (Boolean) boldUnmarked.getValue() : null);
                if ((dirtyFlags & 0x1ccL) != 0) {
                    // When bolding is on, bit 0x800 is set; it is one of the bits that later allow
                    // chapter.path to be read, because only then does the marked state decide the
                    // typeface.
                    if (notBoldUnmarked) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
            } else {
                notBoldUnmarked = false;
            }
            if ((dirtyFlags & 0x1d4L) != 0) {
                LiveData showMarksData;
                if (viewModel != null) {
                    // read viewModel.getShowMarks()
                    showMarksData = viewModel.getShowMarks();
                } else {
                    showMarksData = null;
                }
                updateLiveDataRegistration(4, showMarksData);
                showMarks = ViewDataBinding.safeUnbox(showMarksData != null ? (Boolean) showMarksData.getValue() : null);
                if ((dirtyFlags & 0x1d4L) != 0) {
                    // Bit 0x10000 (marks shown) is the other bit that allows the path to be read,
                    // since the mark's visibility then depends on it.
                    if (showMarks) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
            } else {
                showMarks = false;
            }
            // 0x1e1 covers the selected-items map, looping, the view model, the chapter and
            // invalidate, which are the inputs of the title's activated state.
            if ((dirtyFlags & 0x1e1L) != 0) {
                LiveData chapters;
                if (viewModel != null) {
                    // read viewModel.getSelectedItemsData()
                    chapters = viewModel.getSelectedItemsData();
                } else {
                    chapters = null;
                }
                updateLiveDataRegistration(5, chapters);
                if (chapters != null) {
                    chaptersValue = (LinkedHashMap) chapters.getValue();
                } else {
                    chaptersValue = null;
                }
            } else {
                chaptersValue = null;
            }
        } else {
            iconVisibility = 0;
            chaptersValue = null;
            notBoldUnmarked = false;
            showMarks = false;
        }

        boolean chapterInMap;
        String chapterName;
        // A chapter counts as selected when the selected map holds a non-null entry under
        // viewModel.getChapterId(chapter); a null map or null view model gives false.
        if ((dirtyFlags & 0x1e1L) != 0) {
            // read viewModel.getChapterId(chapter)
            String chapterId = viewModel != null ? viewModel.getChapterId(chapter) : null;
            // read viewModel.getSelectedItems().getValue().get(viewModel.getChapterId(chapter)) != null
            chapterInMap = (chaptersValue != null ? (EPubChapter) chaptersValue.get(chapterId) : null) != null;
            if ((dirtyFlags & 0x1e1L) != 0) {
                // Bit 0x80000 (not selected) is what later allows the chapter key and the looping
                // map to be read; a selected chapter is activated whatever looping holds.
                if (chapterInMap) {
                        dirtyFlags |= 0x100000L;
                }
                else {
                        dirtyFlags |= 0x80000L;
                }
            }
            // The name is read only when the chapter or invalidate bit is set; a null chapter
            // yields null text.
            if ((dirtyFlags & 0x180L) != 0 && chapter != null) {
                // read chapter.name
                chapterName = chapter.name;
            } else {
                chapterName = null;
            }
        } else {
            chapterInMap = false;
            chapterName = null;
        }

        String chapterKey;
        String chapterPath;
        // The key is fetched only for an unselected chapter, and the path only when bolding is on
        // or marks are shown; otherwise both stay null and their lookups are skipped.
        if ((dirtyFlags & 0x90800L) != 0) {
            // read viewModel.getChapterKey(chapter)
            chapterKey = (dirtyFlags & 0x80000L) != 0 && viewModel != null ? viewModel.getChapterKey(chapter) : null;
            // read chapter.path
            chapterPath = (dirtyFlags & 0x10800L) != 0 && chapter != null ? chapter.path : null;
        } else {
            chapterPath = null;
            chapterKey = null;
        }

        boolean keyActivated;
        if ((dirtyFlags & 0x80000L) != 0) {
            LiveData looping;
            if (viewModel != null) {
                // read viewModel.getLooping()
                looping = viewModel.getLooping();
            } else {
                looping = null;
            }
            // Slot 0 is re-registered only on this path, so looping is observed for unselected
            // chapters.
            updateLiveDataRegistration(0, looping);
            HashMap loopingValue;
            if (looping != null) {
                loopingValue = (HashMap) looping.getValue();
            } else {
                loopingValue = null;
            }
            // keyActivated is the looping map's Boolean for the chapter key, and false when the
            // map, the LiveData or the entry is missing.
            keyActivated = ViewDataBinding.safeUnbox(loopingValue != null ? (Boolean) loopingValue.get(chapterKey) : null);
        } else {
            keyActivated = false;
        }

        boolean pathMarked;
        if ((dirtyFlags & 0x10800L) != 0) {
            LiveData markedPaths;
            if (viewModel != null) {
                // read viewModel.getMarkedChapters()
                markedPaths = viewModel.getMarkedChapters();
            } else {
                markedPaths = null;
            }
            updateLiveDataRegistration(2, markedPaths);
            HashMap markedPathsValue;
            if (markedPaths != null) {
                markedPathsValue = (HashMap) markedPaths.getValue();
            } else {
                markedPathsValue = null;
            }
            // pathMarked is the marked-chapters map entry for chapter.path, and false when absent.
            pathMarked = ViewDataBinding.safeUnbox(markedPathsValue != null ? (Boolean) markedPathsValue.get(chapterPath) : null);
        } else {
            pathMarked = false;
        }

        Typeface titleTypeface;
        if ((dirtyFlags & 0x1ccL) != 0) {
            // Example: with bolding on (notBoldUnmarked false) and an unmarked path, normalStyle
            // is false and the title is BOLD; with the path marked it becomes NORMAL.
            boolean normalStyle = notBoldUnmarked ? true : pathMarked;
            if ((dirtyFlags & 0x1ccL) != 0) {
                if (normalStyle) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
            }
            // bold only while bolding is on and the path is not marked
            titleTypeface = Typeface.defaultFromStyle(normalStyle ? Typeface.NORMAL : Typeface.BOLD);
        } else {
            titleTypeface = null;
        }

        int markVisibility;
        if ((dirtyFlags & 0x1d4L) != 0) {
            // Example: with showMarks true and pathMarked false, showMark is false and the
            // separator becomes INVISIBLE, so it keeps its space in the layout.
            boolean showMark = showMarks ? pathMarked : false;
            if ((dirtyFlags & 0x1d4L) != 0) {
                if (showMark) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
            // read showMarks && pathMarked ? View.VISIBLE : View.INVISIBLE
            markVisibility = showMark ? View.VISIBLE : View.INVISIBLE;
        } else {
            markVisibility = 0;
        }

        if ((dirtyFlags & 0x1e1L) != 0) {
            // The title is activated when the chapter is selected or its key is looping.
            titleActivated = chapterInMap ? true : keyActivated;
        }

        // The icon visibility follows loading alone, as computed under mask 0x142.
        if ((dirtyFlags & 0x142L) != 0) {
            this.icon.setVisibility(iconVisibility);
        }
        if ((dirtyFlags & 0x1e0L) != 0) {
            // setActivated exists only from API 11; the icon reflects selection only, so mask
            // 0x1e0 leaves out the looping bit.
            if(getBuildSdkInt() >= 11) {
                this.icon.setActivated(chapterInMap);
            }
        }
        if ((dirtyFlags & 0x100L) != 0) {
            // The listeners are attached once, on invalidate; they read mViewModel and mChapter at
            // click time, so later variable changes need no reattaching.
            this.mRootLayout.setOnClickListener(mOnClickCallback);
            this.mRootLayout.setOnLongClickListener(mOnLongClickCallback);
        }
        if ((dirtyFlags & 0x1d4L) != 0) {
            // The separator serves as the mark, VISIBLE only when marks are shown and the path is
            // marked.
            this.separator.setVisibility(markVisibility);
        }
        if ((dirtyFlags & 0x180L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, chapterName);
        }
        if ((dirtyFlags & 0x1ccL) != 0) {
            this.titleView.setTypeface(titleTypeface);
        }
        if ((dirtyFlags & 0x1e1L) != 0) {
            if(getBuildSdkInt() >= 11) {
                // The title's activated state combines selection and looping, unlike the icon's.
                this.titleView.setActivated(titleActivated);
            }
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {

        // The fields are read at click time; when there is no view model nothing happens, and a
        // null chapter is passed as is.
        BaseChaptersFragVM viewModel = mViewModel;
        EPubChapter chapter = mChapter;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onItemClicked(chapter);
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {

        BaseChaptersFragVM viewModel = mViewModel;
        EPubChapter chapter = mChapter;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        // Returns the view model's answer; without a view model it returns false, so the long
        // click is not consumed.
        if (viewModelJavaLangObjectNull) {
            return viewModel.onItemLongClicked(chapter);
        }
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.getLooping()
        flag 1 (0x2L): viewModel.getLoading()
        flag 2 (0x4L): viewModel.getMarkedChapters()
        flag 3 (0x8L): viewModel.getBoldUnmarked()
        flag 4 (0x10L): viewModel.getShowMarks()
        flag 5 (0x20L): viewModel.getSelectedItems()
        flag 6 (0x40L): viewModel
        flag 7 (0x80L): chapter
        flag 8 (0x100L): invalidateAll
        flag 9 (0x200L): mark hidden
        flag 10 (0x400L): mark shown
        flag 11 (0x800L): viewModel.getBoldUnmarked().getValue()
        flag 12 (0x1000L): !viewModel.getBoldUnmarked().getValue()
        flag 13 (0x2000L): !viewModel.getLoading().getValue()
        flag 14 (0x4000L): viewModel.getLoading().getValue()
        flag 15 (0x8000L): !viewModel.getShowMarks().getValue()
        flag 16 (0x10000L): viewModel.getShowMarks().getValue()
        flag 17 (0x20000L): bold title
        flag 18 (0x40000L): normal title
        flag 19 (0x80000L): chapter not in viewModel.getSelectedItems()
        flag 20 (0x100000L): chapter in viewModel.getSelectedItems()
    flag mapping end*/
}

/*
 * Binds one chapter row to a WebChaptersFragVM and a Chapter. It keeps the title text, typeface
 * and activated state, the icon and the spacer in step with six LiveData values the view model
 * exposes. Setters and LiveData change handlers only set bits in mDirtyFlags and ask for a rebind.
 * executeBindings later takes and clears those bits under the lock and recomputes only the views
 * whose inputs changed. Clicks and long clicks on the row and its bookmark icon come back through
 * numbered callback listeners and are forwarded to the view model with the current chapter.
 */
package tw.mivetra.easyreader.databinding;

import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.ui.novel.WebChaptersFragVM;

public class ListItemChapterBindingImpl extends ListItemChapterBinding implements tw.mivetra.easyreader.generated.callback.OnLongClickListener.Listener, tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // R.id.cached has an id but no binding expression, so it is mapped to slot 5 of the
        // bindings array only so that it can be reached as a field.
        sViewsWithIds.put(R.id.cached, 5);
    }
    @Nullable
    private final android.view.View.OnLongClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;

    public ListItemChapterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated row and fills a six-slot array with the views; the
        // private constructor then hands each slot to the parent in a fixed order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ListItemChapterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 6 reserves one observer slot per LiveData source, numbered 0 to
        // 5, matching onFieldChange and the updateLiveDataRegistration calls.
        super(bindingComponent, root, 6
            , (android.view.View) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.ImageView) bindings[4]
            , (android.view.View) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Clearing each bound view's tag removes the marker mapBindings used to find it, and
        // setRootTag then ties the root view to this binding.
        this.icon.setTag(null);
        this.contentLayout.setTag(null);
        this.bookmarkIcon.setTag(null);
        this.spacer.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // The integer given to each listener is the id that comes back to the callback methods: 1
        // is the row click, 2 the row long click and 3 the bookmark click.
        mCallback7 = new tw.mivetra.easyreader.generated.callback.OnLongClickListener(this, 2);
        mCallback4 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 3);
        mCallback6 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 8 is part of every mask executeBindings tests (0x1ff, 0x1c2, 0x1cc and the
                // rest). Setting it alone forces a full recompute and the one-time listener
                // attachment.
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids other than 34 and 3 leave the binding untouched and return false, so the caller can
        // tell the variable does not belong to this layout.
        if (34 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.novel.WebChaptersFragVM) variable);
        }
        else if (3 == variableId) {
            setChapter((tw.mivetra.easyreader.dao.Chapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.novel.WebChaptersFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 6 is in every mask that reads from the view model, so a new view model re-reads
            // all six LiveData sources and moves the observers onto them.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(34);
        super.requestRebind();
    }
    @Override
    public void setChapter(@Nullable tw.mivetra.easyreader.dao.Chapter Chapter) {
        this.mChapter = Chapter;
        synchronized(this) {
            // Bit 7 drives everything that depends on the chapter: the title text, the group
            // checks, and the selection, highlight and read-log lookups.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings.
        // Returning true makes the base class schedule a rebind; false drops the event.
        switch (localFieldId) {
            case 0 :
                return onHighlightedChaptersChanged((LiveData) object, fieldId);
            case 1 :
                return onShowIconChanged((LiveData) object, fieldId);
            case 2 :
                return onReadLogsChanged((LiveData) object, fieldId);
            case 3 :
                return onBoldUnreadChanged((LiveData) object, fieldId);
            case 4 :
                return onShowReadMarkChanged((LiveData) object, fieldId);
            case 5 :
                return onSelectedChaptersChanged((LiveData) object, fieldId);
        }
        return false;
    }
    private boolean onHighlightedChaptersChanged(LiveData liveData, int fieldId) {
        // fieldId 0 means the LiveData value itself changed. Each handler below marks only its own
        // bit, and executeBindings picks which outputs to redo from that bit.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
                return true;
        }
        return false;
    }
    private boolean onShowIconChanged(LiveData liveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
                return true;
        }
        return false;
    }
    private boolean onReadLogsChanged(LiveData liveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
                return true;
        }
        return false;
    }
    private boolean onBoldUnreadChanged(LiveData liveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
                return true;
        }
        return false;
    }
    private boolean onShowReadMarkChanged(LiveData liveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
                return true;
        }
        return false;
    }
    private boolean onSelectedChaptersChanged(LiveData liveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
                return true;
        }
        return false;
    }


    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags inside the lock means a change that arrives while this
        // method runs sets fresh bits and causes another pass, instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The fields are copied to locals so the whole pass works on one view model and one
        // chapter, even if a setter replaces them meanwhile.
        WebChaptersFragVM viewModel = mViewModel;
        Chapter chapter = mChapter;
        Typeface titleTypeface = null;
        int spacerVisibility = 0;
        boolean showIcon;
        boolean notBoldUnread;
        boolean showReadMark;
        LinkedHashMap selectedChapters;
        // When no input bit is set, every LiveData-derived value falls back to false or null.
        if ((dirtyFlags & 0x1ffL) != 0) {
            long showIconDirty = dirtyFlags & 0x1c2L;
            if (showIconDirty != 0) {
                // With no view model the source is null and safeUnbox turns the missing Boolean
                // into false. Registering under slot 1 routes later changes to onShowIconChanged.
                LiveData data = viewModel != null ? viewModel.getShowIcon() : null;
                updateLiveDataRegistration(1, data);
                showIcon = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
                if (showIconDirty != 0) {
                    // The branch bits 0x100000 and 0x80000 record which way showIcon went. The
                    // later masks 0x342000 and 0x142000 test them to decide whether isGroup and
                    // notGroup are needed.
                    dirtyFlags |= showIcon ? 0x100000L : 0x80000L;
                }
            } else {
                showIcon = false;
            }
            long boldUnreadDirty = dirtyFlags & 0x1ccL;
            if (boldUnreadDirty != 0) {
                LiveData data = viewModel != null ? viewModel.getBoldUnread() : null;
                updateLiveDataRegistration(3, data);
                // The value is stored inverted: notBoldUnread true means titles are never bold.
                // Bit 0x2000 marks the case where bolding is on.
                notBoldUnread = !ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
                if (boldUnreadDirty != 0) {
                    dirtyFlags |= notBoldUnread ? 0x4000L : 0x2000L;
                }
            } else {
                notBoldUnread = false;
            }
            // Mask 0x1d4 includes bit 2 (read logs) because the spacer depends on both this option
            // and the read state.
            long showReadMarkDirty = dirtyFlags & 0x1d4L;
            if (showReadMarkDirty != 0) {
                LiveData data = viewModel != null ? viewModel.getShowReadMark() : null;
                updateLiveDataRegistration(4, data);
                showReadMark = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
                if (showReadMarkDirty != 0) {
                    dirtyFlags |= showReadMark ? 0x40000L : 0x20000L;
                }
            } else {
                showReadMark = false;
            }
            // Selection is also re-evaluated on highlight changes (bit 0), because highlight and
            // selection combine into the title's activated state.
            if ((dirtyFlags & 0x1e1L) != 0) {
                LiveData data = viewModel != null ? viewModel.getSelectedChapters() : null;
                updateLiveDataRegistration(5, data);
                selectedChapters = data != null ? (LinkedHashMap) data.getValue() : null;
            } else {
                selectedChapters = null;
            }
        } else {
            selectedChapters = null;
            showIcon = false;
            notBoldUnread = false;
            showReadMark = false;
        }
        long selectedDirty = dirtyFlags & 0x1e1L;
        boolean selected;
        String realName;
        if (selectedDirty != 0) {
            // The key comes from the view model, so no view model gives a null key. selected is
            // true only when the map holds a non-null Chapter under that key.
            String selectionKey = viewModel != null ? viewModel.getSelectionKey(chapter) : null;
            selected = (selectedChapters != null ? (Chapter) selectedChapters.get(selectionKey) : null) != null;
            if (selectedDirty != 0) {
                // Bit 0x200000 means "not selected", which is the only case in which the highlight
                // map is consulted.
                dirtyFlags |= selected ? 0x400000L : 0x200000L;
            }
            // The title text depends only on the view model and the chapter, not on any LiveData,
            // so it is recomputed only for bits 6 to 8.
            if ((dirtyFlags & 0x1c0L) != 0) {
                boolean nameOption = viewModel != null ? viewModel.realNameOption(chapter) : false;
                realName = chapter != null ? chapter.getRealName(nameOption) : null;
            } else {
                realName = null;
            }
        } else {
            realName = null;
            selected = false;
        }
        String chapterKey;
        boolean isGroup;
        boolean notGroup;
        // 0x342000 is the union of four branch bits: not selected, showIcon on, showReadMark on
        // and bolding on. If none of these holds, neither the chapter key nor the group flag is
        // needed.
        if ((dirtyFlags & 0x342000L) != 0) {
            chapterKey = (dirtyFlags & 0x200000L) != 0 && viewModel != null ? viewModel.getChapterKey(chapter) : null;
            // isGroup is read from the chapter only when the icon, the read mark or bolding needs
            // it. notGroup is needed only by the icon and the read mark.
            if ((dirtyFlags & 0x142000L) != 0) {
                isGroup = chapter != null ? chapter.isGroup : false;
                if ((dirtyFlags & 0x140000L) != 0) {
                    notGroup = !isGroup;
                } else {
                    notGroup = false;
                }
            } else {
                isGroup = false;
                notGroup = false;
            }
        } else {
            chapterKey = null;
            isGroup = false;
            notGroup = false;
        }
        boolean highlighted;
        // A selected row skips this lookup entirely, because selection later forces highlighted to
        // true.
        if ((dirtyFlags & 0x200000L) != 0) {
            LiveData data = viewModel != null ? viewModel.getHighlightedChapters() : null;
            updateLiveDataRegistration(0, data);
            HashMap highlightedChapters = data != null ? (HashMap) data.getValue() : null;
            // A missing view model, map or entry all give false. A chapter whose key maps to
            // Boolean.TRUE is highlighted; a chapter absent from the map is not.
            highlighted = ViewDataBinding.safeUnbox(highlightedChapters != null ? (Boolean) highlightedChapters.get(chapterKey) : null);
        } else {
            highlighted = false;
        }
        long plainTitleDirty = dirtyFlags & 0x1ccL;
        if (plainTitleDirty != 0) {
            // from here on isGroup also holds when unread titles are not shown in bold
            if (notBoldUnread) {
                isGroup = true;
            }
            if (plainTitleDirty != 0) {
                // Bit 0x800 means the title may be bold, so the read log must be checked. Bit
                // 0x1000 means the title stays normal whatever the read state is.
                dirtyFlags |= isGroup ? 0x1000L : 0x800L;
            }
        } else {
            isGroup = false;
        }
        long readMarkDirty = dirtyFlags & 0x1d4L;
        boolean readMarkCandidate;
        if (readMarkDirty != 0) {
            // A read mark is possible only when the option is on and the row is not a group. Bit
            // 0x10000 then also asks for the read lookup.
            readMarkCandidate = showReadMark ? notGroup : false;
            if (readMarkDirty != 0) {
                dirtyFlags |= readMarkCandidate ? 0x10000L : 0x8000L;
            }
        } else {
            readMarkCandidate = false;
        }
        long iconDirty = dirtyFlags & 0x1c2L;
        int iconVisibility;
        if (iconDirty != 0) {
            // Clearing notGroup when icons are off makes the icon GONE on every row. With icons
            // on, only non-group rows show it.
            if (!showIcon) {
                notGroup = false;
            }
            if (iconDirty != 0) {
                dirtyFlags |= notGroup ? 0x1000000L : 0x800000L;
            }
            iconVisibility = notGroup ? View.VISIBLE : View.GONE;
        } else {
            iconVisibility = 0;
        }
        if ((dirtyFlags & 0x1e1L) != 0) {
            // Selection overrides the highlight lookup, so a selected row is always activated.
            if (selected) {
                highlighted = true;
            }
        } else {
            highlighted = false;
        }
        int read;
        // The read state is fetched only if the title may be bold (0x800) or a read mark may show
        // (0x10000). Otherwise read stays 0 and slot 2 is not registered in this pass.
        if ((dirtyFlags & 0x10800L) != 0) {
            LiveData data = viewModel != null ? viewModel.getReadLogs() : null;
            updateLiveDataRegistration(2, data);
            String logUrl = chapter != null ? chapter.getLogURL() : null;
            HashMap readLogs = data != null ? (HashMap) data.getValue() : null;
            // A chapter with no entry under its log URL counts as unread.
            read = ViewDataBinding.safeUnbox(readLogs != null ? (Boolean) readLogs.get(logUrl) : null) ? 1 : 0;
        } else {
            read = 0;
        }
        long typefaceDirty = dirtyFlags & 0x1ccL;
        if (typefaceDirty != 0) {
            // plainTitle 1 means normal weight, which covers groups, rows with bolding off and
            // read chapters. defaultFromStyle(plainTitle ^ 1) gives style 0 (normal) for 1 and
            // style 1 (bold) for 0, so only unread non-group chapters with bolding on turn bold.
            int plainTitle = isGroup ? 1 : read;
            if (typefaceDirty != 0) {
                dirtyFlags |= plainTitle != 0 ? 0x4000000L : 0x2000000L;
            }
            titleTypeface = Typeface.defaultFromStyle(plainTitle ^ 1);
        }
        // Example: icons, bolding and read marks all on, and a read non-group chapter. The icon is
        // VISIBLE; read is 1, so the typeface is normal; readMarkCandidate is true, so the spacer
        // is VISIBLE.
        long spacerDirty = dirtyFlags & 0x1d4L;
        if (spacerDirty != 0) {
            // The spacer shows only when a read mark applies and the chapter is read. Otherwise it
            // is INVISIBLE rather than GONE, so it still takes its space in the row.
            if (!readMarkCandidate) {
                read = 0;
            }
            if (spacerDirty != 0) {
                dirtyFlags |= read != 0 ? 0x400L : 0x200L;
            }
            spacerVisibility = read != 0 ? View.VISIBLE : View.INVISIBLE;
        }
        if ((dirtyFlags & 0x1c2L) != 0) {
            this.icon.setVisibility(iconVisibility);
        }
        // The icon's activated state follows selection only (bits 5 to 8), so a highlight change
        // alone leaves it as it was. setActivated needs API 11, hence the version check.
        if ((dirtyFlags & 0x1e0L) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            this.icon.setActivated(selected);
        }
        // Listeners are attached only on the full refresh from the constructor. They read
        // mViewModel and mChapter at click time, so they never need replacing.
        if ((dirtyFlags & 0x100L) != 0) {
            this.contentLayout.setOnClickListener(mCallback6);
            this.contentLayout.setOnLongClickListener(mCallback7);
            this.bookmarkIcon.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0x1d4L) != 0) {
            this.spacer.setVisibility(spacerVisibility);
        }
        if ((dirtyFlags & 0x1c0L) != 0) {
            TextViewBindingAdapter.setText(this.titleText, realName);
        }
        if ((dirtyFlags & 0x1ccL) != 0) {
            this.titleText.setTypeface(titleTypeface);
        }
        if ((dirtyFlags & 0x1e1L) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            this.titleText.setActivated(highlighted);
        }
    }

    /**
     * Returns false when no view model is set, leaving the long press unconsumed. There is only
     * one long-click listener, so viewId is not checked.
     */
    @Override
    public final boolean _internalCallbackOnLongClick(int viewId, android.view.View callbackArg_0) {
        WebChaptersFragVM viewModel = mViewModel;
        Chapter chapter = mChapter;
        return viewModel != null ? viewModel.onChapterLongClick(chapter) : false;
    }
    @Override
    public final void _internalCallbackOnClick(int viewId, android.view.View callbackArg_0) {
        // Id 1 is the row and id 3 the bookmark icon. Both do nothing without a view model, and a
        // null chapter is passed on as it is.
        switch(viewId) {
            case 1: {
                WebChaptersFragVM viewModel = mViewModel;
                Chapter chapter = mChapter;
                if (viewModel != null) {
                    viewModel.onChapterClick(chapter);
                }
                break;
            }
            case 3: {
                WebChaptersFragVM viewModel = mViewModel;
                Chapter chapter = mChapter;
                if (viewModel != null) {
                    viewModel.onShortcutClick(chapter);
                }
                break;
            }
        }
    }
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces that with bit 8.
     * Bits above 8 appear only in the local copy inside executeBindings.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.getHighlightedChapters()
        flag 1 (0x2L): viewModel.getShowIcon()
        flag 2 (0x4L): viewModel.getReadLogs()
        flag 3 (0x8L): viewModel.getBoldUnread()
        flag 4 (0x10L): viewModel.getShowReadMark()
        flag 5 (0x20L): viewModel.getSelectedChapters()
        flag 6 (0x40L): viewModel
        flag 7 (0x80L): chapter
        flag 8 (0x100L): null
    flag mapping end*/
}

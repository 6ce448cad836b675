/*
 * Binds one favorite-note row: a FavNote, three strings and a FavsFragVM feed the row's cover,
 * text views and an included favorite layout, and clicks are sent back to the view model. Each
 * setter stores its value, sets one bit in mDirtyFlags and requests a rebind. LiveData read from
 * the view model, and the included binding, report changes through onFieldChange, which sets
 * further bits. executeBindings takes and clears the bits under the lock and refreshes only the
 * views whose inputs changed. Clicks and LiveData have no effect until a view model is set, and
 * the LiveData is observed only once a lifecycle owner is given.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.mynovels.FavsFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

public class ItemFavBindingImpl extends ItemFavBinding implements tw.mivetra.easyreader.generated.callback.OnLongClickListener.Listener, tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    /**
     * Layout structure for mapBindings: the view at binding index 4 holds an include whose binding
     * goes to index 9. Two views found only by id go to indexes 10 and 11, out of 12 slots in
     * total.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(4, 
            new String[] {"include_favorite"},
            new int[] {9},
            new int[] {tw.mivetra.easyreader.R.layout.include_favorite});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.ll_main, 10);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.more_options, 11);
    }
    /**
     * Root of the row; it receives the row click, the long click and the activated (selected)
     * state.
     */
    private final LinearLayout rootLayout;
    // holds the included favorite layout
    private final ConstraintLayout includeContainer;
    /**
     * Each listener carries a source id (1 row click, 2 long click, 3 cover click), which the
     * callbacks at the end use to tell which view fired.
     */
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener rootClickListener;
    private final View.OnClickListener coverClickListener;
    // bits marking which bound values changed since the last executeBindings()
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the inflated tree once and fills a 12-slot array, which the private
     * constructor then unpacks by index.
     */
    public ItemFavBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    /**
     * The 4 passed to super is the number of observed slots: 0 to 2 for view-model LiveData and 3
     * for the included binding.
     */
    private ItemFavBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 4
            , (android.widget.ImageView) bindings[1]
            , (tw.mivetra.easyreader.databinding.IncludeFavoriteBinding) bindings[9]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            );
        // Clearing the tags removes the markers that mapBindings used to find these views.
        this.coverImage.setTag(null);
        // Registers the include as observed slot 3, so its changes reach onFieldChange and set bit
        // 0x8.
        setContainedBinding(this.favoriteInclude);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.includeContainer = (ConstraintLayout) bindings[4];
        this.includeContainer.setTag(null);
        this.authorView.setTag(null);
        this.dateView.setTag(null);
        this.statusView.setTag(null);
        this.tagView.setTag(null);
        this.nameView.setTag(null);
        this.countView.setTag(null);
        setRootTag(root);
        // listeners
        longClickListener = new OnLongClickListener(this, 2);
        rootClickListener = new OnClickListener(this, 1);
        coverClickListener = new OnClickListener(this, 3);
        // Starts with the full-rebind bit, so the first executeBindings fills every view and
        // attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR, so pending bits are replaced by 0x200. Every
                // mask in executeBindings includes 0x200, so nothing is skipped. The include is
                // invalidated as well.
                mDirtyFlags = 512L;
        }
        favoriteInclude.invalidateAll();
        requestRebind();
    }

    /**
     * Reports pending work while any own bit is set or while the include still has pending
     * bindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (favoriteInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Maps variable ids to setters: 12 title, 3 favNote, 24 subtitle, 31 url and 32 viewModel. Any
     * other id stores nothing and returns false; a value of the wrong type fails on the cast.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (12 == variableId) {
            setTitle((java.lang.String) variable);
        }
        else if (3 == variableId) {
            setFavNote((tw.mivetra.easyreader.data.FavNote) variable);
        }
        else if (24 == variableId) {
            setSubtitle((java.lang.String) variable);
        }
        else if (31 == variableId) {
            setUrl((java.lang.String) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.FavsFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Setter bits: 0x10 title, 0x20 favNote, 0x40 subtitle, 0x80 url, 0x100 viewModel. Bits 0x1 to
     * 0x8 come from onFieldChange and 0x200 from invalidateAll.
     */
    @Override
    public void setTitle(java.lang.String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        // requestRebind schedules executeBindings instead of running it now, so several setters
        // called in a row are applied in one pass.
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    @Override
    public void setFavNote(tw.mivetra.easyreader.data.FavNote FavNote) {
        this.mFavNote = FavNote;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setSubtitle(java.lang.String Subtitle) {
        this.mSubtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    @Override
    public void setUrl(java.lang.String Url) {
        this.mUrl = Url;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(31);
        super.requestRebind();
    }
    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.mynovels.FavsFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * Forwards the owner to the include, so its LiveData follows the same lifecycle as this row.
     */
    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        favoriteInclude.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Slot numbers match the updateLiveDataRegistration calls in executeBindings: 0 is
     * getMultiColumn(), 1 getSelectedItemsData(), 2 getSearchQuery() and 3 the include. Each
     * handler acts only on fieldId 0; it sets bit 0x1, 0x2, 0x4 or 0x8 and returns true so that a
     * rebind follows.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onSelectionLiveDataChanged((androidx.lifecycle.LiveData) object, fieldId);
            case 1 :
                return onCategoryLiveDataChanged((androidx.lifecycle.LiveData) object, fieldId);
            case 2 :
                return onTitleLiveDataChanged((androidx.lifecycle.LiveData) object, fieldId);
            case 3 :
                return onFavoriteIncludeChanged((tw.mivetra.easyreader.databinding.IncludeFavoriteBinding) object, fieldId);
        }
        return false;
    }
    private boolean onSelectionLiveDataChanged(androidx.lifecycle.LiveData ViewModelSelectedFavoritesLiveData, int fieldId) {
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
    private boolean onCategoryLiveDataChanged(androidx.lifecycle.LiveData ViewModelCategoriesLiveData, int fieldId) {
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
    private boolean onTitleLiveDataChanged(androidx.lifecycle.LiveData ViewModelSearchQueryLiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onFavoriteIncludeChanged(tw.mivetra.easyreader.databinding.IncludeFavoriteBinding FavoriteInclude, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The bits are read and cleared in one locked step, so a setter that runs during binding sets
     * a fresh bit and causes another pass. Fields are copied to locals once, so the whole pass
     * uses one set of values.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String title = mTitle;
        FavNote favNote = mFavNote;
        String subtitle = mSubtitle;
        String url = mUrl;
        FavsFragVM viewModel = mViewModel;
        // 0x210 means the title changed or a full rebind is due. Example: after setTitle("Ch 3")
        // alone, dirtyFlags is 0x10, so dateView gets VISIBLE, while 0x10 & 0x327 is 0 and all
        // note and view-model work is skipped. A null title makes dateView INVISIBLE, which keeps
        // its space.
        long titleDirtyFlags = dirtyFlags & 0x210L;
        int titleVisibility;
        if (titleDirtyFlags != 0L) {
            boolean titleMissing = title == null;
            if (titleDirtyFlags != 0L) {
                dirtyFlags |= titleMissing ? 0x2000L : 0x1000L;
            }
            if (titleMissing) {
                titleVisibility = View.INVISIBLE;
            } else {
                titleVisibility = View.VISIBLE;
            }
        } else {
            titleVisibility = View.VISIBLE;
        }
        boolean hasNote;
        String favNoteTag;
        boolean multiColumn;
        boolean markNoteSeen;
        boolean favNoteCompleted;
        int authorVisibility;
        String searchQuery;
        String favNoteHost;
        String favNoteName;
        int tagVisibility;
        String favNoteAuthor;
        boolean selected;
        String favNoteUrl;
        String favNoteAlias;
        // 0x327 covers everything that depends on the note or the view model: full rebind,
        // viewModel, favNote and the three LiveData bits. Each sub-block tests its own narrower
        // mask. Its fallback defaults are never written to views, because each view update below
        // tests the same mask.
        if ((dirtyFlags & 0x327L) != 0L) {
            if ((dirtyFlags & 0x321L) != 0L) {
                if (favNote != null) {
                    favNoteUrl = favNote.url;
                    favNoteHost = favNote.host;
                    favNoteName = favNote.name;
                } else {
                    favNoteHost = null;
                    favNoteName = null;
                    favNoteUrl = null;
                }
                LiveData multiColumnLiveData;
                if (viewModel != null) {
                    multiColumnLiveData = viewModel.getMultiColumn();
                    // markNoteSeen(favNote) runs on every cover rebind, that is, whenever the
                    // note, the view model, the multi-column value or the full-rebind bit changes.
                    // Its result is passed to bindCover.
                    markNoteSeen = viewModel.markNoteSeen(favNote);
                } else {
                    multiColumnLiveData = null;
                    markNoteSeen = false;
                }
                // Registering here makes later multi-column changes set bit 0x1; with no view
                // model, null is registered in slot 0. A missing or null value unboxes to false.
                updateLiveDataRegistration(0, multiColumnLiveData);
                multiColumn = ViewDataBinding.safeUnbox(multiColumnLiveData != null ? (Boolean) multiColumnLiveData.getValue() : null);
            } else {
                favNoteHost = null;
                favNoteName = null;
                favNoteUrl = null;
                multiColumn = false;
                markNoteSeen = false;
            }
            // Tag, author and the note flag depend only on the note, so this block uses the
            // narrower 0x220 mask.
            long favNoteDirtyFlags = dirtyFlags & 0x220L;
            if (favNoteDirtyFlags != 0L) {
                long favNoteNoteId;
                if (favNote != null) {
                    favNoteTag = favNote.tag;
                    favNoteNoteId = favNote.noteId;
                    favNoteAuthor = favNote.author;
                } else {
                    favNoteAuthor = null;
                    favNoteTag = null;
                    favNoteNoteId = 0L;
                }
                boolean hasTag = favNoteTag != null;
                // Only a positive noteId counts as a note. A noteId of 0, which is also used when
                // favNote is null, or a negative one, passes false to setVisibleFlag on the
                // include.
                hasNote = favNoteNoteId > 0L;
                boolean hasAuthor = favNoteAuthor != null;
                if (favNoteDirtyFlags != 0L) {
                    dirtyFlags |= hasTag ? 0x800L : 0x400L;
                }
                if ((dirtyFlags & 0x220L) != 0L) {
                    dirtyFlags |= hasAuthor ? 0x8000L : 0x4000L;
                }
                // A missing tag keeps its space (INVISIBLE), while a missing author collapses
                // (GONE).
                if (hasTag) {
                    tagVisibility = View.VISIBLE;
                } else {
                    tagVisibility = View.INVISIBLE;
                }
                if (hasAuthor) {
                    authorVisibility = View.VISIBLE;
                } else {
                    authorVisibility = View.GONE;
                }
            } else {
                favNoteAuthor = null;
                authorVisibility = View.VISIBLE;
                favNoteTag = null;
                tagVisibility = View.VISIBLE;
                hasNote = false;
            }
            // 0x324 adds the search-query bit, because the name text depends on the alias, the
            // completed state and the query.
            if ((dirtyFlags & 0x324L) != 0L) {
                if (favNote != null) {
                    favNoteCompleted = favNote.isCompleted();
                    favNoteAlias = favNote.getAlias();
                } else {
                    favNoteCompleted = false;
                    favNoteAlias = null;
                }
                LiveData searchQueryLiveData;
                if (viewModel != null) {
                    searchQueryLiveData = viewModel.getSearchQuery();
                } else {
                    searchQueryLiveData = null;
                }
                // The search query is observed in slot 2, so a query change sets 0x4 and re-runs
                // only the name binding.
                updateLiveDataRegistration(2, searchQueryLiveData);
                if (searchQueryLiveData != null) {
                    searchQuery = (String) searchQueryLiveData.getValue();
                } else {
                    searchQuery = null;
                }
            } else {
                searchQuery = null;
                favNoteCompleted = false;
                favNoteAlias = null;
            }
            if ((dirtyFlags & 0x322L) != 0L) {
                LiveData selectedLiveData;
                String selectionKey;
                if (viewModel != null) {
                    selectedLiveData = viewModel.getSelectedItemsData();
                    selectionKey = viewModel.getItemKey(favNote);
                } else {
                    selectedLiveData = null;
                    selectionKey = null;
                }
                updateLiveDataRegistration(1, selectedLiveData);
                LinkedHashMap selectedMap;
                if (selectedLiveData != null) {
                    selectedMap = (LinkedHashMap) selectedLiveData.getValue();
                } else {
                    selectedMap = null;
                }
                // The row counts as selected when the selected-items map holds a non-null entry
                // under getItemKey(favNote). Example: with the map {k1→obj}, key k1 gives true and
                // key k2 gives false. A null map, or no view model, gives false.
                selected = (selectedMap != null ? (FavObj) selectedMap.get(selectionKey) : null) != null;
            } else {
                selected = false;
            }
        } else {
            favNoteAuthor = null;
            favNoteTag = null;
            authorVisibility = View.VISIBLE;
            tagVisibility = View.VISIBLE;
            selected = false;
            favNoteHost = null;
            favNoteName = null;
            favNoteUrl = null;
            markNoteSeen = false;
            multiColumn = false;
            hasNote = false;
            favNoteAlias = null;
            searchQuery = null;
            favNoteCompleted = false;
        }
        long subtitleDirtyFlags = dirtyFlags & 0x240L;
        long urlDirtyFlags = dirtyFlags & 0x280L;
        // Listeners and the include's secondary flag are set only on a full rebind, which the
        // constructor ensures at least once.
        if ((dirtyFlags & 0x200L) != 0) {
            this.coverImage.setOnClickListener(coverClickListener);
            this.favoriteInclude.setSecondaryFlag(true);
            this.rootLayout.setOnClickListener(rootClickListener);
            this.rootLayout.setOnLongClickListener(longClickListener);
        }
        if ((dirtyFlags & 0x321L) != 0) {
            MyBindingAdapter.bindCover(this.coverImage, favNoteHost, favNoteName, favNoteUrl, markNoteSeen, multiColumn);
        }
        if ((dirtyFlags & 0x220L) != 0) {
            this.favoriteInclude.setFavorite(favNote);
            this.favoriteInclude.setVisibleFlag(hasNote);
            TextViewBindingAdapter.setText(this.authorView, favNoteAuthor);
            this.authorView.setVisibility(authorVisibility);
            TextViewBindingAdapter.setText(this.tagView, favNoteTag);
            this.tagView.setVisibility(tagVisibility);
        }
        // setActivated exists from API 11 on, so older builds skip it.
        if ((dirtyFlags & 0x322L) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            rootLayout.setActivated(selected);
        }
        if ((dirtyFlags & 0x210L) != 0) {
            TextViewBindingAdapter.setText(this.dateView, title);
            this.dateView.setVisibility(titleVisibility);
        }
        if (subtitleDirtyFlags != 0) {
            TextViewBindingAdapter.setText(this.statusView, subtitle);
        }
        if ((dirtyFlags & 0x324L) != 0) {
            // The name view shows the alias rather than favNote.name, marked with the current
            // search query and the completed state.
            MyBindingAdapter.bindTitleText(this.nameView, favNoteAlias, searchQuery, 0, 0, true, favNoteCompleted);
        }
        if (urlDirtyFlags != 0) {
            TextViewBindingAdapter.setText(this.countView, url);
        }
        // The include is bound last, after setFavorite and setVisibleFlag above, so it uses this
        // pass's values.
        ViewDataBinding.executeBindingsOn(this.favoriteInclude);
    }

    /**
     * The event is consumed only when selectNote returns true; without a view model, false is
     * returned and the long click is left unhandled.
     */
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View view) {
        FavsFragVM viewModel = mViewModel;
        FavNote favNote = mFavNote;
        return viewModel != null ? viewModel.selectNote(favNote) : false;
    }

    /**
     * Source 1 is the row, which opens the note; source 3 is the cover, which selects it and
     * ignores the result. Source 2 is a long-click listener and never arrives here.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View view) {
        switch(sourceId) {
            case 1: {
                FavsFragVM viewModel = mViewModel;
                FavNote favNote = mFavNote;
                if (viewModel != null) {
                    viewModel.onNoteClick(favNote);
                }
                break;
            }
            case 3: {
                FavsFragVM viewModel = mViewModel;
                FavNote favNote = mFavNote;
                if (viewModel != null) {
                    viewModel.selectNote(favNote);
                }
                break;
            }
        }
    }
}

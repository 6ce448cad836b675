/*
 * Binds one favorite row. From a Favorite plus mode, query, highlighted and selected inputs it
 * fills the cover, alias, author, tag, site name, last-chapter and mode-info views, and it passes
 * the favorite and the highlighted flag on to an included favorite layout binding. Each setter
 * sets one bit in mDirtyFlags and requests a rebind; executeBindings snapshots and clears the
 * bits, derives values only for changed inputs and writes each view group under a mask of the
 * inputs it depends on. The included binding is registered as contained, invalidation and pending
 * checks pass through to it, and its own bindings run at the end of each pass after its variables
 * are set.
 */
package tw.mivetra.easyreader.databinding;

import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.favs.FavsFrag;
import tw.mivetra.easyreader.util.PrefsUtils;

public class ListItemFavBindingImpl extends ListItemFavBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    // views
    private final LinearLayout rootLayout;
    private final LinearLayout favoriteContainer;
    private final FavoriteBinding favoriteBinding;

    static {
        // Eleven binding slots: slot 4, the favorite container, includes the favorite layout whose
        // binding lands in slot 9, and the more-options view, known only by its id, lands in slot
        // 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(4,
            new String[] {"favorite"},
            new int[] {9},
            new int[] {R.layout.favorite});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.more_options, 10);
    }

    public ListItemFavBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ListItemFavBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0: no observable fields are registered, so onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (TextView) bindings[7]
            , (ImageView) bindings[1]
            , (TextView) bindings[6]
            , (ImageView) bindings[10]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[8]
            , (TextView) bindings[5]
            );
        this.authorView.setTag(null);
        this.coverView.setTag(null);
        this.lastChapterView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.favoriteContainer = (LinearLayout) bindings[4];
        this.favoriteContainer.setTag(null);
        this.favoriteBinding = (FavoriteBinding) bindings[9];
        // Registers the included binding as contained in this one, so it is treated as part of
        // this row's binding.
        setContainedBinding(this.favoriteBinding);
        this.siteNameView.setTag(null);
        this.modeInfoView.setTag(null);
        this.tagView.setTag(null);
        this.aliasView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x20 is the full-rebind bit; every mask tested in executeBindings includes it.
            mDirtyFlags = 0x20L;
        }
        // The included layout is invalidated as well, so a full rebind also rewrites its views.
        this.favoriteBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending work for this row.
        if (this.favoriteBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.highlighted == variableId) {
            setHighlighted((java.lang.Boolean) variable);
        }
        else if (BR.favorite == variableId) {
            setFavorite((tw.mivetra.easyreader.data.Favorite) variable);
        }
        else if (BR.mode == variableId) {
            setMode((java.lang.Integer) variable);
        }
        else if (BR.query == variableId) {
            setQuery((java.lang.String) variable);
        }
        else if (BR.selected == variableId) {
            setSelected((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

    @Override
    public void setHighlighted(Boolean highlighted) {
        this.highlighted = highlighted;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void setMode(Integer mode) {
        this.mode = mode;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public void setSelected(Boolean selected) {
        this.selected = selected;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        String query = this.query;
        Favorite favorite = this.favorite;
        Integer mode = this.mode;
        Boolean highlighted = this.highlighted;
        Boolean selected = this.selected;
        // Input bits are 0x1 query, 0x2 favorite, 0x4 mode, 0x8 highlighted, 0x10 selected and
        // 0x20 full rebind. So 0x23 means the query, the favorite or a full rebind changed, which
        // are the inputs of the highlighted texts.
        long textDirtyFlags = dirtyFlags & 0x23L;
        String favHost = null;
        boolean showModeInfo = true;
        String siteName;
        int lastChapterVisibility;
        String favoriteTag;
        int authorVisibility;
        String favoriteAlias;
        String lastChapterUrl;
        String lastChapterName;
        String favoriteAuthor;
        Typeface typeface;
        int tagVisibility;

        // 0x37 covers every input except highlighted, which only feeds the included binding's
        // checkable flag.
        if ((dirtyFlags & 0x37L) != 0) {
            if (textDirtyFlags != 0) {
                if (favorite != null) {
                    favoriteTag = favorite.tag;
                    favoriteAlias = favorite.getAlias();
                    favoriteAuthor = favorite.author;
                } else {
                    favoriteTag = null;
                    favoriteAlias = null;
                    favoriteAuthor = null;
                }
                // Tag and author visibility depend only on the favorite, so they are computed
                // under 0x22 even though the texts also depend on the query.
                if ((dirtyFlags & 0x22L) != 0) {
                    boolean hasTag = favoriteTag != null;
                    boolean hasAuthor = favoriteAuthor != null;
                    dirtyFlags |= hasTag ? 0x2000000L : 0x1000000L;
                    dirtyFlags |= hasAuthor ? 0x80L : 0x40L;
                    // A missing tag keeps its space (INVISIBLE) while a missing author collapses
                    // (GONE). Only null counts as missing, so an empty string stays visible.
                    tagVisibility = hasTag ? View.VISIBLE : View.INVISIBLE;
                    authorVisibility = hasAuthor ? View.VISIBLE : View.GONE;
                } else {
                    tagVisibility = 0;
                    authorVisibility = 0;
                }
            } else {
                favoriteTag = null;
                favoriteAlias = null;
                favoriteAuthor = null;
                tagVisibility = 0;
                authorVisibility = 0;
            }
            if ((dirtyFlags & 0x22L) != 0) {
                boolean favoriteCompleted;
                if (favorite != null) {
                    lastChapterName = favorite.lastChapterName;
                    lastChapterUrl = favorite.lastChapterUrl;
                    favoriteCompleted = favorite.isCompleted();
                    favHost = favorite.host;
                } else {
                    lastChapterName = null;
                    lastChapterUrl = null;
                    favoriteCompleted = false;
                }
                dirtyFlags |= favoriteCompleted ? 0x800L : 0x400L;
                boolean noLastChapter = lastChapterName == null;
                // Completed favorites show the alias in the normal face and all others in bold.
                typeface = favoriteCompleted ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
                siteName = PluginsHelper.getInstance(getRoot().getContext()).getNovelSiteName(favHost);
                dirtyFlags |= noLastChapter ? 0x8000L : 0x4000L;
                // Example: a null lastChapterName gives INVISIBLE, which keeps the row's height.
                lastChapterVisibility = noLastChapter ? View.INVISIBLE : View.VISIBLE;
            } else {
                lastChapterName = null;
                siteName = null;
                lastChapterVisibility = 0;
                lastChapterUrl = null;
                typeface = null;
            }
        } else {
            lastChapterName = null;
            favoriteAuthor = null;
            siteName = null;
            lastChapterUrl = null;
            typeface = null;
            favoriteAlias = null;
            favoriteTag = null;
            lastChapterVisibility = 0;
            authorVisibility = 0;
            tagVisibility = 0;
        }
        int modeValue;
        boolean modeJavaLangIntegerEq3;
        // Mode-info visibility depends on the mode and on the favorite's counters, so it uses
        // 0x26; a null mode unboxes to 0.
        if ((dirtyFlags & 0x26L) != 0) {
            modeValue = safeUnbox(mode);
            modeJavaLangIntegerEq3 = modeValue == 3;
            // 0x400000 marks any mode other than 3
            dirtyFlags |= modeJavaLangIntegerEq3 ? 0x800000L : 0x400000L;
        } else {
            modeJavaLangIntegerEq3 = false;
            modeValue = 0;
        }
        // A null selected unboxes to false; the flag is needed only when the favorite or the
        // selection changed, the two inputs of the cover.
        boolean isSelected = (dirtyFlags & 0x32L) != 0 ? safeUnbox(selected) : false;
        if ((dirtyFlags & 0x20L) != 0) {
            dirtyFlags |= PrefsUtils.isShowCover(getRoot().getContext()) ? 0x200000L : 0x100000L;
        }
        boolean modeJavaLangIntegerEq4;
        if ((dirtyFlags & 0x400000L) != 0) {
            modeJavaLangIntegerEq4 = modeValue == 4;
            dirtyFlags |= modeJavaLangIntegerEq4 ? 0x80000L : 0x40000L;
        } else {
            modeJavaLangIntegerEq4 = false;
        }
        // The mode-info rule, traced: mode 3 always shows it, mode 4 shows it when clickCount is
        // above 0, mode 6 when recentTimestamp is above 0, and any other mode hides it. Example:
        // mode 4 with clickCount 0 falls through to the mode-6 test, fails it, and gives GONE.
        boolean showByClick = (dirtyFlags & 0x80000L) != 0 && (favorite != null ? favorite.clickCount : 0) > 0;
        // Forces false whenever the mode-4 branch was not taken, because the line above only tests
        // bit 0x80000.
        if ((dirtyFlags & 0x400000L) == 0 || !modeJavaLangIntegerEq4) {
            showByClick = false;
        }
        if ((dirtyFlags & 0x26L) != 0) {
            if (modeJavaLangIntegerEq3) {
                showByClick = true;
            }
            // 0x10000 marks that the click rule did not apply
            dirtyFlags |= showByClick ? 0x20000L : 0x10000L;
        } else {
            showByClick = false;
        }
        boolean modeJavaLangIntegerEq6;
        // The recent-time test runs only when the click rule did not apply, as recorded by bit
        // 0x10000.
        if ((dirtyFlags & 0x10000L) != 0) {
            modeJavaLangIntegerEq6 = modeValue == 6;
            dirtyFlags |= modeJavaLangIntegerEq6 ? 0x2000L : 0x1000L;
        } else {
            modeJavaLangIntegerEq6 = false;
        }
        boolean showByRecent = (dirtyFlags & 0x2000L) != 0 && (favorite != null ? favorite.recentTimestamp : 0L) > 0L;
        if ((dirtyFlags & 0x10000L) == 0 || !modeJavaLangIntegerEq6) {
            showByRecent = false;
        }
        int modeInfoVisibility;
        if ((dirtyFlags & 0x26L) != 0) {
            if (!showByClick) {
                showModeInfo = showByRecent;
            }
            dirtyFlags |= showModeInfo ? 0x200L : 0x100L;
            modeInfoVisibility = showModeInfo ? View.VISIBLE : View.GONE;
        } else {
            modeInfoVisibility = 0;
        }
        if ((dirtyFlags & 0x22L) != 0) {
            this.authorView.setVisibility(authorVisibility);
            this.lastChapterView.setVisibility(lastChapterVisibility);
            // Last-chapter text needs the host along with the chapter name and URL; favHost stays
            // null when there is no favorite.
            FavsFrag.setLastChapterText(this.lastChapterView, favHost, lastChapterName, lastChapterUrl);
            // Hands the favorite to the included binding; its views are written when
            // executeBindingsOn runs at the end of this pass.
            this.favoriteBinding.setItem(favorite);
            TextViewBindingAdapter.setText(this.siteNameView, siteName);
            this.tagView.setVisibility(tagVisibility);
            this.aliasView.setTypeface(typeface);
        }
        if ((dirtyFlags & 0x23L) != 0) {
            // Author, tag and alias are rewritten whenever the query changes, since the
            // highlighting depends on it.
            FavsFrag.setHighlightedText(this.authorView, favoriteAuthor, query);
            FavsFrag.setHighlightedText(this.tagView, favoriteTag, query);
            FavsFrag.setHighlightedText(this.aliasView, favoriteAlias, query);
        }
        // The show-cover preference is read only on a full rebind, so a change to it appears only
        // after invalidateAll.
        if ((dirtyFlags & 0x20L) != 0) {
            this.coverView.setVisibility(PrefsUtils.isShowCover(getRoot().getContext()) ? View.VISIBLE : View.GONE);
            // The included binding's view mode is fixed at false and set only on full rebinds.
            this.favoriteBinding.setViewMode(Boolean.FALSE);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            // The cover is reloaded when the favorite or the selection changes, with the selection
            // flag passed along.
            FavsFrag.loadCover(this.coverView, favorite, isSelected);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            // The highlighted value becomes the included binding's checkable flag.
            this.favoriteBinding.setCheckable(highlighted);
        }
        if ((dirtyFlags & 0x26L) != 0) {
            this.modeInfoView.setVisibility(modeInfoVisibility);
            // The mode-info text gets the unboxed mode, which is 0 when mode is null.
            FavsFrag.setSortedInfoText(this.modeInfoView, favorite, modeValue);
        }
        // Runs the included binding's pending work after its variables were set above, so it binds
        // with the current favorite.
        executeBindingsOn(this.favoriteBinding);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
}

/*
 * Binds one recent-reading row from a RecentReadingData holder: the title with filter highlighting
 * and a typeface that depends on completion, plus tag, author, last chapter, site label, time
 * text, cover image and an included favourite layout. Each of the five setters sets one dirty bit
 * and requests a rebind. executeBindings copies and clears the bits, derives values only for the
 * masks those bits touch, and calls the view setters and the static helpers in RecentReadingsFrag
 * and FavsFrag under the same masks. The included favourite binding is invalidated, checked and
 * executed along with this one, and its pending work runs at the end of each pass.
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
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.ui.RecentReadingsFrag;
import tw.mivetra.easyreader.ui.favs.FavsFrag;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.TimeUtils;

public class ListItemRecentReadingBindingImpl extends ListItemRecentReadingBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Eleven bindings are mapped. The view at index 4 hosts the included favourite layout,
        // whose binding goes to index 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(4, new String[] {"favorite"},
            new int[] {10}, new int[] {R.layout.favorite});
        sViewsWithIds = null;
    }

    /**
     * Bits: 0x1 filter, 0x2 holder, 0x4 selDrawerOpen, 0x8 touched, 0x10 touchHandler, 0x20 full
     * invalidation. Each composite mask in executeBindings combines 0x20 with the setters a view
     * depends on; for example, 0x2a means holder, touched or a full invalidation.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    private final LinearLayout secondLayout;
    /**
     * Binding of the included favourite layout. It keeps its own dirty state, so invalidation, the
     * pending check and execution here must each reach it as well.
     */
    private final FavoriteBinding mboundView4;

    public ListItemRecentReadingBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ListItemRecentReadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[8]
            , (ImageView) bindings[1]
            , (TextView) bindings[6]
            , (ImageView) bindings[7]
            , (TextView) bindings[2]
            , (TextView) bindings[9]
            , (TextView) bindings[3]
            , (TextView) bindings[5]
            );
        this.authorView.setTag(null);
        this.coverView.setTag(null);
        this.lastChapterView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.secondLayout = (LinearLayout) bindings[4];
        this.secondLayout.setTag(null);
        this.mboundView4 = (FavoriteBinding) bindings[10];
        // Registers the included binding as a child of this one.
        setContainedBinding(this.mboundView4);
        this.siteView.setTag(null);
        this.siteLabelView.setTag(null);
        this.tagView.setTag(null);
        this.timeView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        // A full invalidation of the row also invalidates the included layout, so both are redone
        // together.
        mboundView4.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included layout alone is enough to report pending bindings.
        if (mboundView4.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.selDrawerOpen == variableId) {
            setSelDrawerOpen((java.lang.Boolean) variable);
        }
        else if (BR.filter == variableId) {
            setFilter((java.lang.String) variable);
        }
        else if (BR.holder == variableId) {
            setHolder((tw.mivetra.easyreader.data.RecentReadingData) variable);
        }
        else if (BR.touched == variableId) {
            setTouched((java.lang.Boolean) variable);
        }
        else if (BR.touchHandler == variableId) {
            setTouchHandler((tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is registered and nothing arrives here.
        return false;
    }

    @Override
    public void setSelDrawerOpen(Boolean SelDrawerOpen) {
        this.selDrawerOpen = SelDrawerOpen;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        // 0x4 feeds only mask 0x24, which updates the checkable state of the included favourite
        // layout.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setFilter(String Filter) {
        this.filter = Filter;
        synchronized(this) {
            // 0x1 appears only in masks 0x3b and 0x23. A filter change re-reads the name and tag
            // and redoes both highlighted texts, leaving other views alone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    @Override
    public void setHolder(RecentReadingData Holder) {
        this.holder = Holder;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // 0x2 is part of every mask except 0x24, so a new holder redraws nearly the whole row.
        notifyPropertyChanged(18);
        super.requestRebind();
    }
    @Override
    public void setTouched(Boolean Touched) {
        this.touched = Touched;
        synchronized(this) {
            // 0x8 appears only in 0x2a, so changing touched reloads the cover and nothing else.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }
    @Override
    public void setTouchHandler(TouchDelegateRunnable TouchHandler) {
        this.touchHandler = TouchHandler;
        synchronized(this) {
            // 0x10 appears only in 0x32, so a new handler re-toggles the touch delegate on the
            // site view.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String filter = this.filter;
        RecentReadingData holder = this.holder;
        Boolean selDrawerOpen = this.selDrawerOpen;
        Boolean touched = this.touched;
        TouchDelegateRunnable touchHandler1 = this.touchHandler;
        String holderLastChapterName = null;
        Favorite holderGetFav = null;
        String holderHost;
        String holderFavAuthor;
        int authorVisibility;
        String holderFavTag;
        String holderName;
        int lastChapterVisibility;
        String timeText;
        Typeface titleTypeface;
        String holderFavLastChapterURL;
        boolean holderIsLocal;
        int siteVisibility;
        int tagVisibility;

        // Mask 0x3b is every bit except 0x4. When only selDrawerOpen changed, all holder reads are
        // skipped.
        if ((dirtyFlags & 0x3bL) != 0) {
            if ((dirtyFlags & 0x23L) != 0) {
                if (holder != null) {
                    holderFavTag = holder.favTag;
                    holderName = holder.getName();
                } else {
                    holderFavTag = null;
                    holderName = null;
                }
                if ((dirtyFlags & 0x22L) != 0) {
                    // tagVisibility needs a holder change or full invalidation. On a filter-only
                    // pass it stays 0 and is never applied. INVISIBLE keeps the tag's space.
                    tagVisibility = holderFavTag == null ? View.INVISIBLE : View.VISIBLE;
                } else {
                    tagVisibility = 0;
                }
            } else {
                holderFavTag = null;
                holderName = null;
                tagVisibility = 0;
            }

            if ((dirtyFlags & 0x22L) != 0) {
                boolean holderIsCompleted;
                long holderTimestamp;
                if (holder != null) {
                    holderGetFav = holder.getFav();
                    holderIsCompleted = holder.isCompleted();
                    holderHost = holder.host;
                    // The last chapter name needs a Context, which is taken from the root view.
                    holderLastChapterName = holder.getLastChapterName(getRoot().getContext());
                    holderFavLastChapterURL = holder.favLastChapterURL;
                    holderFavAuthor = holder.favAuthor;
                    holderTimestamp = holder.timestamp;
                } else {
                    holderFavLastChapterURL = null;
                    holderFavAuthor = null;
                    holderHost = null;
                    holderGetFav = null;
                    holderTimestamp = 0;
                    // A null holder gives a timestamp of 0, which is still formatted into
                    // timeText.
                    holderIsCompleted = false;
                }

                // A completed reading gets the normal typeface and an unfinished one gets bold.
                titleTypeface = holderIsCompleted ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
                timeText = TimeUtils.formatTime(getRoot().getContext(), holderTimestamp);
                // A missing last chapter becomes INVISIBLE and keeps its space, while a missing
                // author becomes GONE and collapses.
                lastChapterVisibility = holderLastChapterName == null ? View.INVISIBLE : View.VISIBLE;
                authorVisibility = holderFavAuthor != null ? View.VISIBLE : View.GONE;
            } else {
                holderLastChapterName = null;
                timeText = null;
                holderFavAuthor = null;
                holderHost = null;
                titleTypeface = null;
                holderFavLastChapterURL = null;
                authorVisibility = 0;
                lastChapterVisibility = 0;
            }

            // isLocal serves both the site view's visibility (holder or full invalidation) and the
            // touch delegate (also on touchHandler changes), hence mask 0x32.
            if ((dirtyFlags & 0x32L) != 0) {
                if (holder != null) {
                    holderIsLocal = holder.isLocal();
                } else {
                    holderIsLocal = false;
                }
                if ((dirtyFlags & 0x22L) != 0) {
                    siteVisibility = holderIsLocal ? View.GONE : View.VISIBLE;
                } else {
                    siteVisibility = 0;
                }
            } else {
                siteVisibility = 0;
                holderIsLocal = false;
            }
        } else {
            holderLastChapterName = null;
            holderFavLastChapterURL = null;
            holderFavAuthor = null;
            holderGetFav = null;
            timeText = null;
            holderHost = null;
            holderFavTag = null;
            holderName = null;
            authorVisibility = 0;
            lastChapterVisibility = 0;
            tagVisibility = 0;
            siteVisibility = 0;
            holderIsLocal = false;
            titleTypeface = null;
        }

        // A null touched unboxes to false. Outside mask 0x2a the value is not used.
        boolean touchedValue = (dirtyFlags & 0x2aL) != 0 ? ViewDataBinding.safeUnbox(touched) : false;

        if ((dirtyFlags & 0x22L) != 0) {
            TextViewBindingAdapter.setText(this.authorView, holderFavAuthor);
            this.authorView.setVisibility(authorVisibility);
            this.lastChapterView.setVisibility(lastChapterVisibility);
            // setSitePageText gets host, chapter name and chapter url together; all three are null
            // when the holder is null.
            RecentReadingsFrag.setSitePageText(this.lastChapterView, holderHost, holderLastChapterName, holderFavLastChapterURL);
            // Hands the holder's favourite, possibly null, to the included layout; that binding
            // then runs in executeBindingsOn at the end of this method.
            this.mboundView4.setItem(holderGetFav);
            this.siteView.setVisibility(siteVisibility);
            RecentReadingsFrag.setSiteLabel(this.siteLabelView, holder);
            this.tagView.setVisibility(tagVisibility);
            TextViewBindingAdapter.setText(this.timeView, timeText);
            this.titleView.setTypeface(titleTypeface);
        }
        if ((dirtyFlags & 0x2aL) != 0) {
            // Cover loading depends on both holder and touched; for example, setTouched(true)
            // alone reruns it with the same holder.
            RecentReadingsFrag.loadCover(this.coverView, holder, touchedValue);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            // selDrawerOpen is passed as the boxed Boolean, so null is passed through unchanged.
            this.mboundView4.setCheckable(selDrawerOpen);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            RecentReadingsFrag.toggleTouchDelegate(this.siteView, holderIsLocal, touchHandler1);
        }
        if ((dirtyFlags & 0x23L) != 0) {
            // Both highlights rerun on a filter change. The tag uses FavsFrag's helper and the
            // title uses RecentReadingsFrag's.
            FavsFrag.setHighlightedText(this.tagView, holderFavTag, filter);
            RecentReadingsFrag.setHighlightedText(this.titleView, holderName, filter);
        }
        // Runs the included binding's pending work after setItem and setCheckable above have
        // marked it.
        executeBindingsOn(mboundView4);
    }
}

/*
 * Binds a text-style novel row from a single Novel. isFavSite shows the cover view, isGroup shows
 * the more-options view, and the unexpected, verify and err flags decide whether titleView is
 * shown. setNovel marks bit 0x1 and invalidateAll marks 0x2. executeBindings takes and clears
 * those bits, reads each flag only when its branch needs it, and hands the root and the novel to
 * NovelRecyclerAdapter.bindTextItem. A null novel reads as all flags false, which hides the cover,
 * more-options and title views.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;

public class ListItemNovelTextBindingImpl extends ListItemNovelTextBinding  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIds;
    static {
        viewIds = new SparseIntArray();
        // The view with id R.id.title fills slot 4, which the constructor passes on as updateView;
        // no binding expression here changes it.
        viewIds.put(R.id.title, 4);
    }
    // views
    private final RelativeLayout rootLayout;

    public ListItemNovelTextBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, includedLayouts, viewIds));
    }
    private ListItemNovelTextBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (ImageView) bindings[3]
            , (TextView) bindings[2]
            , (TextView) bindings[4]
            );
        this.coverView.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.moreOptionsView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is inside the 0x3 mask used by every view update, so invalidation refreshes
                // all bound views.
                mDirtyFlags = 0x2L;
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
        if (BR.novel == variableId) {
            setNovel((tw.mivetra.easyreader.dao.Novel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNovel(Novel novel) {
        this.mNovel = novel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Novel novel = mNovel;
        long novelFlags = dirtyFlags & 0x3L;
        int titleViewVisibility = View.VISIBLE;
        boolean novelUnexpected;
        int coverViewVisibility;
        int moreOptionsViewVisibility;

        if (novelFlags != 0) {
            boolean novelIsFavSite;
            boolean novelIsGroup;
            if (novel != null) {
                novelUnexpected = novel.unexpected;
                novelIsFavSite = novel.isFavSite;
                novelIsGroup = novel.isGroup;
            } else {
                novelIsGroup = false;
                novelUnexpected = false;
                novelIsFavSite = false;
            }
            if (novelFlags != 0) {
                if (novelUnexpected) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= novelIsFavSite ? 0x20L : 0x10L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= novelIsGroup ? 0x80L : 0x40L;
            }
            // Example: a novel with isFavSite true and isGroup false shows the cover and hides the
            // more-options view.
            coverViewVisibility = novelIsFavSite ? View.VISIBLE : View.GONE;
            moreOptionsViewVisibility = novelIsGroup ? View.VISIBLE : View.GONE;
        } else {
            // These defaults are never applied, since the view updates need the 0x3 bits that were
            // just found clear.
            coverViewVisibility = View.VISIBLE;
            moreOptionsViewVisibility = View.VISIBLE;
            novelUnexpected = false;
        }

        boolean novelVerify;
        // 0x4 marks unexpected as false, so verify is read only when unexpected has not already
        // decided the result.
        if ((dirtyFlags & 0x4L) != 0 && novel != null) {
            novelVerify = novel.verify;
        } else {
            novelVerify = false;
        }

        long verifyFlags = dirtyFlags & 0x3L;
        boolean showTitleView = true;
        if (verifyFlags != 0) {
            if (novelUnexpected) {
                // An unexpected novel is treated as verified, so neither verify nor err is read
                // for it.
                novelVerify = true;
            }
            if (verifyFlags != 0) {
                if (novelVerify) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
        } else {
            novelVerify = false;
        }

        // 0x100 marks verify as false, so err is consulted only as the last deciding flag.
        boolean novelErr = (dirtyFlags & 0x100L) != 0 && novel != null ? novel.err : false;
        // shown when the novel is unexpected, needs verifying or has an error
        long errFlags = dirtyFlags & 0x3L;
        if (errFlags != 0) {
            if (!novelVerify) {
                // Example: unexpected false, verify false and err true give showTitleView true and
                // a VISIBLE titleView. All three false give GONE.
                showTitleView = novelErr;
            }
            if (errFlags != 0) {
                dirtyFlags |= showTitleView ? 0x800L : 0x400L;
            }
            titleViewVisibility = showTitleView ? View.VISIBLE : View.GONE;
        }

        if ((dirtyFlags & 0x3L) != 0) {
            this.coverView.setVisibility(coverViewVisibility);
            // bindTextItem receives the root and the novel, which may be null.
            NovelRecyclerAdapter.bindTextItem(this.rootLayout, novel);
            // These two visibilities are applied after bindTextItem, so they take precedence over
            // any visibility that method sets on the same views.
            this.moreOptionsView.setVisibility(moreOptionsViewVisibility);
            this.titleView.setVisibility(titleViewVisibility);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

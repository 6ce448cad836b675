/*
 * Binds a novel row that embeds the favorite layout. The Novel's text fields fill the category,
 * intro, author, tag, update and title views and set their visibility. The root goes to
 * NovelRecyclerAdapter.bindCoverItem, and the included FavoriteBinding receives the novel's
 * Favorite and the favorited flag. setFavorited and setNovel mark bits 0x1 and 0x2, and
 * invalidateAll marks 0x4 and also invalidates the included binding. executeBindings takes and
 * clears the bits, updates only the views whose inputs changed, and finally runs the child binding
 * so that it sees the values just pushed into it.
 */
package tw.mivetra.easyreader.databinding;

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
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;

public class ListItemNovelBindingImpl extends ListItemNovelBinding  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray viewIds;
    static {
        // Eleven slots: the tagged views, the included favorite binding and two views found only
        // by id.
        includedLayouts = new ViewDataBinding.IncludedLayouts(11);
        // The view in slot 3 (infoLayout) contains the favorite include, whose binding is placed
        // in slot 8 after inflation from R.layout.favorite.
        includedLayouts.setIncludes(3, new String[] {"favorite"}
            , new int[] {8}
            , new int[] {R.layout.favorite});
        // cover and more_options carry no binding expressions, so they are located by id into
        // slots 9 and 10.
        viewIds = new SparseIntArray();
        viewIds.put(R.id.cover, 9);
        viewIds.put(R.id.more_options, 10);
    }
    // views
    private final LinearLayout rootLayout;
    private final LinearLayout infoLayout;
    private final FavoriteBinding favoriteBinding;

    public ListItemNovelBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, includedLayouts, viewIds));
    }
    private ListItemNovelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (ImageView) bindings[9]
            , (ImageView) bindings[10]
            , (TextView) bindings[5]
            , (TextView) bindings[6]
            , (TextView) bindings[7]
            , (TextView) bindings[2]
            , (TextView) bindings[4]
            );
        this.categoryView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.infoLayout = (LinearLayout) bindings[3];
        this.infoLayout.setTag(null);
        this.favoriteBinding = (FavoriteBinding) bindings[8];
        // Registers the included binding as a child of this one, so it follows this binding's
        // rebinds.
        setContainedBinding(this.favoriteBinding);
        this.introView.setTag(null);
        this.authorView.setTag(null);
        this.tagView.setTag(null);
        this.updateView.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is in both masks used later (0x6 and 0x5), so invalidation rebinds the texts
                // and the favorite checkable state.
                mDirtyFlags = 0x4L;
        }
        // The child is invalidated too, so it also refreshes completely on the next pass.
        favoriteBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding also counts as pending for this row.
        if (favoriteBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.favorited == variableId) {
            setFavorited((java.lang.Boolean) variable);
        }
        else if (BR.novel == variableId) {
            setNovel((tw.mivetra.easyreader.dao.Novel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFavorited(Boolean favorite) {
        // The Boolean is stored in a field named mFavorite and later reaches the child as its
        // checkable state.
        this.mFavorite = favorite;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setNovel(Novel novel) {
        this.mNovel = novel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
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
        Boolean favorite = this.mFavorite;
        Novel novel = this.mNovel;
        // 0x6 means the novel changed or everything was invalidated; the novel-dependent views are
        // recomputed only then.
        long novelFlags = dirtyFlags & 0x6L;
        String novelAuthor = null;
        String novelCategory;
        String novelUpdate;
        Favorite novelFav;
        String novelTag;
        String novelIntro;
        String novelName;
        int updateViewVisibility;
        int tagViewVisibility;
        int authorViewVisibility;
        int introViewVisibility;
        int categoryViewVisibility;

        if (novelFlags != 0) {
            if (novel != null) {
                novelAuthor = novel.author;
                novelUpdate = novel.update;
                // getFav and getTag are method calls, so they run only when the novel bits are
                // set, not on a pass triggered by setFavorited alone.
                novelFav = novel.getFav();
                novelTag = novel.getTag();
                novelName = novel.name;
                novelIntro = novel.intro;
                novelCategory = novel.category;
            } else {
                novelIntro = null;
                novelCategory = null;
                novelName = null;
                novelUpdate = null;
                novelFav = null;
                novelTag = null;
            }

            // Only null hides a view; an empty string counts as present and keeps its view
            // VISIBLE.
            boolean novelAuthorNull = novelAuthor == null;
            boolean novelUpdateNull = novelUpdate == null;
            boolean novelTagNull = novelTag == null;
            boolean novelIntroNull = novelIntro == null;
            boolean novelCategoryNull = novelCategory == null;
            if (novelFlags != 0) {
                // The bits chosen here live only in the local copy; the visibility values below
                // come straight from the null tests.
                dirtyFlags |= novelAuthorNull ? 0x400L : 0x200L;
            }
            if ((dirtyFlags & 0x6L) != 0) {
                dirtyFlags |= novelUpdateNull ? 0x1000L : 0x800L;
            }
            if ((dirtyFlags & 0x6L) != 0) {
                dirtyFlags |= novelTagNull ? 0x100L : 0x80L;
            }
            if ((dirtyFlags & 0x6L) != 0) {
                dirtyFlags |= novelIntroNull ? 0x40L : 0x20L;
            }
            if ((dirtyFlags & 0x6L) != 0) {
                dirtyFlags |= novelCategoryNull ? 0x10L : 0x8L;
            }

            // update and category collapse when missing, the others keep their space
            updateViewVisibility = novelUpdateNull ? View.GONE : View.VISIBLE;
            tagViewVisibility = novelTagNull ? View.INVISIBLE : View.VISIBLE;
            authorViewVisibility = novelAuthorNull ? View.INVISIBLE : View.VISIBLE;
            introViewVisibility = novelIntroNull ? View.INVISIBLE : View.VISIBLE;
            categoryViewVisibility = novelCategoryNull ? View.GONE : View.VISIBLE;
        } else {
            novelIntro = null;
            novelCategory = null;
            novelUpdate = null;
            novelFav = null;
            novelTag = null;
            novelName = null;
            // These defaults are never applied, because every view update that uses them requires
            // the 0x6 bits that were just found clear.
            authorViewVisibility = View.VISIBLE;
            categoryViewVisibility = View.VISIBLE;
            introViewVisibility = View.VISIBLE;
            tagViewVisibility = View.VISIBLE;
            updateViewVisibility = View.VISIBLE;
        }

        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.categoryView, novelCategory);
            this.categoryView.setVisibility(categoryViewVisibility);
            // bindCoverItem receives the root and the whole novel, which may be null.
            NovelRecyclerAdapter.bindCoverItem(this.rootLayout, novel);
            // A null novel passes a null Favorite to the child binding.
            this.favoriteBinding.setItem(novelFav);
            TextViewBindingAdapter.setText(this.introView, novelIntro);
            this.introView.setVisibility(introViewVisibility);
            TextViewBindingAdapter.setText(this.authorView, novelAuthor);
            this.authorView.setVisibility(authorViewVisibility);
            TextViewBindingAdapter.setText(this.tagView, novelTag);
            this.tagView.setVisibility(tagViewVisibility);
            TextViewBindingAdapter.setText(this.updateView, novelUpdate);
            this.updateView.setVisibility(updateViewVisibility);
            TextViewBindingAdapter.setText(this.title, novelName);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // Runs when favorited changed or on invalidation. The Boolean may be null and is
            // passed through unconverted.
            this.favoriteBinding.setCheckable(favorite);
        }
        // This must stay after setItem and setCheckable so that the child's own executeBindings
        // sees both new values in the same pass.
        executeBindingsOn(favoriteBinding);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

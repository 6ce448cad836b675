/*
 * Shows one news item in a list row: the title from getRealTitle, the summary, and the timestamp
 * formatted by TimeUtils.formatRelativeTime. Row clicks go to NewsFragVM.onNewsClicked with that
 * item. The setters set bits in mDirtyFlags and request a rebind. executeBindings takes and clears
 * those bits, rewrites the three texts when the news item or invalidate bit is set, and attaches
 * the click listener only on full invalidation.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.models.MyNews;
import tw.mivetra.easyreader.ui.NewsFragVM;
import tw.mivetra.easyreader.util.TimeUtils;

public class ListItemNewsBindingImpl extends ListItemNewsBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    @NonNull
    private final LinearLayout mRootLayout;
    @Nullable
    private final View.OnClickListener mOnClickCallback;

    public ListItemNewsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four views by position: 0 the root, 1 the title, 2 the summary, 3 the time.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemNewsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields: nothing here is observed, so changes inside a MyNews show only after
        // setNews is called again.
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            );
        this.summary.setTag(null);
        this.mRootLayout = (LinearLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.time.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        mOnClickCallback = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the invalidate bit; it is part of mask 0x6, so the texts are written, and
                // it also attaches the click listener.
                mDirtyFlags = 0x4L;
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
            // Id 32 selects the view model and 18 the news item, matching the
            // notifyPropertyChanged ids; other ids return false.
            if (32 == variableId) {
                setViewModel((NewsFragVM) variable);
            }
            else if (18 == variableId) {
                setNews((MyNews) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable NewsFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 is in neither 0x6 nor 0x4, so a new view model alone rewrites no view; it is
            // used only when a click happens.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setNews(@Nullable MyNews News) {
        this.mNews = News;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a setter call during the pass
            // triggers another one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        MyNews news = mNews;
        String newsSummary = null;
        String newsRealTitle = null;
        String newsTimeText = null;
        // Stays 0 when news is null, so the time text is still formatted, from a timestamp of 0.
        long newsTimestamp = 0;

        // 0x6 is the news bit or the invalidate bit.
        if ((dirtyFlags & 0x6L) != 0) {

                if (news != null) {
                    // read news.realTitle
                    newsRealTitle = news.getRealTitle();
                    // read news.timestamp
                    newsTimestamp = news.timestamp;
                    // read news.summary
                    newsSummary = news.summary;
                }
                // format news.timestamp for display
                newsTimeText = TimeUtils.formatRelativeTime(getRoot().getContext(), newsTimestamp);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // With a null news item, the summary and title are set to null.
            TextViewBindingAdapter.setText(this.summary, newsSummary);
            TextViewBindingAdapter.setText(this.time, newsTimeText);
            TextViewBindingAdapter.setText(this.title, newsRealTitle);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Attached once; the callback reads mViewModel and mNews when the click happens.
            this.mRootLayout.setOnClickListener(mOnClickCallback);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {

        // The current fields are read at click time; without a view model nothing happens, and a
        // null news item is passed on.
        NewsFragVM viewModel = mViewModel;
        MyNews news = mNews;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onNewsClicked(news);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): news
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}

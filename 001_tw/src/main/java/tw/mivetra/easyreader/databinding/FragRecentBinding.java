/*
 * Abstract base for a list fragment binding; of the views given to the constructor, only the
 * swipe-to-refresh root is kept as a field.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class FragRecentBinding extends ViewDataBinding {

    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefresh;

    protected FragRecentBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView msg, RecyclerView recyclerView, androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefresh) {
        super(_bindingComponent, _root, _localFieldCount);
        this.swipeRefresh = swipeRefresh;
    }
}

/*
 * Stand-in (stubs/) for androidx.databinding.DataBinderMapper of the data-binding runtime (not
 * served): the form of the mapper the app generates (androidx.databinding.DataBinderMapperImpl),
 * which makes the binding class of a layout and names the layout of a root tag.
 */
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    /** The layout id for a root tag such as "layout/list_item_news_0", or 0. */
    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int id);

    /** Mappers of other modules this one needs (none by default). */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}

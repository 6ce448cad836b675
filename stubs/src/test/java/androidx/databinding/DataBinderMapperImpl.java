/*
 * Maps only tag "layout/test_0" with id 1 to TestBinding; other lookups give null or 0.
 */
package androidx.databinding;

import android.view.View;

/** The test's mapper, in the form an app generates: one layout, "layout/test_0", id 1. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == 1 && "layout/test_0".equals(view.getTag()) ? new ViewDataBindingTest.TestBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/test_0".equals(tag) ? 1 : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}

/*
 * Stand-in (stubs/) for androidx.databinding.adapters.ViewBindingAdapter of the data-binding
 * adapters (not served): the padding setter the app's bindings call.
 */
package androidx.databinding.adapters;

import android.view.View;

public class ViewBindingAdapter {
    public static void setPaddingTop(View view, float paddingFloat) {
        view.setPadding(view.getPaddingLeft(), Math.round(paddingFloat), view.getPaddingRight(),
                view.getPaddingBottom());
    }
}

package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Has no variables. The four views are accepted but not kept as fields.
 */
public abstract class RecyclerFooterViewBinding extends ViewDataBinding {

    protected RecyclerFooterViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button button
        , TextView errmsg
        , ProgressBar progress
        , LinearLayout retryPanel
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}

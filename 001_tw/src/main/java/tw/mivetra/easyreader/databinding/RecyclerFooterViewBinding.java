package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/**
 * Has no variables. The four views are kept under the names the footer holders use: the retry
 * button as container, the error text as message and the retry panel as messageLayout.
 */
public abstract class RecyclerFooterViewBinding extends ViewDataBinding {

    public final Button container;

    public final TextView message;

    public final ProgressBar progress;

    public final LinearLayout messageLayout;

    protected RecyclerFooterViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button button
        , TextView errmsg
        , ProgressBar progress
        , LinearLayout retryPanel
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = button;
        this.message = errmsg;
        this.progress = progress;
        this.messageLayout = retryPanel;
    }

    public static RecyclerFooterViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.recycler_footer_view, root, attachToRoot);
    }
}

/*
 * Holds typed references to a file-manager row's folder icon and title. The concrete subclass
 * supplies both views when it is built, and no inflate methods exist here.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemFilemanagerBinding extends ViewDataBinding {
    public final ImageView folder;

    public final TextView title;

    protected ListItemFilemanagerBinding(Object _bindingComponent, View _root,
            int _localFieldCount, ImageView folder, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.folder = folder;
        this.title = title;
    }
}

/*
 * Declares the views and variables of a note list row for the item_note layout and inflates that
 * layout into a binding of this type. Subclasses supply the four setters and the binding logic;
 * this class only holds the view references, passed in already cast by the subclass constructor,
 * and the protected variable fields those setters fill. The inflate overloads differ only in
 * whether a binding component is given or the default one from DataBindingUtil is used.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.mynovels.NotesFragVM;

public abstract class ItemNoteBinding extends ViewDataBinding {

    public final android.widget.ImageView iconView;
    public final android.widget.ImageView bookmarkView;
    public final android.widget.LinearLayout contentLayout;
    public final android.widget.ImageView menuView;
    public final android.widget.TextView titleView;
    public final android.widget.TextView subtitleView;
    public final android.widget.TextView noteView;
    public final android.widget.TextView extraView;
    public final android.widget.TextView dateView;
    /**
     * The protected fields hold the last values given to the setters and are read by the subclass
     * when it binds views and handles clicks.
     */
    protected NotesFragVM mViewModel;
    protected tw.mivetra.easyreader.data.ReadNoteData mNoteData;
    protected java.lang.String mTitle;
    protected java.lang.String mText;

    protected ItemNoteBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView iconView
        , android.widget.ImageView bookmarkView
        , android.widget.LinearLayout contentLayout
        , android.widget.ImageView menuView
        , android.widget.TextView titleView
        , android.widget.TextView subtitleView
        , android.widget.TextView noteView
        , android.widget.TextView extraView
        , android.widget.TextView dateView
    ) {
        // The local field count sets how many observable values the subclass can register and
        // watch.
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.bookmarkView = bookmarkView;
        this.contentLayout = contentLayout;
        this.menuView = menuView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.noteView = noteView;
        this.extraView = extraView;
        this.dateView = dateView;
    }
    /**
     * Each setter stores its value and schedules a rebind; the views are not updated until the
     * next binding pass runs.
     */
    public abstract void setViewModel(NotesFragVM ViewModel);
    public abstract void setNoteData(tw.mivetra.easyreader.data.ReadNoteData NoteData);
    public abstract void setTitle(java.lang.String Title);
    public abstract void setText(java.lang.String Text);

    public static ItemNoteBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component held by DataBindingUtil, which can be null when none
        // has been set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ItemNoteBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only if the item_note layout is mapped to a subclass of this type;
        // attachToRoot decides whether the inflated row is added to root.
        return (ItemNoteBinding) ViewDataBinding.inflateInternal(inflater, tw.mivetra.easyreader.R.layout.item_note, root, attachToRoot, bindingComponent);
    }
}

/*
 * Declares the downloaded-novel list item binding. It holds nine views fixed at construction, plus
 * the novel and viewModel variables in protected fields. A subclass implements the abstract
 * setters to record those variables and schedule a rebind. The static inflate overloads build the
 * binding from R.layout.item_my_download, and the shorter one uses the default
 * DataBindingComponent.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.ui.mynovels.MyDownloadFragVM;

public abstract class ItemMyDownloadBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageviewCover;
    @NonNull
    public final ImageView imageviewComplete;
    @NonNull
    public final ImageView imageviewDelete;
    @NonNull
    public final LinearLayout llMain;
    @NonNull
    public final ImageView retryIcon;
    @NonNull
    public final TextView textviewCount;
    @NonNull
    public final TextView textviewName;
    @NonNull
    public final TextView textviewStatus;
    @NonNull
    public final TextView textviewTime;
    /**
     * A subclass reads these on every rebind and every tap. Each is null until its setter is
     * called.
     */
    protected DLNovelData mNovel;
    protected MyDownloadFragVM mViewModel;

    /**
     * Views are stored in parameter order, so a subclass must pass them in exactly this order.
     */
    protected ItemMyDownloadBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageviewCover, ImageView imageviewComplete, ImageView imageviewDelete, LinearLayout llMain, ImageView retryIcon, TextView textviewCount, TextView textviewName, TextView textviewStatus, TextView textviewTime) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageviewCover = imageviewCover;
        this.imageviewComplete = imageviewComplete;
        this.imageviewDelete = imageviewDelete;
        this.llMain = llMain;
        this.retryIcon = retryIcon;
        this.textviewCount = textviewCount;
        this.textviewName = textviewName;
        this.textviewStatus = textviewStatus;
        this.textviewTime = textviewTime;
    }

    /**
     * Implementations accept null and mark the value dirty so the next pass picks it up.
     */
    public abstract void setNovel(@Nullable DLNovelData novel);

    public abstract void setViewModel(@Nullable MyDownloadFragVM viewModel);

    @NonNull
    public static ItemMyDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemMyDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast relies on inflateInternal returning the binding tied to item_my_download.
        return (ItemMyDownloadBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_my_download, root, attachToRoot, bindingComponent);
    }
}

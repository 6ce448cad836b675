/*
 * Exposes the consent dialog layout as a data binding with two ad choice buttons and a message
 * TextView. inflate uses the default component, and inflateWithComponent passes the optional
 * container and attach flag to inflateInternal.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class DialogGoogleConsentBinding extends ViewDataBinding {
    @NonNull
    public final Button nonPersonalAdsButton;
    @NonNull
    public final Button personalAdsButton;
    @NonNull
    public final TextView consentMessage;

    protected DialogGoogleConsentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button nonPersonalAdsButton, Button personalAdsButton, TextView consentMessage) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nonPersonalAdsButton = nonPersonalAdsButton;
        this.personalAdsButton = personalAdsButton;
        this.consentMessage = consentMessage;
    }

    @NonNull
    public static DialogGoogleConsentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // The root container may be null. When it is non-null, attachToRoot decides whether the
        // inflated view is added to it.
        return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogGoogleConsentBinding inflateWithComponent(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, Object component) {
        // Casts the result, so the layout resource must be bound by a subclass of
        // DialogGoogleConsentBinding.
        return (DialogGoogleConsentBinding)inflateInternal(inflater, R.layout.dialog_google_consent, root, attachToRoot, component);
    }
}

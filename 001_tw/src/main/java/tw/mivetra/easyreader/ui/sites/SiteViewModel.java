package tw.mivetra.easyreader.ui.sites;

import android.content.Context;

import androidx.databinding.ObservableField;

import tw.mivetra.easyreader.ui.base.BaseViewModel;

public class SiteViewModel extends BaseViewModel {

    public ObservableField<String> getUrl() {
        return url;
    }

    public ObservableField<String> getName() {
        return name;
    }

    private ObservableField<String> url, name;

    /**
     * Protected, so only subclasses or classes in this package can create it. The base keeps the
     * application context.
     */
    protected SiteViewModel(Context context) {
        super(context);
    }

}

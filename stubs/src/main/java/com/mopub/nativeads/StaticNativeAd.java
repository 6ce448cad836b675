/*
 * Stand-in (stubs/) for com.mopub.nativeads.StaticNativeAd of the MoPub SDK (not served): the
 * fields of a native ad that a custom event fills. No native ad is ever served here.
 */
package com.mopub.nativeads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class StaticNativeAd {
    private final Map<String, Object> extras = new HashMap<>();
    /**
     * Title, text and click destination have only setters here, while the SDK's class also has
     * getters for them.
     */
    private String title;
    private String text;
    private String mainImageUrl;
    private String iconImageUrl;
    private String callToAction;
    private String clickDestinationUrl;
    private Double starRating;

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getMainImageUrl() {
        return mainImageUrl;
    }

    public final void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public final String getIconImageUrl() {
        return iconImageUrl;
    }

    public final void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setClickDestinationUrl(String clickDestinationUrl) {
        this.clickDestinationUrl = clickDestinationUrl;
    }

    public final Double getStarRating() {
        return starRating;
    }

    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public final void addExtra(String key, Object value) {
        extras.put(key, value);
    }

    public final Map<String, Object> getExtras() {
        return new HashMap<>(extras);
    }

    /**
     * Does nothing here, while the SDK's version tells the ad's event listener that an impression
     * happened.
     */
    protected final void notifyAdImpressed() {
    }

    public void prepare(View view) {
    }

    public void clear(View view) {
    }

    public void destroy() {
    }
}

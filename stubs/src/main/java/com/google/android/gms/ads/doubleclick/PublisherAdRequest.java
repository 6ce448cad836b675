/*
 * Stand-in (stubs/) for com.google.android.gms.ads.doubleclick.PublisherAdRequest of
 * play-services-ads (not served): a request that carries nothing (there is no ad server here).
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

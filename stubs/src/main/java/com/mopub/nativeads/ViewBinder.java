/*
 * Stand-in (stubs/) for com.mopub.nativeads.ViewBinder of the MoPub SDK (not served): which views of
 * a layout show a native ad. No native ad is ever shown here.
 */
package com.mopub.nativeads;

public class ViewBinder {
    ViewBinder() {
    }

    public static final class Builder {
        public Builder(int layoutId) {
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}

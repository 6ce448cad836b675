/*
 * Stand-in (stubs/) for com.vpadn.ads.VpadnAdRequest of the Vpon SDK (not served): a request that
 * carries nothing (there is no ad server here), and the error it always ends with.
 */
package com.vpadn.ads;

public class VpadnAdRequest {
    public VpadnAdRequest() {
    }

    public void setEnableAutoRefresh(boolean enable) {
    }

    public void setAutoRefresh(boolean autoRefresh) {
    }

    public enum VpadnErrorCode {
        NO_FILL
    }
}

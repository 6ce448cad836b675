/*
 * Stand-in (stubs/) for com.vpadn.ads.VpadnAd of the Vpon SDK (not served): any Vpon ad, as its
 * listener is told.
 */
package com.vpadn.ads;

public interface VpadnAd {
}

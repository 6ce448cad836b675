/*
 * Stand-in (stubs/) for com.mopub.mobileads.AdData of the MoPub SDK (not served): what a BaseAd is
 * loaded with. The stand-in SDK never mediates, so it never makes one.
 */
package com.mopub.mobileads;

import java.util.Map;

public interface AdData {
    Map<String, String> getExtras();
}

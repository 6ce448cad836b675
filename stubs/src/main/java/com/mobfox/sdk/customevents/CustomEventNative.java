/*
 * Stand-in (stubs/) for com.mobfox.sdk.customevents.CustomEventNative of the MobFox SDK (not
 * served): the network behind a loaded native ad. None is ever loaded here.
 */
package com.mobfox.sdk.customevents;

import android.view.View;

public interface CustomEventNative {
    void registerViewForInteraction(View view);
}

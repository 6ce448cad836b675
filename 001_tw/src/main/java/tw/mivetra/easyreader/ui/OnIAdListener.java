package tw.mivetra.easyreader.ui;

import android.content.Intent;

/**
 * A host activity that may show an interstitial ad before a screen opens.
 */
public interface OnIAdListener {

    /**
     * True when an ad is shown first; the intent is then delivered when the ad is dismissed.
     * False when the caller should start the intent itself.
     */
    boolean tryShowAd(Intent intent);
}

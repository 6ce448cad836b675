/*
 * Holds one static VolumeCOListener shared by every subclass instance; setListener replaces it,
 * and AdVideoView.getVolumeButton sets it on each call.
 */
package com.velvozo.ad;

import android.database.ContentObserver;

import com.velvozo.ad.Listener.VolumeCOListener;

public abstract class VolumeContentObserver extends ContentObserver {

    private static VolumeCOListener listener;

    protected VolumeContentObserver() {
        super(null);
    }

    public static void setListener(VolumeCOListener listener) {
        VolumeContentObserver.listener = listener;
    }

}

/*
 * Bus event that wraps an Intent; AbsNovelsFragment starts the Intent it carries when this event
 * arrives.
 */
package tw.mivetra.easyreader.ui.share.event;

import android.content.Intent;

import tw.mivetra.easyreader.ui.share.EventResult;

public class IAdDismissEvent extends EventResult {

    public IAdDismissEvent(Intent intent) {
        super(intent);
    }
}

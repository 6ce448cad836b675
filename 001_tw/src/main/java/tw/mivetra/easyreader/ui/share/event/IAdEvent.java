/*
 * Bus event carrying only a create flag, which is passed to EventResult.
 */
package tw.mivetra.easyreader.ui.share.event;

import tw.mivetra.easyreader.ui.share.EventResult;

public class IAdEvent extends EventResult {

    public IAdEvent(boolean create) {
        super(create);
    }
}

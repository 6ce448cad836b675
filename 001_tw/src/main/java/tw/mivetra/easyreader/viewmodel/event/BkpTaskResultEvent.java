/*
 * Forwards backup and restore results from the event bus into this SingleLiveEvent. It registers
 * with the bus in onActive, unregisters in onInactive, and passes each posted Result to setValue.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

// 背景備份及還原結果
public class BkpTaskResultEvent extends SingleLiveEvent<BkpTaskResultEvent.Result> {

    public BkpTaskResultEvent() {}

    @Subscribe
    public void busEvent(Result result) {
        setValue(result);
    }

    @Override
    protected void onActive() {
        BusHelper.getInstance().register(this);
    }

    @Override
    protected void onInactive() {
        BusHelper.getInstance().unregister(this);
    }

    /**
     * Has no constructor, so the fields stay 0, null and false until the poster assigns them.
     */
    public static class Result {
        public int resultCode;

        public String message;

        public boolean success;
    }
}

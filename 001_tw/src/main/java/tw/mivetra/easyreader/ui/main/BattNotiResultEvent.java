/*
 * Bridges Otto bus posts into single-live-event values, so UI observers receive each posted
 * Result, such as the battery dialog's settings choice.
 */
package tw.mivetra.easyreader.ui.main;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.viewmodel.event.BusSingleLiveEvent;

public class BattNotiResultEvent extends BusSingleLiveEvent<BattNotiResultEvent.Result> {

    @Subscribe
    public void busEvent(Result r) {
        setValue(r);
    }

    public static class Result {
        public boolean enabled;

        public Result(boolean enabled) {
            this.enabled = enabled;
        }
    }
}

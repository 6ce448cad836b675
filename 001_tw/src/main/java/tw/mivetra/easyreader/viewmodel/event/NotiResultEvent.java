/*
 * Forwards notification results, each a notification id and a positive flag, from the bus into
 * this SingleLiveEvent, with bus registration inherited from BusSingleLiveEvent.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

public class NotiResultEvent extends BusSingleLiveEvent<NotiResultEvent.Result> {

    @Subscribe
    public void busEvent(Result result) {
        setValue(result);
    }

    public static class Result {
        public int notificationId;
        public boolean positive;

        public Result(int notificationId, boolean positive) {
            this.notificationId = notificationId;
            this.positive = positive;
        }
    }
}

/*
 * Passes option choices from the bus into this SingleLiveEvent, listening only between onActive
 * and onInactive. Each Result pairs a request code with the selected option.
 */
package tw.mivetra.easyreader.viewmodel.event;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class OptionsResultEvent extends SingleLiveEvent<OptionsResultEvent.Result> {

    @Subscribe
    public void busEvent(Result result) {
        // Delivers the posted object itself, not a copy.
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

    public static class Result {
        public int requestCode;
        public int selectedOption;

        public Result(int requestCode, int selectedOption) {
            this.requestCode = requestCode;
            this.selectedOption = selectedOption;
        }
    }
}

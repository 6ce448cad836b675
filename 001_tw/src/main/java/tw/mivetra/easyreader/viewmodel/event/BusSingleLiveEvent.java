/*
 * Base for bus-fed events: it registers with the shared bus in onActive and unregisters in
 * onInactive, so a subclass only needs to add a @Subscribe method.
 */
package tw.mivetra.easyreader.viewmodel.event;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public abstract class BusSingleLiveEvent<T> extends SingleLiveEvent<T> {

    @Override
    protected void onActive() {
        BusHelper.getInstance().register(this);
    }

    @Override
    protected void onInactive() {
        BusHelper.getInstance().unregister(this);
    }

}

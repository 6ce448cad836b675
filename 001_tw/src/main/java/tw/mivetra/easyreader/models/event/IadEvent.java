/*
 * Carries one flag, set at construction and read through getLoaded.
 */
package tw.mivetra.easyreader.models.event;

public class IadEvent {

    private boolean loaded;

    public IadEvent(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean getLoaded() {
        return loaded;
    }

}

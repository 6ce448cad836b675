package tw.mivetra.easyreader.models.event;

/**
 * Posted on the bus when the content of the chapter (or page) at index has been loaded.
 */
public class NovelContentLoadedEvent {

    public final int index;

    public NovelContentLoadedEvent(int index) {
        this.index = index;
    }
}

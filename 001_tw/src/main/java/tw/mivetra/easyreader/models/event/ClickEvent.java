/*
 * Holds the position and checked state of a clicked item.
 */
package tw.mivetra.easyreader.models.event;

public class ClickEvent {

    public int position;
    public boolean checked;

    public ClickEvent(int pos, boolean checked) {
        this.position = pos;
        this.checked = checked;
    }

}

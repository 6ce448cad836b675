/*
 * Holds the position and checked state of a long-pressed item.
 */
package tw.mivetra.easyreader.models.event;

public class LongClickEvent {

    public int position;
    public boolean checked;

    public LongClickEvent(int pos, boolean checked) {
        this.position = pos;
        this.checked = checked;
    }

}

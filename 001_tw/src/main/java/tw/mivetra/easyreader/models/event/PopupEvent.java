/*
 * Pairs a menu id with the view the menu is anchored to.
 */
package tw.mivetra.easyreader.models.event;

import android.view.View;

public class PopupEvent {

    public int menuId;
    public View anchor;

    public PopupEvent(int id, View anchor) {
        this.menuId = id;
        this.anchor = anchor;
    }

}

/*
 * Gives an object one settable, readable holder slot of any type.
 */
package tw.mivetra.easyreader;

public interface AdInterface {
    void setHolder(Object holder);
    Object getHolder();
}

/*
 * Single-method callback that receives a boolean end flag and returns a boolean.
 */
package tw.mivetra.easyreader.util;

public interface OnScrolledListener {
    boolean onScrolled(boolean end);

}

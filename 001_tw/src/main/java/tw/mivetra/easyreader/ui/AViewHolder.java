/*
 * Declares an empty interface that adds no methods or constants to its implementers.
 */
package tw.mivetra.easyreader.ui;

public interface AViewHolder {
}

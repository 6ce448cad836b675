/*
 * Declares a subclass of MainActivity that adds no members and inherits all its behavior.
 */
package tw.mivetra.easyreader.ui.main;

public class MainActivityLight extends MainActivity {
}

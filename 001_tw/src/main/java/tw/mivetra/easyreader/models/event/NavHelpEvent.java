package tw.mivetra.easyreader.models.event;

/**
 * Posted on the bus when a navigation help area of the reader is tapped: which area, or a request
 * to show the help, to jump, or to open the table of contents.
 */
public class NavHelpEvent {

    public boolean left;
    public boolean right;
    public boolean center;
    public boolean showHelp;
    public boolean jump;
    public boolean toc;
}

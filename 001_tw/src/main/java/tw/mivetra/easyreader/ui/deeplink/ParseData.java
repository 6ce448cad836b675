/*
 * Carries a parsed novel's name, host, URL and original link to observers.
 */
package tw.mivetra.easyreader.ui.deeplink;

class ParseData {
    String name;
    String host;
    String url;
    String sourceUrl;
}

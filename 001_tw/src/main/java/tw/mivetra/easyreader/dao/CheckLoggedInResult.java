/*
 * Holds a login check's error state, message and logged-in flag.
 */
package tw.mivetra.easyreader.dao;

/**
 * Result of PluginsHelper.checkLoggedIn.
 */
public class CheckLoggedInResult {
    public boolean err;
    public String errmsg;
    public boolean loggedIn;
}

/*
 * Carries a novel-name lookup's name with error, lock, verification and login-required flags.
 */
package tw.mivetra.easyreader.dao;

/**
 * Result of PluginsHelper.getNovelName.
 */
public class GetNovelNameResult {
    public String name;
    public boolean err;
    public String errmsg;
    public boolean locked;
    public boolean verify;
    public boolean needLogin;
}

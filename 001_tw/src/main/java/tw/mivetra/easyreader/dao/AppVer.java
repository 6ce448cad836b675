/*
 * Holds an update notice: version name and code, changelog, and update file.
 */
package tw.mivetra.easyreader.dao;

/**
 * The app's update notice.
 */
public class AppVer {
    public String version;
    public int version_code;
    public String changelog;
    public String updatefile;
    public String updatename;
}

/*
 * Holds shared path and host constants.
 */
package tw.mivetra.easyreader;

import android.os.Environment;

import java.io.File;

public abstract class Const {
    public static final String BACKUP_DIR;
    public static final String ARCHIVE_DIR;
    public static final String[] BLOCKED_HOSTS = new String[]{"127.0.0.1", "baidu", "googlesyndication", "google-analytics", "googleads", "googleadservices", "adservice", "recaptcha"};

    static {
        // Environment.DIRECTORY_DOWNLOADS is a folder name, not a path, so both values are
        // relative paths under easyreader that callers must resolve against a storage root.
        BACKUP_DIR = Environment.DIRECTORY_DOWNLOADS + File.separator + "easyreader" + File.separator + "___backup___";
        ARCHIVE_DIR = Environment.DIRECTORY_DOWNLOADS + File.separator + "easyreader" + File.separator + "archives";
    }
}

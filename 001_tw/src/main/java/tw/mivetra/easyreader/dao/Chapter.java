package tw.mivetra.easyreader.dao;

import android.text.TextUtils;

import java.util.List;

/**
 * A chapter (or a group of chapters) of a web novel, as the plug-in writes it in the chapters
 * data file; the other fields are the list's state.
 */
public class Chapter {
    public String name;
    public String url;
    public boolean isGroup;
    public boolean hasParent;
    public boolean vip;

    /** Cached and downloaded files of the chapter, slots 0-9 (5-9 are the download side). */
    public transient FileObj[] foFile = new FileObj[10];
    /** -1 unknown, 0 not read, 1 read. */
    public transient int hasLog = -1;
    public transient int cidx = -1;
    public transient int chapterPage;
    public transient boolean expanded;
    public transient List<Chapter> chapters;
    public transient String ourl;
    public transient String r_url;
    public transient String c_url;
    public transient String log_key1;
    public transient String log_key2;
    public transient String log_key3;

    /** Takes the file slots of another copy of this chapter. */
    public void setKeys(Chapter c) {
        System.arraycopy(c.foFile, 0, foFile, 0, foFile.length);
    }

    /** Takes the read mark and files of ua when they differ; true when something changed. */
    public boolean isChangedAndSet(Chapter ua) {
        if (ua == null) {
            return false;
        }
        boolean changed = ua.hasLog >= 0 && ua.hasLog != hasLog;
        for (int i = 0; i < foFile.length && !changed; i++) {
            changed = (foFile[i] == null) != (ua.foFile[i] == null);
        }
        if (changed) {
            if (ua.hasLog >= 0) {
                hasLog = ua.hasLog;
            }
            setKeys(ua);
        }
        return changed;
    }

    /** The real and the content URL default to the URL. */
    public void updateUrls() {
        if (r_url == null) {
            r_url = url;
        }
        if (c_url == null) {
            c_url = url;
        }
    }

    /** The three URL forms a read log may be kept under. */
    public void updateLogKeys(boolean withForms) {
        log_key1 = url;
        log_key2 = withForms ? r_url : url;
        log_key3 = withForms ? c_url : url;
    }

    public String getRealName(boolean nameOption) {
        return name;
    }

    public String getLogURL() {
        return url;
    }

    /** Same name and URL. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Chapter)) {
            return false;
        }
        Chapter c = (Chapter) obj;
        return TextUtils.equals(name, c.name) && TextUtils.equals(url, c.url);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (url == null ? 0 : url.hashCode());
    }
}

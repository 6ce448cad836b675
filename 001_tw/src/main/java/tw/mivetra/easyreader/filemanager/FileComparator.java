package tw.mivetra.easyreader.filemanager;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case, directories before files; descending reverses the order
 * within each group.
 */
public class FileComparator implements Comparator<File> {

    private final boolean descending;

    public FileComparator(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(File f1, File f2) {
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        int result = f1.getName().compareToIgnoreCase(f2.getName());
        return descending ? -result : result;
    }
}

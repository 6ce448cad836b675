/*
 * Raw Comparator over File objects: every directory sorts before every plain file whatever the
 * direction. Two entries of the same kind are ordered by lastModified, ascending by default or
 * newest-first when built with descending true. Equal times compare as 0.
 */
package tw.mivetra.easyreader.filemanager;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, directories before files.
 */
public class FileLastModifiedComparator implements Comparator {

    /**
     * Set only by the constructor, so one instance always sorts in a single direction.
     */
    private boolean descending = false;

    public FileLastModifiedComparator(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Because the Comparator is raw, any argument that is not a File throws ClassCastException
        // here.
        return compareFiles((File) o1, (File) o2);
    }

    public int compareFiles(File f1, File f2) {
        // The -1 start value is always overwritten, since every branch below assigns result.
        int result = -1;
        if (f1.isDirectory()) {
            if (f2.isDirectory()) {
                long lastm1 = f1.lastModified();
                long lastm2 = f2.lastModified();
                // Example: descending with lastm1 = 2000 and lastm2 = 1000 gives -1, so the newer
                // entry comes first; ascending gives 1 for the same pair.
                if (descending) {
                    if (lastm1 > lastm2)
                        result = -1;
                    else if (lastm1 == lastm2)
                        result = 0;
                    else
                        result = 1;
                } else {
                    if (lastm1 > lastm2)
                        result = 1;
                    else if (lastm1 == lastm2)
                        result = 0;
                    else
                        result = -1;
                }
            } else {
                // A directory against a plain file gives -1 in both directions.
                result = -1;
            }
        } else {
            if (f2.isDirectory()) {
                // A plain file against a directory gives 1, mirroring the case above so the
                // ordering stays symmetric.
                result = 1;
            } else {
                // File.lastModified returns 0 for a missing file or on an I/O error, so such
                // entries sort as the oldest.
                long lastm1 = f1.lastModified();
                long lastm2 = f2.lastModified();
                if (descending) {
                    if (lastm1 > lastm2)
                        result = -1;
                    else if (lastm1 == lastm2)
                        result = 0;
                    else
                        result = 1;
                } else {
                    if (lastm1 > lastm2)
                        result = 1;
                    else if (lastm1 == lastm2)
                        result = 0;
                    else
                        result = -1;
                }
            }
        }
        return result;
    }
}

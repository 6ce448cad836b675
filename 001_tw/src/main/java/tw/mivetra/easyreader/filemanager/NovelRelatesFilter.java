/*
 * Accepts only readable entries whose names neither start with "." nor end with "_", and also
 * rejects regular files whose names start with "chapters", while directories with such names pass.
 */
package tw.mivetra.easyreader.filemanager;

import java.io.File;
import java.io.FileFilter;

public class NovelRelatesFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        return pathname.canRead()
                && !pathname.getName().startsWith(".")
                && !pathname.getName().endsWith("_")
                && (!pathname.isFile() || !pathname.getName().startsWith("chapters"));
    }

}

/*
 * Recounts one novel's files on disk and writes the totals to the download table. It counts
 * entries in the directory from IOUtils.getNovelDLPath with true, passed on as the downloaded
 * count, and then the one with false, passed on as the temp count. Ignored names and directories
 * with no counted contents are skipped. A missing directory counts as zero.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;

import java.io.File;

import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;

public class UpdateDLandTmpCountRunnable implements Runnable {

    private Context appContext;
    private String novelId;

    public UpdateDLandTmpCountRunnable(Context context, String novelId) {
        // Keeps only the application context, so the queued task holds no reference to the
        // caller's context.
        appContext = context.getApplicationContext();
        this.novelId = novelId;
    }

    @Override
    public void run() {
        int downloaded = 0;
        int tmp = 0;

        FileObj.MyFileFilter filter = new FileObj.MyFileFilter() {
            @Override
            public boolean accept(FileObj file) {
                // Ignored names are rejected before any file or directory test.
                if (ToolUtils.isIgnoredFile(file.getName()))
                    return false;

                // A directory counts only when its own countFiles() reports more than zero.
                return file.isFile() || file.countFiles() > 0;
            }
        };

        String tmpPath = IOUtils.getNovelDLPath(novelId, true);
        FileObj tmpDir = new FileObj(appContext, new File(tmpPath), true);

        if (tmpDir.exists()) {
            downloaded = tmpDir.countFiles(filter);
        }

        tmpPath = IOUtils.getNovelDLPath(novelId, false);
        tmpDir = new FileObj(appContext, new File(tmpPath), true);

        if (tmpDir.exists()) {
            tmp = tmpDir.countFiles(filter);
        }

        // Both counts are written even when zero, e.g. 0 and 0 when neither directory exists.
        MyDatabase.getInstance(appContext).dlNovelDao().updateCounts(novelId, downloaded, tmp);
    }

}

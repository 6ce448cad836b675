package tw.mivetra.easyreader.service;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Removes the hidden (".") temporary copies left in the contents and dl_contents folders of one
 * novel folder, or of every novel folder in the download folder when no path is given.
 */
public class ClearCacheService extends MyJobService {

    private static final int JOB_ID = 8123;
    private static final String EXTRA_PATH = "tw.mivetra.easyreader.EXTRA_PATH";

    public static void start(Context ctx, String novelFolder) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PATH, novelFolder);
        enqueueWork(ctx, ClearCacheService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String path = intent.getStringExtra(EXTRA_PATH);
        if (path != null) {
            IOUtils.deleteHiddenFilesInContents(this, new File(path));
            return;
        }
        String root = PrefsHelper.getInstance(this).getDownloadFolder();
        File[] novels = root == null ? null : new File(root).listFiles();
        if (novels != null) {
            for (File f : novels) {
                IOUtils.deleteHiddenFilesInContents(this, f);
            }
        }
    }
}

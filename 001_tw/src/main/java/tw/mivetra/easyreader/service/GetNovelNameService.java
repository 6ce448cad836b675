/*
 * Fills in missing novel names on saved bookmarks. The job walks every bookmark and skips any that
 * already has a name or has no url. For each remaining url a plug-in supports, it asks the plug-in
 * for the novel name as JSON. When the answer is usable, it writes the plug-in's host and that
 * name back through the DAO, keyed by url.
 */
package tw.mivetra.easyreader.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.mivetra.easyreader.dao.GetNovelNameResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.BookmarkDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Fills in the novel name (and site) of the bookmarks saved without one, asking the plug-in for
 * the name of each novel url once.
 */
public class GetNovelNameService extends MyJobService {

    private static final int JOB_ID = 7322;

    public static void start(Context ctx) {
        enqueueWork(ctx, GetNovelNameService.class, JOB_ID, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        BookmarkDao dao = MyDatabase.getInstance(this).bookmarkDao();
        PluginsHelper plugins = PluginsHelper.getInstance(this);
        // dirty is whatever hasSyncedId12 says for the stored sync items, passed unchanged to
        // every update in this run.
        boolean dirty = SyncHelper.getInstance(this).hasSyncedId12(PrefsHelper.getInstance(this).getSyncItems());
        List<Bookmark> all = dao.getAll();
        Set<String> done = new HashSet<>();
        for (Bookmark b : all) {
            // done.add returns false for a url already seen, so a url shared by several nameless
            // bookmarks is asked once; the earlier checks keep null urls out of the set and the
            // plug-in.
            if (!TextUtils.isEmpty(b.name) || b.url == null || !done.add(b.url) || !plugins.isSupported(b.url)) {
                continue;
            }
            String json = plugins.getNovelName(b.url);
            GetNovelNameResult r = json == null ? null : JsonUtils.get(json, GetNovelNameResult.class);
            // A null or unparsable reply, an err flag or an empty name leaves the bookmark
            // untouched.
            if (r == null || r.err || TextUtils.isEmpty(r.name)) {
                continue;
            }
            dao.updateHostAndName(dirty, b.url, plugins.getNovelHost(b.url), r.name);
        }
    }
}

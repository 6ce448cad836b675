package tw.mivetra.easyreader.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;

/** A backup restores the favourites as they were when it was made; a file of another kind is refused. */
@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    private static <T> T off(Callable<T> c) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(c).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Favorite fav(String name) {
        Favorite f = new Favorite();
        f.host = "site.test";
        f.name = name;
        f.url = "http://site.test/" + name;
        return f;
    }

    @Test
    public void backupThenRestore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FavoriteDao dao = MyDatabase.getInstance(ctx).favoriteDao();
        File bkp = new File(ctx.getCacheDir(), "er.bkp");
        off(() -> {
            dao.purgeFavorites(false);
            dao.saveFavorite(fav("Kept"));
            BackupHelper.exportToFile(ctx, bkp);
            dao.purgeFavorites(false);
            dao.saveFavorite(fav("Later"));
            BackupHelper.importFromFile(ctx, bkp);
            return null;
        });
        List<Favorite> all = off(dao::getAllFavorites);
        assertEquals(1, all.size());
        assertEquals("Kept", all.get(0).name);

        File txt = new File(ctx.getCacheDir(), "note.bkp");
        Files.write(txt.toPath(), "not a backup".getBytes());
        try {
            off(() -> {
                BackupHelper.importFromFile(ctx, txt);
                return null;
            });
            fail();
        } catch (IOException expected) {
            assertEquals(1, off(dao::getAllFavorites).size());
        }
    }
}

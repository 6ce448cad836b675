package tw.mivetra.easyreader.helper;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tw.mivetra.easyreader.data.MyDatabase;

/**
 * Backs up the app's database into a .bkp file (a copy of the SQLite file) and restores one: the
 * rows of every table the backup shares with the present database replace that table's rows, over
 * the columns both have, so a backup of an older version restores too.
 */
public class BackupHelper {

    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    private BackupHelper() {
    }

    public static void exportToFile(Context ctx, File out) throws IOException {
        MyDatabase db = MyDatabase.getInstance(ctx);
        SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
        // moves what the write-ahead log still holds into the file before it is copied
        try (Cursor c = sql.query("PRAGMA wal_checkpoint(FULL)")) {
            c.moveToFirst();
        }
        File src = ctx.getDatabasePath(db.getOpenHelper().getDatabaseName());
        Files.copy(src.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The daily backup: the same file as exportToFile.
     */
    public static void autoExportToFile(Context ctx, File out) throws IOException {
        exportToFile(ctx, out);
    }

    public static void importFromFile(Context ctx, File in) throws IOException {
        byte[] head = new byte[SQLITE_HEADER.length];
        try (InputStream is = new FileInputStream(in)) {
            if (is.read(head) != head.length || !Arrays.equals(head, SQLITE_HEADER)) {
                throw new IOException("not a backup file: " + in.getName());
            }
        }
        SupportSQLiteDatabase sql = MyDatabase.getInstance(ctx).getOpenHelper().getWritableDatabase();
        sql.execSQL("ATTACH DATABASE ? AS bkp", new Object[]{in.getAbsolutePath()});
        try {
            List<String> tables = names(sql, "SELECT name FROM bkp.sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite%' AND name NOT IN ('room_master_table', 'android_metadata')", 0);
            Set<String> present = new LinkedHashSet<>(names(sql, "SELECT name FROM main.sqlite_master WHERE type = 'table'", 0));
            sql.beginTransaction();
            try {
                for (String t : tables) {
                    if (!present.contains(t)) {
                        continue;
                    }
                    Set<String> cols = new LinkedHashSet<>(names(sql, "PRAGMA main.table_info(`" + t + "`)", 1));
                    cols.retainAll(names(sql, "PRAGMA bkp.table_info(`" + t + "`)", 1));
                    if (cols.isEmpty()) {
                        continue;
                    }
                    String list = "`" + String.join("`, `", cols) + "`";
                    sql.execSQL("DELETE FROM main.`" + t + "`");
                    sql.execSQL("INSERT INTO main.`" + t + "` (" + list + ") SELECT " + list + " FROM bkp.`" + t + "`");
                }
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
        } finally {
            sql.execSQL("DETACH DATABASE bkp");
        }
    }

    private static List<String> names(SupportSQLiteDatabase sql, String query, int column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = sql.query(query)) {
            while (c.moveToNext()) {
                out.add(c.getString(column));
            }
        }
        return out;
    }
}

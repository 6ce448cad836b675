package tw.mivetra.easyreader.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
 * the columns both have, so a backup of an older version restores too. The backup is read from a
 * copy opened beside the app's database, its rows written through bound values.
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
        File src = new File(sql.getPath());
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
        // a copy is opened, so the backup file itself stays as it is
        File copy = new File(ctx.getCacheDir(), "restore.db");
        Files.copy(in.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SupportSQLiteDatabase sql = MyDatabase.getInstance(ctx).getOpenHelper().getWritableDatabase();
        try (SQLiteDatabase bkp = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            List<String> tables = names(bkp.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite%' AND name NOT IN ('room_master_table', 'android_metadata')", null), 0);
            Set<String> present = new LinkedHashSet<>(names(sql.query("SELECT name FROM sqlite_master WHERE type = 'table'"), 0));
            sql.beginTransaction();
            try {
                for (String t : tables) {
                    if (!present.contains(t)) {
                        continue;
                    }
                    Set<String> cols = new LinkedHashSet<>(names(sql.query("PRAGMA table_info(`" + t + "`)"), 1));
                    cols.retainAll(names(bkp.rawQuery("PRAGMA table_info(`" + t + "`)", null), 1));
                    if (cols.isEmpty()) {
                        continue;
                    }
                    sql.execSQL("DELETE FROM `" + t + "`");
                    try (Cursor c = bkp.rawQuery("SELECT `" + String.join("`, `", cols) + "` FROM `" + t + "`", null)) {
                        while (c.moveToNext()) {
                            ContentValues cv = new ContentValues();
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                String col = c.getColumnName(i);
                                switch (c.getType(i)) {
                                    case Cursor.FIELD_TYPE_NULL: cv.putNull(col); break;
                                    case Cursor.FIELD_TYPE_INTEGER: cv.put(col, c.getLong(i)); break;
                                    case Cursor.FIELD_TYPE_FLOAT: cv.put(col, c.getDouble(i)); break;
                                    case Cursor.FIELD_TYPE_BLOB: cv.put(col, c.getBlob(i)); break;
                                    default: cv.put(col, c.getString(i)); break;
                                }
                            }
                            sql.insert(t, SQLiteDatabase.CONFLICT_REPLACE, cv);
                        }
                    }
                }
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
        } finally {
            SQLiteDatabase.deleteDatabase(copy);
        }
    }

    private static List<String> names(Cursor cursor, int column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                out.add(c.getString(column));
            }
        }
        return out;
    }
}

/*
 * Gives callers one way to read, write, list, move and delete a path, whether it is reached as a
 * java.io.File or as a Storage Access Framework DocumentFile. The branch is fixed at construction
 * by internal. On the other branch every operation goes through doc and returns false, 0 or null
 * while doc is missing. mkdirs and createFile re-resolve doc with creation on, so an object built
 * before its document existed works after them. listFiles and countOnlyOneFile share the
 * interrupted flag, which lets a listing stop early.
 */
package tw.mivetra.easyreader.dao;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the app's storage. Paths inside the app's own storage are plain files; from
 * Android 10 a path outside it is reached as a document of a folder the user granted (SAF), and
 * hasNoDocument() tells when no grant covers it. Sorted as files are, by path.
 */
public class FileObj implements Comparable<FileObj> {

    /**
     * Receives each child already wrapped, so isFile and isDirectory work on either branch.
     */
    public interface MyFileFilter {
        boolean accept(FileObj file);
    }

    private final Context context;
    private final File file;
    /**
     * True for every path before Android 10; from then on, true only inside the app's storage
     * roots.
     */
    private final boolean internal;
    /**
     * Null while no grant covers the path or the document was not yet made; mkdirs and createFile
     * refill it.
     */
    private DocumentFile doc;
    /**
     * Volatile so interrupted() can stop a listing from another thread. listFiles clears it on
     * entry, so a stop requested before a listing starts has no effect.
     */
    private volatile boolean interrupted;

    public FileObj(Context context, File file) {
        this(context, file, false, false);
    }

    public FileObj(Context context, String path) {
        this(context, new File(path), false, false);
    }

    public FileObj(Context context, File file, boolean dir) {
        this(context, file, dir, false);
    }

    public FileObj(Context context, String path, boolean dir) {
        this(context, new File(path), dir, false);
    }

    /** create: make the folder (dir) or the empty file when it is missing. */
    public FileObj(Context context, File file, boolean dir, boolean create) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.file = file;
        this.internal = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isAppStorage(this.context, file);
        if (!internal) {
            // With create set, this already makes the missing folders and the file inside the
            // grant.
            doc = findDocument(this.context, file, create, dir);
        }
        if (create && !exists()) {
            if (dir) {
                mkdirs();
            } else {
                createFile();
            }
        }
    }

    public FileObj(Context context, String path, boolean dir, boolean create) {
        this(context, new File(path), dir, create);
    }

    /** Two FileObj are equal when they name the same path (the reader keeps its copy by this). */
    @Override
    public boolean equals(Object o) {
        // Absolute paths are compared, not canonical ones, so "a/../b" and "b" differ; hashCode
        // hashes the same string to stay consistent.
        return o instanceof FileObj && file.getAbsolutePath().equals(((FileObj) o).file.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return file.getAbsolutePath().hashCode();
    }

    private static boolean isAppStorage(Context context, File f) {
        String path = f.getAbsolutePath();
        List<File> roots = new ArrayList<>();
        // The roots are the data dir, the files dir's parent, each external files dir's parent and
        // each external cache dir; null entries for unavailable volumes are skipped.
        roots.add(new File(context.getApplicationInfo().dataDir));
        roots.add(context.getFilesDir().getParentFile());
        for (File d : context.getExternalFilesDirs(null)) {
            if (d != null && d.getParentFile() != null) {
                roots.add(d.getParentFile());
            }
        }
        for (File d : context.getExternalCacheDirs()) {
            if (d != null) {
                roots.add(d);
            }
        }
        for (File r : roots) {
            // The appended separator keeps a sibling like /data/user/0/appx from matching the root
            // /data/user/0/app.
            if (r != null && (path.equals(r.getAbsolutePath()) || path.startsWith(r.getAbsolutePath() + File.separator))) {
                return true;
            }
        }
        return false;
    }

    /** The document of a granted tree that holds f, made when create is set; null if none. */
    private static DocumentFile findDocument(Context context, File f, boolean create, boolean dir) {
        // The first persisted tree whose base holds f decides the result, even when the walk below
        // ends in null.
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            Uri tree = p.getUri();
            if (!DocumentsContract.isTreeUri(tree)) {
                continue;
            }
            // An id of "primary:Books" gives vol "primary" and sub "Books", so base is the primary
            // external storage folder plus /Books; an id without a colon names a whole volume.
            String id = DocumentsContract.getTreeDocumentId(tree);
            int colon = id.indexOf(':');
            String vol = colon < 0 ? id : id.substring(0, colon);
            String sub = colon < 0 ? "" : id.substring(colon + 1);
            File root = "primary".equalsIgnoreCase(vol) ? Environment.getExternalStorageDirectory()
                    : new File("/storage", vol);
            String base = sub.isEmpty() ? root.getAbsolutePath() : new File(root, sub).getAbsolutePath();
            String path = f.getAbsolutePath();
            if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                continue;
            }
            DocumentFile d = DocumentFile.fromTreeUri(context, tree);
            // For f = base/a/b.txt, rest is "/a/b.txt" and names is ["a", "b.txt"]; when f equals
            // base, the tree root is returned.
            String rest = path.substring(base.length());
            String[] names = rest.isEmpty() ? new String[0] : rest.substring(1).split(File.separator);
            for (int i = 0; d != null && i < names.length; i++) {
                DocumentFile next = d.findFile(names[i]);
                // Without create, the first missing part ends the walk with null. With create,
                // every part becomes a folder, except a last part when dir is false, which becomes
                // a file.
                if (next == null && create) {
                    boolean last = i == names.length - 1;
                    next = last && !dir ? d.createFile("application/octet-stream", names[i]) : d.createDirectory(names[i]);
                }
                d = next;
            }
            return d;
        }
        return null;
    }

    public File getFile() {
        return file;
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public int compareTo(FileObj o) {
        return file.compareTo(o.file);
    }

    public String getParent() {
        return file.getParent();
    }

    public File getParentFile() {
        return file.getParentFile();
    }

    public boolean isInternal() {
        return internal;
    }

    /** True when the path is outside the app's storage and no granted folder holds it. */
    public boolean hasNoDocument() {
        return !internal && doc == null;
    }

    public Uri getDocumentFileUri() {
        return doc != null ? doc.getUri() : Uri.fromFile(file);
    }

    public boolean exists() {
        // Without a document, the SAF branch reports absent, false, zero length and zero time
        // instead of failing.
        return internal ? file.exists() : doc != null && doc.exists();
    }

    public boolean isDirectory() {
        return internal ? file.isDirectory() : doc != null && doc.isDirectory();
    }

    public boolean isFile() {
        return internal ? file.isFile() : doc != null && doc.isFile();
    }

    public boolean canRead() {
        return internal ? file.canRead() : doc != null && doc.canRead();
    }

    public long length() {
        return internal ? file.length() : doc != null ? doc.length() : 0;
    }

    public long lastModified() {
        return internal ? file.lastModified() : doc != null ? doc.lastModified() : 0;
    }

    public boolean mkdirs() {
        if (internal) {
            return file.mkdirs();
        }
        // Re-resolves with creation on, making every missing folder down to this one; false when
        // no grant covers the path.
        doc = findDocument(context, file, true, true);
        return doc != null;
    }

    public boolean createFile() {
        if (internal) {
            try {
                // Missing parent folders are made first; createNewFile returns false when the file
                // already exists.
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                return file.createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
        // Unlike the plain branch, this is true for an existing document too, since findDocument
        // then just returns it.
        doc = findDocument(context, file, true, false);
        return doc != null;
    }

    public boolean delete() {
        return internal ? file.delete() : doc != null && doc.delete();
    }

    /** Deletes the file, or the folder with all it holds. */
    public boolean deleteFileOrDirectory() {
        // The folder is emptied depth-first because a plain File folder can only be deleted once
        // it is empty.
        if (isDirectory()) {
            deleteFilesInFolder(true);
        }
        return delete();
    }

    /** Deletes the files in the folder, and its sub-folders when withFolders is set. */
    public void deleteFilesInFolder(boolean withFolders) {
        FileObj[] list = listFiles();
        if (list == null) {
            return;
        }
        for (FileObj f : list) {
            if (f.isDirectory()) {
                // With withFolders false, sub-folders and their contents stay.
                if (withFolders) {
                    f.deleteFileOrDirectory();
                }
            } else {
                f.delete();
            }
        }
    }

    /** Stops a listing or count in progress. */
    public void interrupted() {
        interrupted = true;
    }

    public FileObj[] listFiles() {
        return listFiles(null);
    }

    public FileObj[] listFiles(MyFileFilter filter) {
        interrupted = false;
        List<FileObj> out = new ArrayList<>();
        if (internal) {
            File[] files = file.listFiles();
            // null means not a folder or an I/O error, while an empty folder gives an empty array;
            // an interrupted listing returns what it collected so far.
            if (files == null) {
                return null;
            }
            for (File f : files) {
                if (interrupted) {
                    break;
                }
                FileObj o = new FileObj(context, f);
                if (filter == null || filter.accept(o)) {
                    out.add(o);
                }
            }
        } else {
            if (doc == null || !doc.isDirectory()) {
                return null;
            }
            for (DocumentFile d : doc.listFiles()) {
                if (interrupted) {
                    break;
                }
                // Each child is rebuilt from its path, so its constructor walks the grant tree
                // again from the root.
                FileObj o = new FileObj(context, new File(file, String.valueOf(d.getName())));
                if (filter == null || filter.accept(o)) {
                    out.add(o);
                }
            }
        }
        return out.toArray(new FileObj[0]);
    }

    /** The number of files (not folders) in the folder. */
    public int countFiles() {
        FileObj[] list = listFiles(FileObj::isFile);
        return list == null ? 0 : list.length;
    }

    /** 1 when the folder holds a file the filter accepts (any file for null), else 0. */
    public int countOnlyOneFile(MyFileFilter filter) {
        // The filter interrupts at the first accepted file, so at most one entry is collected; a
        // 500-file folder whose first listed entry matches gives 1 after one accept call.
        FileObj[] list = listFiles(f -> {
            if (f.isFile() && (filter == null || filter.accept(f))) {
                interrupted();
                return true;
            }
            return false;
        });
        return list == null || list.length == 0 ? 0 : 1;
    }

    public InputStream getInputStream() throws IOException {
        if (internal) {
            return new FileInputStream(file);
        }
        if (doc == null) {
            throw new IOException("no document for " + file);
        }
        return context.getContentResolver().openInputStream(doc.getUri());
    }

    public OutputStream getOutputStream() throws IOException {
        if (internal) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        }
        // createFile makes the document inside the grant and sets doc, so doc is set on the next
        // line.
        if (doc == null && !createFile()) {
            throw new IOException("no document for " + file);
        }
        // Mode "wt" truncates, so writing replaces the old content as FileOutputStream does.
        return context.getContentResolver().openOutputStream(doc.getUri(), "wt");
    }

    public Reader getReader() throws IOException {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }

    public Writer getWriter() throws IOException {
        return new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Writes the stream into this file and closes it; false on failure. */
    public boolean copyFrom(InputStream in) {
        // Try-with-resources closes the caller's input as well; after a mid-copy error, the bytes
        // already written stay.
        try (InputStream is = in; OutputStream os = getOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies this file to a plain file; false on failure. */
    public boolean copyTo(File dest) {
        try {
            // dest is wrapped in a FileObj, so a destination outside app storage is written
            // through its grant.
            return new FileObj(context, dest).copyFrom(getInputStream());
        } catch (IOException e) {
            return false;
        }
    }

    public boolean moveTo(File dest) {
        return moveTo(dest, true);
    }

    /** Renames, or copies and deletes when renaming fails; replace: drop an existing dest first. */
    public boolean moveTo(File dest, boolean replace) {
        FileObj target = new FileObj(context, dest);
        if (target.exists()) {
            if (!replace) {
                return false;
            }
            target.delete();
        }
        // A rename is tried only when both sides are plain files; File.renameTo fails across mount
        // points, and the move then falls back to the copy.
        if (internal && target.internal && file.renameTo(dest)) {
            return true;
        }
        // The source is deleted only after a successful copy.
        return copyTo(dest) && delete();
    }

    /** Renames in the same folder (the granted document outside app storage); false on failure. */
    public boolean rename(String name) {
        if (!internal) {
            // Only the name on storage changes; this object keeps its old path, so build a new
            // FileObj to use the new name.
            return doc != null && doc.renameTo(name);
        }
        return file.renameTo(new File(file.getParentFile(), name));
    }
}

/*
 * Converts between plain file paths and Storage Access Framework URIs for the reader.
 * getFullPathFromUri turns a URI into a path. It tries, in order, the file: scheme, the downloads
 * and media providers, the storage volume named in a document id, and the MediaStore DATA column.
 * findDocumentFile and findDocumentUri go the other way: they match a path against the app's
 * persisted URI grants, then walk or create the documents below the best-matching grant. The
 * stream, copy, delete and write-check helpers try direct file access first and fall back to
 * findDocumentFile. The remaining helpers read names and sizes, make unique names and classify
 * URIs.
 */
package tw.mivetra.easyreader.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.util.log.AppLogger;

public abstract class FileUtils {

    private static final String logTag = "FileUtils";

    /**
     * Returns a file under parent named name that does not exist yet. If such a file exists,
     * an index like "(1)" is inserted before the extension, counting up until the name is free.
     *
     * @param name name of file with extension
     * @param parent parent
     * @return File, or null if name is null
     */
    public static File uniqueFile(String name, File parent) {
        if (name == null)
            return null;

        // The extension is split off only when the dot comes after the first character. For an
        // existing "notes.txt" the loop tries "notes(1).txt", then "notes(2).txt" and so on. For
        // ".cfg" or "README" the index goes at the end, as in ".cfg(1)". A name that is already
        // free is returned unchanged.
        String newN = null, ext = "";
        int i;
        File t = new File(parent, name);
        if (t.exists()) {
            i = name.lastIndexOf('.');
            if (i > 0) {
                newN = name.substring(0, i);
                ext = name.substring(i);
                name = newN;
            }
            i = 0;
            while (t.exists()) {
                i++;
                newN = name + "(" + i + ")" + ext;
                t = new File(parent, newN);
            }
        }

        return t;
    }

    /**
     * Matched with startsWith against a URI's authority. Each index lines up with cloudNames, so
     * the two arrays must keep the same length and order.
     */
    private static final String[] cloudHostPrefixes = new String[] {
            "com.google.android.apps.docs.storage", // Google Drive
            "com.dropbox.",                         // Dropbox
            "com.pcloud.",                          // PCloud
            "com.box."                              // Box
    };

    /**
     * Display names paired by index with cloudHostPrefixes: the first prefix i that matches yields
     * cloudNames[i].
     */
    private static final String[] cloudNames = new String[] {
            "GoogleDrive",
            "Dropbox",
            "PCloud",
            "Box"
    };

    /**
     * A known host returns its fixed name. Any other host is labelled by its second dot-separated
     * part, e.g. "com.example.files" gives "Cloud(example)". A host with no dot gives
     * "Cloud(Unknown)".
     */
    public static String cloudProviderName(Uri uri) {
        final String host = uri.getHost();
        final int size = cloudHostPrefixes.length;
        for (int i = 0; i < size; i++) {
            if (host.startsWith(cloudHostPrefixes[i])) {
                return cloudNames[i];
            }
        }
        String[] tmp = host.split("\\.");
        if (tmp.length >= 2) {
            return "Cloud(" + tmp[1] + ")";
        } else {
            return "Cloud(Unknown)";
        }
    }

    /**
     * Returns the first row's DATA column of the queried URI. The result is null when there is no
     * cursor, no such column or no row, or when the query throws; a thrown exception is logged. It
     * is reached once getPathFromDownloadsOrMedia has possibly rewritten the URI to a MediaStore
     * one.
     */
    private static String getDataPathFromProvider(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                cursor.getCount();
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0) {
                    if (cursor.moveToNext()) {
                        path = cursor.getString(column_index);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logCrashReport(logTag, e, "getRealPathFromUriProvider");
        } finally {
            DBUtils.closeQuietly(cursor);
        }
        return path;
    }

    /**
     * Get the display name of a content uri, or the last part of the uri if it has no type.
     * @param uri uri
     * @return display name of uri
     */
    public static String getDisplayName(Context context, Uri uri) {
        String name = null;
        String mime;
        String[] proj = {OpenableColumns.DISPLAY_NAME};

        // Only a URI whose resolver reports a MIME type is queried for DISPLAY_NAME; a URI without
        // one is named from its own text.
        mime = context.getContentResolver().getType(uri);
        if (mime != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    cursor.getCount();
                    // Column 0 is DISPLAY_NAME, the only column projected. An empty cursor or a
                    // failing query leaves name null.
                    if (cursor.getColumnCount() > 0) {
                        if (cursor.moveToNext()) {
                            name = cursor.getString(0);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logCrashReport(logTag, e, "getDisplayName");
            } finally {
                DBUtils.closeQuietly(cursor);
            }
        } else {
            name = uri.toString();
            int i = name.lastIndexOf('/');
            name = name.substring(i + 1);
        }

        return name;
    }

    /**
     * Maps a file path to a DocumentFile through the app's persisted URI grants. dir says whether
     * the last path part is a folder. newOnFailure makes missing parts be created on the way;
     * without it, any missing part gives null. Null also results when no grant is held, the
     * canonical path can't be read, or no grant covers the file.
     */
    public static DocumentFile findDocumentFile(Context context, File file, boolean dir,
            boolean newOnFailure) {
        List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();
        if (perms.isEmpty())
            return null;

        // Both the absolute and the canonical form are tried, because a granted path may match
        // only one of them when the file's path runs through a symbolic link.
        String path = file.getAbsolutePath();
        String path2;
        try {
            path2 = file.getCanonicalPath();
        } catch (IOException ignored) {
            return null;
        }

        String prefix = null;
        Uri grantedUri = null;
        // Each grant is converted to a path, and empty paths and "/" are skipped. Among the grants
        // that cover the file, the longest path wins. So for a file inside
        // /storage/emulated/0/Books, a grant on that folder is preferred over one on
        // /storage/emulated/0.
        for (UriPermission perm : perms) {
            String grantedPath;
            // Tree grants are resolved with the tree flag so their volume id is read from the
            // segment after "tree"; single-document grants use their document id.
            if (isTreeUri(perm.getUri())) {
                grantedPath = getFullPathFromUri(
                        context,
                        DocumentFile.fromTreeUri(context, perm.getUri()).getUri(),
                        true,
                        false
                );
            } else {
                grantedPath = getFullPathFromUri(
                        context,
                        DocumentFile.fromSingleUri(context, perm.getUri()).getUri(),
                        false,
                        false
                );
            }
            if (TextUtils.isEmpty(grantedPath) || grantedPath.equalsIgnoreCase("/"))
                continue;
            if (isUnderPath(path, grantedPath) || isUnderPath(path2, grantedPath)) {
                if (prefix == null || prefix.length() < grantedPath.length()) {
                    grantedUri = perm.getUri();
                    prefix = grantedPath;
                }
            }
        }

        // the granted path prefix not matched, hence our path is not accessible
        if (prefix == null)
            return null;

        DocumentFile dc;
        if (isTreeUri(grantedUri)) {
            dc = DocumentFile.fromTreeUri(context, grantedUri);
        } else {
            dc = DocumentFile.fromSingleUri(context, grantedUri);
        }
        if (dc == null)
            return null;

        // If the file is the granted root itself, that root is returned. The exception is when
        // newOnFailure is set and the root doesn't exist; then the code below rebuilds it from the
        // parent.
        if ((path.equalsIgnoreCase(prefix) || path2.equalsIgnoreCase(prefix)) &&
                (!newOnFailure || dc.exists())) {
            return dc;
        }

        // Keeps whichever form of the path lies under the chosen prefix, so the relative part can
        // be cut from it.
        if (!isUnderPath(path, prefix)) {
            if (isUnderPath(path2, prefix)) {
                path = path2;
            } else {
                path = null;
            }
        }

        if (path == null) // impossible but back it in case !path.startsWith(prefix)
            return null;

        // Reached when the path is the prefix itself. The prefix moves up one folder and the
        // parent document is found by a recursive call, which needs its own covering grant. For
        // example, path /storage/emulated/0/Books with prefix /storage/emulated/0 then leaves
        // "Books" to walk. Null is returned if the path is still too short or the parent isn't
        // found.
        if (path.length() <= prefix.length() + 1) {
            prefix = new File(prefix).getParent();
            if (path.length() <= prefix.length() + 1) {
                return null;
            }
            dc = findDocumentFile(context, new File(prefix),  true, newOnFailure);
            if (dc == null)
                return null;
        }

        // Walks the relative path one name at a time, e.g. "Books/a.txt" gives ["Books", "a.txt"].
        // With newOnFailure, a missing name is created: the final one as a file with a null MIME
        // type unless dir is set, and all earlier ones as folders. A part still missing ends the
        // walk with null.
        String[] paths = path.substring(prefix.length() + 1).split("/");
        for (int i = 0; i < paths.length; i++) {
            DocumentFile tmp = dc.findFile(paths[i]);
            if (tmp == null && newOnFailure) {
                if (!dir && i >= paths.length - 1)
                    tmp = dc.createFile(null, paths[i]);
                else
                    tmp = dc.createDirectory(paths[i]);
            }
            dc = tmp;
            if (dc == null)
                return dc;
        }

        return dc;
    }

    /**
     * A tree URI has the path form /tree/<id>/..., so it needs at least two segments with "tree"
     * first. Single-document grants fail this test and go through fromSingleUri.
     */
    private static boolean isTreeUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        return paths.size() >= 2 && "tree".equals(paths.get(0));
    }

    /**
     * A prefix test on whole path components: base /a/b covers /a/b and /a/b/c but not /a/bc. The
     * character after the base must be '/' unless the base already ends in one.
     */
    private static boolean isUnderPath(String path, String base) {
        return path.startsWith(base) && (path.length() == base.length()
                || base.endsWith("/") || path.charAt(base.length()) == '/');
    }

    /**
     * Uses the same grant matching as findDocumentFile, and its arguments and null results mean
     * the same, but it returns a URI. Grants whose root URI contains "com.android.providers" are
     * skipped. Parts that exist on disk are added to the URI as text instead of being looked up
     * with findFile.
     */
    public static Uri findDocumentUri(Context context, File file, boolean dir, boolean newOnFailure) {
        List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();
        if (perms.isEmpty())
            return null;

        String path = file.getAbsolutePath();
        String path2;
        try {
            path2 = file.getCanonicalPath();
        } catch (IOException ignored) {
            return null;
        }

        String prefix = null;
        Uri grantedUri = null;
        for (UriPermission perm : perms) {
            String grantedPath;
            Uri rootUri;
            boolean tree = isTreeUri(perm.getUri());
            if (tree) {
                rootUri = DocumentFile.fromTreeUri(context,
                        perm.getUri()).getUri();
            } else {
                rootUri = DocumentFile.fromSingleUri(context,
                        perm.getUri()).getUri();
            }
            if (isProviderUri(rootUri)) {
                continue;
            }
            // The tree flag from this grant's own URI decides how its document id is read.
            grantedPath = getFullPathFromUri(context, rootUri, tree, false);
            if (TextUtils.isEmpty(grantedPath) || grantedPath.equalsIgnoreCase("/"))
                continue;
            if (isUnderPath(path, grantedPath) || isUnderPath(path2, grantedPath)) {
                if (prefix == null || prefix.length() < grantedPath.length()) {
                    grantedUri = perm.getUri();
                    prefix = grantedPath;
                }
            }
        }

        // the granted path prefix not matched, hence our path is not accessible
        if (prefix == null)
            return null;

        DocumentFile dc;
        if (isTreeUri(grantedUri)) {
            dc = DocumentFile.fromTreeUri(context, grantedUri);
        } else {
            dc = DocumentFile.fromSingleUri(context, grantedUri);
        }
        if (dc == null)
            return null;

        if ((path.equalsIgnoreCase(prefix) || path2.equalsIgnoreCase(prefix)) &&
                (!newOnFailure || dc.exists())) {
            return dc.getUri();
        }

        if (!isUnderPath(path, prefix)) {
            if (isUnderPath(path2, prefix)) {
                path = path2;
            } else {
                path = null;
            }
        }

        if (path == null) // impossible but back it in case !path.startsWith(prefix)
            return null;

        if (path.length() <= prefix.length() + 1) {
            prefix = new File(prefix).getParent();
            if (path.length() <= prefix.length() + 1) {
                return null;
            }
            // The parent is resolved with findDocumentFile, which does not skip provider grants as
            // this method does.
            dc = findDocumentFile(context, new File(prefix),  true, newOnFailure);
            if (dc == null)
                return null;
        }

        // Whether a part exists is checked with File.exists on the real path. An existing part is
        // appended to the URI text as "%2F" plus the encoded name, extending the document id. With
        // newOnFailure, a missing part is created through createDocumentUri: the last as a file
        // unless dir is set, the others as folders. Without it, the result is null.
        Uri uri = dc.getUri();
        String[] paths = path.substring(prefix.length() + 1).split("/");
        File f = new File(prefix);
        for (int i = 0; i < paths.length; i++) {
            f = new File(f, paths[i]);
            if (f.exists()) {
                uri = Uri.parse(uri + "%2F" + Uri.encode(paths[i], "utf8"));
            } else {
                if (newOnFailure) {
                    if (!dir && i >= paths.length - 1)
                        uri = createDocumentUri(context, uri, null, paths[i]);
                    else
                        uri = createDocumentUri(context, uri,
                                DocumentsContract.Document.MIME_TYPE_DIR, paths[i]);
                } else {
                    uri = null;
                }
            }

            // A failed create or a missing part ends the loop, and the null uri is returned.
            if (uri == null)
                break;
        }

        return uri;
    }

    /**
     * True for any URI whose text contains "com.android.providers", such as the downloads and
     * media document providers. The external storage provider's authority does not match.
     */
    private static boolean isProviderUri(Uri uri) {
        String auth = uri.toString();
        if (auth.contains("com.android.providers")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the new document's URI, or null when createDocument fails or throws. The exception
     * is dropped, so callers only ever see null.
     */
    private static Uri createDocumentUri(Context context, Uri parentUri, String mimeType, String displayName) {
        Uri uri = null;
        try {
            uri = DocumentsContract.createDocument(context.getContentResolver(), parentUri,
                    mimeType, displayName);
        } catch (Exception ignored) {
        }
        return uri;
    }

    private static String getDocumentPathPart(Uri uri) {
        // Returns the second ':'-separated part of the document id, e.g. "primary:Books/a.txt"
        // gives "Books/a.txt". An id with nothing after the colon, such as "primary:", splits to
        // one element and gives File.separator.
        final String[] split = DocumentsContract.getDocumentId(uri).split(":");
        return ((split.length >= 2) && (split[1] != null)) ? split[1] : File.separator;
    }

    /**
     * Resolves a URI to a file-system path. tree marks a tree URI, whose id sits after "tree".
     * escape makes cloud URIs and unresolved URIs come back as their URI text instead of null.
     * Null is returned when no step finds a path.
     */
    public static String getFullPathFromUri(Context context, Uri uri, boolean tree, boolean escape) {
        if (uri == null) {
            AppLogger.logDebugRelease(logTag, "getFullPathFromUri: uri is null");
            return null;
        }

        final String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase("file")) {
            return new File(uri.getPath()).getAbsolutePath();
        }

        // If the downloads or media provider lookup gives null, the later steps still run for the
        // same URI.
        if (isProviderUri(uri)) {
            String path = getPathFromDownloadsOrMedia(context, uri, escape);
            if (path != null)
                return path;
        }

        try {
            // Known cloud hosts have no local path, so resolution ends here with the URI text or
            // null.
            if (isCloudUri(uri))
                return escape ? uri.toString() : null;

            if (DocumentsContract.isDocumentUri(context, uri)) {
                // Example: volume id "primary" with volume path "/storage/emulated/0" and document
                // id "primary:Books/" gives "/storage/emulated/0/Books". Trailing separators are
                // stripped from both parts first, so the join has exactly one '/'. An empty
                // document part returns the volume path alone. A missing volume falls through to
                // the queries below.
                String volumeId = getStorageVolumeId(uri, tree);
                final String volumePath = getStorageVolumePath(context, uri, volumeId);
                if (volumePath != null) {
                    String volume = volumePath;
                    String tmp = File.separator;
                    if (volume.endsWith(tmp))
                        volume = volume.substring(0, volume.length() - 1);
                    String docPath = getDocumentPathPart(uri);
                    if (docPath.endsWith(tmp))
                        docPath = docPath.substring(0, docPath.length() - 1);
                    if (docPath.length() > 0) {
                        if (docPath.startsWith(tmp))
                            return volume + docPath;
                        else
                            return volume + File.separator + docPath;
                    } else {
                        return volume;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logExceptionRelease(logTag, e, "getFullPathFromUri");
        }

        // When no volume path was found or the URI isn't a document URI, the provider is asked for
        // its DATA column. If that gives nothing and escape is set, the URI text is returned.
        Cursor cursor = null;
        try {
            String column = MediaStore.Images.Media.DATA;
            String[] projection = { column };

            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            String str = null;
            if (cursor != null) {
                cursor.getCount();
                if (cursor.getColumnCount() > 0) {
                    if (cursor.moveToNext()) {
                        str = cursor.getString(0);
                    }
                }
            }
            if (str != null)
                return str;
            if (escape) {
                return uri.toString();
            }
        } catch (Exception e) {
            AppLogger.logExceptionRelease(logTag, e, "getFullPathFromUri");
        } finally {
            DBUtils.closeQuietly(cursor);
        }

        // A last fallback for URIs shaped /document/<id> whose id is itself an absolute /storage/
        // path.
        List<String> paths = uri.getPathSegments();
        if (paths.size() > 1 && paths.get(0).equalsIgnoreCase("document")) {
            // unexpected here
            AppLogger.logDebugRelease(logTag, "unexpected: " + uri);
            String tmp = paths.get(1);
            if (tmp.startsWith("/storage/")) {
                return tmp;
            }
        }
        AppLogger.logDebugRelease(logTag, "getFullPathFromUri: %s", uri);

        return null;
    }

    /*
     * Gets the corresponding path to a file from the given content:// URI
     */
    private static String getPathFromDownloadsOrMedia(Context context, Uri downloadUri, boolean escape) {
        // Downloads provider ids are handled by form. Ids starting with "msf" fall through to the
        // MediaStore lookup below with sameEnv set. All-digit ids are matched by display name in
        // the public Download folder. A tree URI on downloads gives that folder. Any other id is
        // parsed as a URI and kept only if its path is under /storage/.
        final String authority = downloadUri.getAuthority();
        boolean sameEnv = false;

        if ("com.android.providers.downloads.documents".equals(authority)) {
            File downloadsDir = null;

            String path = Environment.getExternalStorageState();

            // The public Download folder is used only while external storage is mounted. Otherwise
            // downloadsDir stays null, so the name lookup and the tree lookup find nothing.
            if (path.equals(Environment.MEDIA_MOUNTED)) {
                downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            String documentId = DocumentsContract.getDocumentId(downloadUri);

            if (documentId.startsWith("msf")) {
                // MediaStore download, resolved through the media store below
                sameEnv = true;
            } else if (TextUtils.isDigitsOnly(documentId)) {
                // The file is found only if a file with the provider's display name exists
                // directly in Download. Otherwise escape decides between the URI text and null.
                String name = getDisplayName(context, downloadUri);
                if (downloadsDir != null && name != null) {
                    File t = new File(downloadsDir, name);
                    if (t.exists()) {
                        return t.getAbsolutePath();
                    }
                }
                if (escape) {
                    return downloadUri.toString();
                } else {
                    return null;
                }
            } else {
                if (downloadUri.toString().contains("/tree/downloads")) {
                    if (downloadsDir != null) {
                        return downloadsDir.getAbsolutePath();
                    }
                } else {
                    Uri uri = Uri.parse(documentId);
                    String p = uri.getPath();
                    if (p != null) {
                        if (p.startsWith("/storage/")) {
                            return p;
                        }
                    }
                }
            }

            // other downloads documents are not resolved further
            if (!sameEnv)
                return null;
        }

        /*
         * For downloads we still have to determine the type of the downloaded
         * media
         */
        if (sameEnv || "com.android.providers.media.documents".equals(authority)) {
            /*
             * Splitting the document id (which looks like this: video:15447)
             */
            final String[] split = DocumentsContract.getDocumentId(downloadUri).split(":");
            // split[0] picks the MediaStore table. For example, "msf:42" has type "msf", which is
            // not image, video or audio, so on Android 10 and later it is looked up in
            // MediaStore.Downloads by id 42. A media id of any other type keeps the original URI,
            // which is then queried as it is.
            final String type = split[0];

            Uri mediaUri = null;
            if ("image".equals(type)) {
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (sameEnv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }

            if (mediaUri != null) {
                /*
                 * Build the media URI from the document id
                 * (e.g.: content://media/external/video/media/15447)
                 */
                downloadUri = ContentUris.withAppendedId(mediaUri,
                        Long.parseLong(split[1]));
            }
        }

        return getDataPathFromProvider(context, downloadUri);
    }

    /**
     * Returns OpenableColumns.SIZE from the first row, in bytes. The result is 0 when the resolver
     * reports no type, the column or row is missing, or the query throws
     * UnsupportedOperationException or SecurityException. A 0 therefore can't be told apart from
     * an empty file.
     */
    public static long getFileSize(Context context, Uri contentUri) {
        long size = 0;
        String mime = context.getContentResolver().getType(contentUri);
        if (mime != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(contentUri, null, null, null, null);
                if (cursor != null) {
                    cursor.getCount();
                    int col = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (col >= 0 && cursor.moveToFirst())
                        size = cursor.getLong(col); // in bytes
                }
            } catch (UnsupportedOperationException | SecurityException e) {
                AppLogger.logCrashReport(logTag, e, "getSize");
            } finally {
                DBUtils.closeQuietly(cursor);
            }
        }
        return size;
    }

    /**
     * Returns the segment after "tree", e.g. "primary:Books". A non-tree URI throws
     * IllegalArgumentException, which getFullPathFromUri catches and logs.
     */
    private static String getTreeDocumentId(Uri documentUri) {
        final List<String> paths = documentUri.getPathSegments();
        if (paths.size() >= 2 && "tree".equals(paths.get(0))) {
            // Middle part is document id.
            return paths.get(1);
        }
        throw new IllegalArgumentException("Invalid URI: " + documentUri);
    }

    private static String getStorageVolumeId(Uri uri, boolean tree) {
        // The volume id is the text before the first ':' of the document id, e.g. "primary" for
        // "primary:Books". An id without a colon is returned whole, and an id made only of colons
        // splits to nothing and gives null.
        final String docId = tree ?
                getTreeDocumentId(uri) :
                DocumentsContract.getDocumentId(uri);
        final String[] split = docId.split(":");
        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }

    /**
     * Finds the mount path of the matching volume. "primary" matches the primary volume, which has
     * no UUID; any other id is compared with each volume's UUID. Android 11 and later use
     * getDirectory, 7 to 10 call getPathFile by reflection, and before 7 the volume list and its
     * getters are all reached by reflection. Both a failure, which is logged, and no match give
     * null.
     */
    private static String getStorageVolumePath(Context context, Uri treeUri, String volumeId) {
        Method method;
        final StorageManager sm;
        try {
            sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                method = null;
                // The reflective method is looked up only up to Android 10. From 11 on, method
                // stays null and getDirectory is called instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    method = StorageVolume.class.getMethod("getPathFile");
                }
                List<StorageVolume> list = sm.getStorageVolumes();
                for (StorageVolume volume : list) {
                    // primary is no uuid in volume
                    if (volume.isPrimary() && "primary".equals(volumeId)) {
                        File file = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            file = volume.getDirectory();
                        } else {
                            file = (File) method.invoke(volume);
                        }
                        if (file != null) {
                            return file.getPath();
                        } else {
                            return null;
                        }
                    } else {
                        if (volume.getUuid() != null && volume.getUuid().equals(volumeId)) {
                            File file = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                file = volume.getDirectory();
                            } else {
                                file = (File) method.invoke(volume);
                            }
                            if (file != null) {
                                return file.getPath();
                            } else {
                                return null;
                            }
                        }
                    }
                }
            } else {
                Class<?> clz = Class.forName("android.os.storage.StorageVolume");
                method = sm.getClass().getMethod("getVolumeList");
                Method getUuid = clz.getMethod("getUuid");
                Method getPath = clz.getMethod("getPath");
                Method isPrimary = clz.getMethod("isPrimary");
                Object result = method.invoke(sm);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String uuid = (String) getUuid.invoke(storageVolumeElement);
                    Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);
                    // primary is no uuid in volume
                    if (primary != null && primary && "primary".equals(volumeId)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    } else {
                        if (uuid != null && uuid.equals(volumeId)) {
                            return (String) getPath.invoke(storageVolumeElement);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logExceptionRelease(logTag, e, "getVolumePath");
        }

        return null;
    }

    /**
     * Whether the uri belongs to a known cloud storage provider.
     */
    private static boolean isCloudUri(Uri uri) {
        // Uses the same prefix list as cloudProviderName; any startsWith match on the authority
        // counts.
        final String host = uri.getHost();
        for (String auth : cloudHostPrefixes) {
            if(host.startsWith(auth)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isContentUri(String path, boolean or) {
        if (path != null) {
            return path.toLowerCase(Locale.US).startsWith("content:") ||
                    (or && path.toLowerCase(Locale.US).startsWith("file:"));
        }
        return false;
    }

    // The names the callers use.
    public static File getUniqueFile(String name, File parent) { return uniqueFile(name, parent); }
    /**
     * Each alias forwards unchanged, so the aliases behave exactly like the method they call,
     * including on null input.
     */
    public static String getFileName(Context context, Uri uri) { return getDisplayName(context, uri); }
    public static String getPath(Context context, Uri uri, boolean tree, boolean escape) { return getFullPathFromUri(context, uri, tree, escape); }
    public static String getPathFromUri(Context context, Uri uri, boolean tree, boolean escape) { return getFullPathFromUri(context, uri, tree, escape); }
    public static String resolvePath(Context context, Uri uri, boolean tree, boolean escape) { return getFullPathFromUri(context, uri, tree, escape); }
    public static String getFilePath(Context context, Uri uri) { return getFullPathFromUri(context, uri, false, false); }
    public static String resolveFilePath(Context context, Uri uri) { return getFullPathFromUri(context, uri, false, false); }
    /** A content: or file: uri, not a path. */
    public static boolean isUri(String path) { return isContentUri(path, true); }
    public static boolean isContentUri(String path) { return isContentUri(path, false); }
    public static boolean isGoogleDriveUri(Uri uri) {
        // Only the first prefix, the Google Drive storage authority, is checked. A null URI or
        // host gives false.
        return uri != null && uri.getHost() != null && uri.getHost().startsWith(cloudHostPrefixes[0]);
    }
    /** The path of a file uri; the decoded last segment (document id) of any other. */
    public static String getDisplayPath(Uri uri) {
        if (uri == null) return null;
        return "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : uri.getLastPathSegment();
    }

    /** A file uri is opened as the file, any other through the content resolver. */
    public static InputStream openInputStream(Context context, Uri uri) throws IOException {
        // A file: URI is opened directly from its path; every other scheme goes through the
        // content resolver.
        if ("file".equalsIgnoreCase(uri.getScheme())) return new FileInputStream(uri.getPath());
        return context.getContentResolver().openInputStream(uri);
    }

    /** The file directly when it can be written, else its document through a persisted grant. */
    private static OutputStream openOutputStream(Context context, File file) throws IOException {
        File parent = file.getParentFile();
        // Direct writing needs the parent folder to exist or be creatable. It also needs write
        // permission on the file if it exists, or on the parent if it doesn't.
        if (parent != null && (parent.isDirectory() || parent.mkdirs()) && (file.exists() ? file.canWrite() : parent.canWrite())) {
            return new FileOutputStream(file);
        }
        // newOnFailure is true, so the document and any missing folders above it are created under
        // the covering grant. Null comes back when no grant covers the file.
        DocumentFile doc = findDocumentFile(context, file, false, true);
        return doc == null ? null : context.getContentResolver().openOutputStream(doc.getUri());
    }

    /** A UTF-8 writer, null when the file can't be written. */
    public static Writer openWriter(Context context, File file) {
        // An IOException from opening either stream gives null, the same result as an unwritable
        // file.
        try {
            OutputStream os = openOutputStream(context, file);
            return os == null ? null : new OutputStreamWriter(os, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies and closes the stream; false when the file can't be written or the copy fails. */
    public static boolean copyStream(Context context, InputStream in, File dest) {
        // Both streams are try resources, so in is closed on every path: when the output can't be
        // opened, when a read or write fails, and on success. The loop copies in 8 KB chunks until
        // read returns -1.
        try (InputStream is = in; OutputStream os = openOutputStream(context, dest)) {
            if (is == null || os == null) return false;
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(Context context, File src, File dest) {
        try {
            // A missing or unreadable src makes FileInputStream throw, and that is reported as
            // false.
            return copyStream(context, new FileInputStream(src), dest);
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes the file, or its document through a persisted grant; true when it is gone. */
    public static boolean delete(Context context, File file) {
        // A file that doesn't exist counts as deleted. Direct deletion is tried first; only if it
        // fails is the document looked up, without creating anything, and deleted through the
        // grant.
        if (!file.exists() || file.delete()) return true;
        DocumentFile doc = findDocumentFile(context, file, file.isDirectory(), false);
        return doc != null && doc.delete();
    }

    public static boolean deleteFile(Context context, File file) { return delete(context, file); }

    /** A folder the app can write to directly, or through a persisted grant. */
    public static boolean canWrite(Context context, File folder) {
        // A writable existing folder answers true at once. Otherwise the answer is the write flag
        // of its document under a grant, and false when no grant covers it.
        if (folder.isDirectory() && folder.canWrite()) return true;
        DocumentFile doc = findDocumentFile(context, folder, true, false);
        return doc != null && doc.canWrite();
    }

    /** On a storage volume that can be removed (an SD card). */
    public static boolean isOnRemovableStorage(Context context, File file) {
        // StorageManager.getStorageVolume(File) exists from Android 7 (N), so older versions
        // always answer false. A file on no known volume also gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume v = sm == null ? null : sm.getStorageVolume(file);
        return v != null && v.isRemovable();
    }
}

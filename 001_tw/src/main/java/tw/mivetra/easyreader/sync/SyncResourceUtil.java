package tw.mivetra.easyreader.sync;

import android.net.Uri;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Google Drive helpers for sync.
 * <p>
 * The file description format (URL-encoded):<br/>
 * [timestamp in UNIX-timestamp-long] + '~!@#' + &lt;String content&gt;
 * <p>
 * Folders store only the URL-encoded timestamp as their description.
 */
public abstract class SyncResourceUtil {
    private static final SimpleDateFormat displayFormat;
    private static final SimpleDateFormat isoFormat;

    static {
        // Has no zone set, so formatDisplay shows the device's default time zone.
        displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        // No zone suffix in the pattern; formatUtc sets UTC on each call so the query text is UTC.
        // Example: 0 gives "1970-01-01T00:00:00".
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    /**
     * Gets a folder list in {@code root} folder filtering by modified time.
     *
     * @param root
     *            The root folder
     * @param start
     *            millis
     * @param end
     *            millis
     * @param pageToken
     *            the token for next results
     * @return the list of files
     * @throws IOException
     *             if failed to retrieve
     */
    public static FileList listFoldersInRange(final Drive gd, final File root, final long start, final long end, final String pageToken)
            throws IOException {
        StringBuilder q = new StringBuilder();
        final String mineType = "application/vnd.google-apps.folder";
        q.append(String.format("mimeType='%s' and trashed=false and '%s' in parents", mineType, root.getId()));
        // A start or end of 0 or less leaves that side of the range open. The lower bound starts
        // 10,800,000 ms (3 hours) before start and is clamped at 0. Example: start 5,000,000 gives
        // since 0.
        if (start > 0) {
            // 3 hour buffer before start
            long since = start - 3 * 3600 * 1000;
            if (since <= 0) {
                since = 0;
            }
            q.append(" and ");
            if (end > 0) {
                // With both bounds the query ends "and (modifiedTime >= 'a' and modifiedTime <
                // 'b')"; with one bound there are no parentheses.
                q.append("(");
            }
            q.append("modifiedTime >= ");
            q.append("'");
            q.append(formatUtc(since));
            q.append("'");
        }

        if (end > 0) {
            q.append(" and modifiedTime < ");
            q.append("'");
            q.append(formatUtc(end));
            q.append("'");
            if (start > 0) {
                q.append(")");
            }
        }

        Drive.Files.List req = gd.files().list();
        // Pages of 50, oldest modifiedByMeTime first. Pass the returned nextPageToken back as
        // pageToken for the next page.
        req.setQ(q.toString()).setSpaces("drive")
                .setPageSize(50)
                .setFields("nextPageToken, files(id, name, description, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime asc");

        if (pageToken != null) {
            req.setPageToken(pageToken);
        }

        return req.execute();
    }

    /**
     * Finds folder by name
     *
     * @param title
     *            the name of file
     * @return list of found files
     * @throws IOException
     */
    public static List findFoldersByName(final Drive gd, final String title) throws IOException {
        final Drive.Files.List req = gd.files().list();
        final String mineType = "application/vnd.google-apps.folder";
        // No trashed or parent filter, so trashed folders anywhere in the drive also match.
        req.setQ(String.format("mimeType='%s' and name='%s'", mineType, title)).setSpaces("drive");
        final FileList files = req.execute();
        return files.getFiles();
    }

    /**
     * Wraps the Google Drive file in a {@link SyncResource}, parsing the timestamp and content from its description.
     *
     * @param gf
     *            the file
     * @return the resource
     */
    public static SyncResource toSyncResource(final File gf) {
        // Timestamp stays 0 and content null when the description is missing or cannot be decoded.
        // They also stay unset when it does not split into exactly two parts. Example: "123~!@#"
        // splits to one part because trailing empty strings are dropped, so an empty content is
        // never read back. A content that holds the separator gives three or more parts. A
        // non-numeric first part gives timestamp 0 but still sets content.
        final SyncResource res = new SyncResource();
        res.driveFile = gf;
        try {
            final String desc = gf.getDescription();
            String[] splits;
            if (desc != null && (splits = splitDescription(desc, true)).length == 2) {
                res.timestamp = parseTimestamp(splits[0]);
                res.content = splits[1];
            }
        } catch (UnsupportedEncodingException e) {
            // leave timestamp and content unset
        }

        return res;
    }

    /**
     * Sorts the {@link SyncResource} list of {@code res} by modified time.
     *
     * @param res
     *            the list to be sorted
     * @return the sorted array
     */
    public static SyncResource[] sortResources(final Collection<SyncResource> res) {
        // Returns a new array sorted oldest first; the collection is left unchanged. Every
        // driveFile needs modifiedByMeTime loaded, or the compare fails.
        final SyncResource[] list = res.toArray(new SyncResource[0]);

        Arrays.sort(list, (s0, s1) -> compareByModified(s0, s1));
        return list;
    }

    /**
     * Touches the {@code file} by setting the current unix-timestamp as the new description.
     *
     * @param gd
     *            the drive
     * @param f
     *            the file
     * @return the updated file
     */
    public static File touchFile(final Drive gd, final File f) throws IOException {
        final long now = System.currentTimeMillis();
        final File meta = new File();
        // sets the description for ordering
        meta.setDescription(urlEncode(Long.toString(now)));

        return gd.files().update(f.getId(), meta).execute();
    }

    /**
     * Writes the string {@code content} to Google Drive {@code file}.
     *
     * @param gd
     *            the drive
     * @param content
     *            the string to be written
     * @param f
     *            the file
     * @param trashed
     *            the trashed state to set
     */
    public static void updateFileContent(final Drive gd, final File f, final String content, final boolean trashed) throws IOException {
        final long now = System.currentTimeMillis();
        // The content is stored both in the description after the separator and as the file body.
        // Example: now 123 and content "x" give "123~!@#x" before encoding.
        final String desc = now + "~!@#" + content;
        final File meta = new File();
        // sets the description for ordering
        meta.setTrashed(trashed).setDescription(urlEncode(desc));

        final ByteArrayContent stream = ByteArrayContent.fromString("text/plain", content);
        gd.files().update(f.getId(), meta, stream).execute();
    }

    /**
     * Creates a single file with the given string {@code content}.
     *
     * @param gd
     *            the drive
     * @param folder
     *            the folder to create the file under
     * @param filename
     *            the file name
     * @param content
     *            the content
     * @return the file created
     */
    public static File createFileWithContent(final Drive gd, final File folder, final String filename, final String content)
            throws IOException {
        final long now = System.currentTimeMillis();
        final String desc = now + "~!@#" + content;
        final File meta = new File();
        meta.setName(filename).setParents(Collections.singletonList(folder.getId()))
                // sets the description for ordering
                .setDescription(urlEncode(desc));

        final ByteArrayContent stream = ByteArrayContent.fromString("text/plain", content);
        // Only these fields come back, so the returned file has no description.
        return gd.files().create(meta, stream).setFields("id, name, modifiedByMeTime").execute();
    }

    /**
     * Creates a folder with the {@code name}.
     *
     * @param gd
     *            the drive
     * @param name
     *            the file name to be set
     * @param parent
     *            the folder to be under, can be null to be default
     * @return the folder created
     */
    public static File createFolder(final Drive gd, final File parent, final String name) throws IOException {
        final String mineType = "application/vnd.google-apps.folder";
        final long now = System.currentTimeMillis();
        final File meta = new File();
        // Timestamp-only description, as keepNewestFile expects. A null parent leaves the parent
        // unset, so Drive picks the default location.
        meta.setName(name)
                .setMimeType(mineType)
                // sets the description for ordering
                .setDescription(urlEncode(Long.toString(now)));
        if (parent != null) {
            meta.setParents(Collections.singletonList(parent.getId()));
        }

        return gd.files().create(meta).setFields("id, name, modifiedByMeTime").execute();
    }

    public static String urlDecode(final String text) throws UnsupportedEncodingException {
        // Decoding also turns '+' into a space, matching how URLEncoder encodes spaces.
        return URLDecoder.decode(text, "utf8");
    }

    private static String urlEncode(final String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "utf8");
    }

    /**
     * Splits the {@code desc} into the timestamp and the content.
     *
     * @param desc
     *            the description of file, may be encoded
     * @param decode
     *            true to decode
     * @return the separated values
     * @throws UnsupportedEncodingException
     *             if failed to decode
     */
    private static String[] splitDescription(final String desc, final boolean decode) throws UnsupportedEncodingException {
        // The separator has no regex metacharacters, so split matches it literally. In the encoded
        // form it is percent-escaped, so it is found only after decoding.
        return (decode ? urlDecode(desc) : desc).split("~!@#");
    }

    /**
     * Deletes duplicate {@code files}, keeping the one with the newest description timestamp.
     *
     * @param gd
     *            the drive
     * @param files
     *            the list of files already found
     * @return the kept file
     */
    public static File deleteDuplicateFiles(final Drive gd, final List<File> files) throws IOException {
        // Keeps the file whose description timestamp (the part before the separator) is largest
        // and deletes all others. On a tie the earlier file in the list is kept. Example:
        // timestamps 5, 9, 7 delete 5, then 7, and return the 9 file. An empty list returns null
        // and deletes nothing.
        File last = null;
        for (File f : files) {
            if (last != null) {
                if (isNewer(f, last, false)) {
                    // delete older 'last' and keep newer 'f' for next comparison
                    deleteFile(gd, last);

                } else {
                    // 'f' is not newer than 'last', delete it
                    deleteFile(gd, f);
                    continue;
                }
            }

            last = f;
        }

        return last;
    }

    /**
     * Normalizes a cache key.
     *
     * @param url
     *            the url
     * @param stripHost
     *            true to remove the host
     * @return the cache key
     */
    public static String toCacheKey(final String url, final boolean stripHost) {
        if (url == null || !url.startsWith("http")) {
            return null;
        }

        try {
            final Uri uri = Uri.parse(url);
            String key = url.replace(uri.getScheme() + "://", "");
            if (stripHost) {
                key = key.replace(uri.getHost(), "");
            }
            return URLEncoder.encode(key, "utf8");
        } catch (final UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Finds text files by {@code name}, latest modified first.
     *
     * @param gd
     *            the drive
     * @param folder
     *            the folder to search under
     * @param name
     *            the file name
     * @return list of found files
     * @throws IOException
     *             when failed to retrieve
     */
    public static List findTextFilesByName(final Drive gd, final File folder, final String name) throws IOException {
        final Drive.Files.List req = gd.files().list();
        final String mineType = "text/plain";
        // No trashed filter, so trashed files are included; at most 10 come back, newest first.
        req.setQ(String.format("mimeType='%s' and name='%s' and '%s' in parents", mineType, name, folder.getId()))
                .setSpaces("drive").setFields("files(id, name, description, modifiedByMeTime, trashed)")
                // pick latest modified time on top
                .setOrderBy("modifiedByMeTime desc")
                .setPageSize(10);
        final FileList files = req.execute();
        return files.getFiles();
    }

    /**
     * Lists the newest 5 text files and keeps those whose name ends with {@code ext}.
     *
     * @param gd
     *            the drive
     * @param folder
     *            the folder to search under
     * @param ext
     *            the file ext
     * @return the matching files among the newest 5
     * @throws IOException
     *             if failed to retrieve
     */
    public static List listTextFilesWithSuffix(final Drive gd, final File folder, final String ext) throws IOException {
        final Drive.Files.List req = gd.files().list();
        final String mineType = "text/plain";
        req.setQ(String.format("mimeType='%s' and '%s' in parents", mineType, folder.getId()))
                .setSpaces("drive").setFields("files(id, name, description, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime desc")
                .setPageSize(5);
        final FileList files = req.execute();
        final List<File> list = files.getFiles();
        if (list != null) {
            // Walks backwards so each removal does not shift indices not yet visited.
            for (int i = list.size() - 1; i >= 0; --i) {
                final File f = list.get(i);
                if (!f.getName().endsWith(ext)) {
                    list.remove(i);
                }
            }
        }
        return list;
    }

    /**
     * Finds or creates the folder and deletes duplicated directories.
     *
     * @param gd
     *            the drive
     * @param parent
     *            the parent directory
     * @param name
     *            the file name
     * @return the newest directory with the given {@code name}
     * @throws IOException
     */
    public static File findOrCreateFolder(final Drive gd, final File parent, final String name) throws IOException {
        final Drive.Files.List req = gd.files().list();
        // for folder only
        final String mineType = "application/vnd.google-apps.folder";
        req.setQ(String.format("mimeType='%s' and trashed=false and '%s' in parents and name='%s'", mineType, parent.getId(), name))
                .setSpaces("drive").setFields("files(id, name, description, modifiedByMeTime, trashed)")
                // pick latest modified time on top
                .setOrderBy("modifiedByMeTime desc");
        final FileList fs = req.execute();
        final List<File> files = fs.getFiles();
        // Null means the response carried no list; a folder is created only for an empty list.
        if (files == null) {
            return null;
        }
        if (files.isEmpty()) {
            // no target folder, create one
            return createFolder(gd, parent, name);
        }

        // found, may be multiple same-named folders, delete all but one
        return keepNewestFile(gd, files);
    }

    /**
     * Found targeted folder but may be duplicated, only keep newest one and delete the rest
     *
     * @param files
     *            the found same named files
     * @return the newest one
     * @throws IOException
     */
    public static File keepNewestFile(final Drive gd, final List<File> files) throws IOException {
        // Like deleteDuplicateFiles, but descriptions hold only the timestamp. The query order by
        // modifiedByMeTime does not decide the winner; the description timestamp does, and the
        // earlier file wins ties.
        File last = null;
        for (File f : files) {
            if (last != null) {
                if (isNewer(f, last, true)) {
                    // delete older 'last' and keep newer 'f' for next comparison
                    deleteFile(gd, last);

                } else {
                    // 'f' is not newer than 'last', delete it
                    deleteFile(gd, f);
                    continue;
                }
            }

            last = f;
        }

        return last;
    }

    /**
     * Finds a list of same named folders in a certain modified time range.
     *
     * @param gd
     *            the drive
     * @param parent
     *            the parent directory
     * @return the found folders, latest modified first
     * @throws IOException
     */
    public static List findFoldersInRange(final Drive gd,
                                          final File parent, final String name, long start, long end) throws IOException {
        final String mineType = "application/vnd.google-apps.folder";
        // Bounds here are joined without parentheses; at most 10 folders, newest first, with no
        // paging.
        String q = String.format("mimeType='%s' and trashed=false and '%s' in parents and name='%s'", mineType, parent.getId(), name);

        if (start > 0) {
            // 3 hour buffer before start
            long since = start - 3 * 3600 * 1000;
            if (since <= 0) {
                since = 0;
            }
            q += " and modifiedTime >= " + "'" + formatUtc(since) + "'";
        }

        if (end > 0) {
            q += " and modifiedTime < " + "'" + formatUtc(end) + "'";
        }

        final Drive.Files.List req = gd.files().list();
        req.setQ(q)
                .setSpaces("drive").setFields("files(id, name, description, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime desc")
                .setPageSize(10);
        final FileList fs = req.execute();
        final List<File> files = fs.getFiles();

        return files;
    }

    /**
     * Finds or creates the root folder and deletes duplicated directories.
     *
     * @param gd
     *            the drive
     * @param title
     *            the root name
     * @return the newest directory with the given {@code title}
     * @throws IOException
     */
    public static File findOrCreateRootFolder(final Drive gd, final String title) throws IOException {
        final Drive.Files.List req = gd.files().list();
        final String mineType = "application/vnd.google-apps.folder";
        // No parent filter, so a same-named folder anywhere in the drive matches. Descriptions are
        // not requested, so each timestamp reads as 0. keepNewestFile then keeps the first, the
        // newest by modifiedByMeTime, and deletes the rest.
        req.setQ(String.format("mimeType='%s' and trashed=false and name='%s'", mineType, title))
                .setSpaces("drive").setFields("files(id, name, modifiedByMeTime)")
                // pick up the newest folder
                .setOrderBy("modifiedByMeTime desc");
        final FileList fs = req.execute();
        final List<File> files = fs.getFiles();
        if (files == null) {
            return null;
        }

        if (files.isEmpty()) {
            // no target folder, create one
            return createFolder(gd, null, title);
        }

        // found, may be multiple same-named folders, delete all but one
        return keepNewestFile(gd, files);
    }

    private static String formatUtc(final long time) {
        // Set on every call because the shared format has no zone when it is created.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat.format(time);
    }

    /**
     * With trashed true, trashed files are included alongside the others, not returned alone. A
     * pageSize of -1 leaves the server default.
     */
    public static FileList listTextFiles(final Drive gd, final File folder, final boolean trashed, long start, long end, final String nextToken, final int pageSize) throws IOException {
        StringBuilder q = new StringBuilder();
        final String mineType = "text/plain";
        q.append(String.format("mimeType='%s'", mineType));
        if (!trashed) {
            q.append(" and trashed=false");
        }
        q.append(" and '").append(folder.getId()).append("' in parents");

        if (start > 0) {
            // 3 hour buffer before start
            long since = start - 3 * 3600 * 1000;
            if (since <= 0) {
                since = 0;
            }
            q.append(" and ");
            if (end > 0) {
                q.append("(");
            }
            q.append("modifiedTime >= ");
            q.append("'");
            q.append(formatUtc(since));
            q.append("'");
        }

        if (end > 0) {
            q.append(" and modifiedTime < ");
            q.append("'");
            q.append(formatUtc(end));
            q.append("'");
            if (start > 0) {
                q.append(")");
            }
        }

        Drive.Files.List req = gd.files().list();
        req.setQ(q.toString()).setSpaces("drive").setFields("nextPageToken, files(id, name, description, parents, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime asc");
        if (pageSize != -1) {
            req.setPageSize(pageSize);
        }
        if (nextToken != null) {
            req.setPageToken(nextToken);
        }

        return req.execute();
    }

    /**
     * Deletes the file.
     *
     * @param gd
     *            the drive
     * @param file
     *            the file to be deleted
     * @throws IOException
     *             if failed to delete
     */
    public static void deleteFile(final Drive gd, final File file) throws IOException {
        gd.files().delete(file.getId()).execute();
    }

    /**
     * Compares {@code a} and {@code b} by their modified-by-me time.
     *
     * @param a
     *            the a resource
     * @param b
     *            the b resource
     * @return negative, zero or positive as {@code a} is older, equal or newer
     */
    private static int compareByModified(final SyncResource a, final SyncResource b) {
        // Ascending, oldest first. Needs modifiedByMeTime on both files.
        return Long.compare(a.driveFile.getModifiedByMeTime().getValue(), b.driveFile.getModifiedByMeTime().getValue());
    }

    public static String formatLocalTime(long time){
        // 3 hours earlier
        long local = time - 3 * 3600 * 1000;
        if (local < 0) {
            local = 0;
        }
        return formatDisplay(local);
    }

    public static String formatDisplay(long time) {
        return displayFormat.format(new Date(time));
    }

    /**
     * Parses the text as a long.
     *
     * @param text
     *          the text that may be a long
     * @return the long value, or 0 if cannot parse it
     */
    public static long parseTimestamp(final String text){
        // Null, empty, decimal or out-of-range text gives 0. A negative number is returned as is.
        if (text == null){
            return 0;
        }

        long val = 0;
        try {
            val = Long.parseLong(text);
        } catch (NumberFormatException e){
            // not a number, keep 0
        }

        return val;
    }

    public static boolean isZero(final int value) {
        return value == 0;
    }

    public static boolean isTrashed(final File file) {
        // A null trashed flag counts as not trashed.
        return Boolean.TRUE.equals(file.getTrashed());
    }

    public static boolean isOne(final int value) {
        return value == 1;
    }

    public static boolean isTwo(final int value) {
        return value == 2;
    }

    /**
     * Checks to see if the {@code file} is newer than the {@code than} file.
     *
     * @param file
     *            the file to be compared
     * @param than
     *            the file to compare with
     * @param isDup
     *            true if the description holds only the timestamp, false if it holds timestamp and content
     * @return newer then return true otherwise false
     * @throws UnsupportedEncodingException
     *             if failed to decode
     */
    private static boolean isNewer(final File file, final File than, final boolean isDup)
            throws UnsupportedEncodingException {
        // Strictly greater, so equal timestamps return false and callers keep the file they
        // already hold. With isDup true the whole decoded description must be a number. A
        // description with a separator then reads 0. With isDup false only the part before the
        // separator is read. A missing description counts as 0.
        final String desc1 = file.getDescription();
        final String desc2 = than.getDescription();
        final long numDesc1;
        final long numDesc2;

        if (isDup) {
            numDesc1 = desc1 == null ? 0 : parseTimestamp(urlDecode(desc1));
            numDesc2 = desc2 == null ? 0 : parseTimestamp(urlDecode(desc2));
        } else {
            numDesc1 = desc1 == null ? 0 : parseTimestamp(splitDescription(desc1, true)[0]);
            numDesc2 = desc2 == null ? 0 : parseTimestamp(splitDescription(desc2, true)[0]);
        }

        return numDesc1 > numDesc2;
    }
}

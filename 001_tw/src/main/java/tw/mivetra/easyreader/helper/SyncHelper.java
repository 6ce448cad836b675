/*
 * Stores the app's categories, favorites, bookmarks, reading logs and sites as plain-text files on
 * Google Drive, and reads them back. Each record is turned into JSON, URL-encoded with encode()
 * and written through a MetadataChangeSet under a file name taken from the record's key. On the
 * way back, the *Get methods decode() each entry and parse it. One SyncHelper instance from
 * getInstance holds a single GoogleApiClient. getClient wraps that client in a SyncClient, and
 * checkClient connects it before Drive calls are made. Writers first try the record's cloud id,
 * then search the parent folder by name, then create or update the file. Query methods hand back a
 * SyncQueryResult whose buffer stays with the caller until queryRelease, and most outcomes come
 * back as SyncResult subclasses with error flags rather than as exceptions.
 */
package tw.mivetra.easyreader.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import tw.mivetra.easyreader.dao.Bookmark;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.dao.ReadLog;
import tw.mivetra.easyreader.util.PrefsUtils;

/**
 * Instances are made only through getInstance, so every caller shares one ctxt and one
 * mGoogleApiClient; the instance methods otherwise keep no state between calls.
 */
public final class SyncHelper {

    /**
     * Held only around the second null check in getInstance, so at most one SyncHelper is built
     * even when several threads race on first use.
     */
    private static final Object lockObj = new Object();

    /**
     * Base outcome type. A new result starts with ok true and no error, so a method that returns
     * early without touching it reports success to isOk().
     */
    public static class SyncResult {
        private boolean ok = true;
        private boolean hasErr = false;
        private String errMsg = null;
        private boolean needAuth = false;
        /**
         * Filled by connect() and copied by checkClient so the caller can hand it to
         * startResolution or showErrMsg when needAuth() is true.
         */
        ConnectionResult connectionResult = null;

        public ConnectionResult getConnectionResult() {
            return connectionResult;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public boolean hasErr() {
            return hasErr;
        }

        /**
         * needAuth and hasErr both override ok: a fresh result gives true, while ok true with
         * needAuth true gives false, as does any result with hasErr set.
         */
        public boolean isOk() {
            return !hasErr && !needAuth ? ok : false;
        }

        /**
         * indicates that the connection needs the user to resolve it, e.g. pick an account or grant a permission
         */
        public boolean needAuth() {
            return needAuth;
        }

        public void setConnectionResult(ConnectionResult connectionResult) {
            this.connectionResult = connectionResult;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public void setHasErr(boolean hasErr) {
            this.hasErr = hasErr;
        }

        public void setNeedAuth(boolean needAuth) {
            this.needAuth = needAuth;
        }

        public void setOk(boolean ok) {
            this.ok = ok;
        }
    }

    /**
     * Returned by connect(); checkClient copies its auth flag, connection result and message into
     * the caller's result.
     */
    public static class SyncConnectResult extends SyncResult {
        public String accountName;
    }

    /**
     * Wraps the MetadataBuffer from a successful query; the buffer stays null after a failed
     * query. The caller owns it and must pass this result to queryRelease once the entries have
     * been read.
     */
    public static class SyncQueryResult extends SyncResult {

        MetadataBuffer metadataBuffer;

        /**
         * Gives 0 when there is no buffer, so getId, getJsonData and hasResult all treat a failed
         * query as an empty one.
         */
        public int getCount() {
            return metadataBuffer == null ? 0 : metadataBuffer.b();
        }

        /**
         * Gives null when there is no buffer or when position is at or past getCount(); for
         * example, a count of 2 and a position of 2 return null.
         */
        public String getId(int position) {
            String id = null;
            if (metadataBuffer != null && position < getCount()) {
                id = metadataBuffer.b(position).b().c();
            }
            return id;
        }

        /**
         * The string returned here is still URL-encoded, as createFile and updateFile stored it;
         * bookmarkGet and the other *Get methods run it through decode() before parsing the JSON.
         */
        public String getJsonData(int position) {
            String json = null;
            if (metadataBuffer != null && position < getCount()) {
                json = metadataBuffer.b(position).a();
            }
            return json;
        }

    }

    /**
     * Outcome of a file write or delete. cloudId is set whenever the writer ends up holding a
     * DriveFile handle, created is true only on the creation path, and notFound is set only by
     * fileDel.
     */
    public static class SyncFileResult extends SyncResult {
        public String cloudId = null;
        public boolean created = false;
        public boolean notFound = false;
    }

    /**
     * Outcome of a folder lookup, creation or deletion; cloudId stays null on error or when the
     * lookup was skipped.
     */
    public static class SyncFolderResult extends SyncResult {
        public String cloudId = null;
        public boolean created = false;

        public boolean isCreated() {
            return created;
        }
    }

    public static class SyncResetResult extends SyncResult {

    }

    public static class SyncServiceResult extends SyncResult {
        public boolean fullsync;
        public String msg;
        public boolean syncing;
    }

    // a cloud id is a string starting with "DriveId:"
    public static final int SYNC_ACCOUNT_REQ = 981; // account picker
    /**
     * Both request codes go to startActivityForResult or to the resolution call, so an
     * onActivityResult handler can tell the account picker's reply (981) from the connection
     * resolution's reply (999).
     */
    public static final int SYNC_CONNECT_REQ = 999; // connection picker

    /**
     * volatile so that the unsynchronized first null check in getInstance sees a fully built
     * instance published by another thread.
     */
    private static volatile SyncHelper mHelper = null;

    /**
     * Always the application context, taken from whatever Context the first getInstance call
     * received.
     */
    private Context ctxt = null;
    /**
     * Built lazily by getClient(String), shared by every SyncClient that getClient returns, and
     * set back to null only by unlink().
     */
    private GoogleApiClient mGoogleApiClient = null;

    private SyncHelper(Context ctxt) {
        this.ctxt = ctxt;
    }

    /**
     * Writes into the caller's result instead of returning a new one. An already connected client
     * leaves the result untouched, so isOk() stays true.
     */
    private void checkClient(SyncResult result, SyncClient client) {

        if (!client.isValid()) {
            result.setHasErr(true);
            result.setErrMsg("api client is invalid");
        } else if (!client.isConnected()) {
            // A connection attempt is made only for a client that exists but is not connected; a
            // failure copies needAuth, the connection result and the message so the caller can
            // decide whether to start a resolution.
            SyncConnectResult res = connect(client);
            if (!res.isOk()) {
                result.setNeedAuth(res.needAuth());
                result.setConnectionResult(res.getConnectionResult());
                result.setHasErr(true);
                result.setErrMsg(res.getErrMsg());
            }
        }
    }

    /**
     * Searches topFolder with getFileQuery(name) and keeps the first match when there are several.
     * With no match, file stays null and hasErr stays false, which tells the writer to create a
     * new file.
     */
    private CheckFileResult checkFile(SyncClient client, String name, DriveFolder topFolder) {
        CheckFileResult checkRes = new CheckFileResult();
        Query qry = getFileQuery(name);
        DriveApi.MetadataBufferResult res = topFolder.a(client.getClient(), qry).a();
        checkRes.status = res.b();
        // The status is kept so that the writers can copy its message into their own result when
        // hasErr is set; in that case the buffer is not read.
        checkRes.hasErr = !checkRes.status.d();
        if (!checkRes.hasErr) {
            MetadataBuffer buf = res.c();
            if (buf.b() > 0) {
                checkRes.file = buf.b(0).b().a();
            }
            // buf.a() is called before returning, the same step queryRelease takes for caller-held
            // buffers, so only the DriveFile handle leaves this method.
            buf.a();
        }
        return checkRes;
    }

    /**
     * Builds a SyncConnectResult from the ConnectionResult the client call returns; nothing in
     * this method changes mGoogleApiClient itself.
     */
    private SyncConnectResult connect(SyncClient client) {
        SyncConnectResult res = new SyncConnectResult();

        ConnectionResult connectionResult = client.getClient().a(5, TimeUnit.SECONDS);
        if (!connectionResult.b()) {
            res.setNeedAuth(connectionResult.a());
            res.setConnectionResult(connectionResult);
            res.setHasErr(true);
            res.setErrMsg(connectionResult.e());
            // When e() gives no message, the int from c() is named by getStatusString instead; for
            // example, a c() of 7 with no message yields "NETWORK_ERROR".
            if (connectionResult.e() == null) {
                res.setErrMsg(getStatusString(connectionResult.c()));
            }
        }

        return res;
    }

    /**
     * Creates a file in topFolder whose builder gets the key name through c(title), "text/plain"
     * through b(), and the URL-encoded JSON through a(). On failure it copies the status message
     * into fileRes and returns null, and the callers then set created from whether a file came
     * back.
     */
    private DriveFile createFile(SyncClient client, String title, String content,
                                 long timestamp,
                                 DriveFolder topFolder, DriveContents driveContentsParam,
                                 SyncFileResult fileRes) {

        CustomPropertyKey customPropertyKey = getCustomKey("custom_timestamp");
        MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder();
        builder.c(title);
        builder.b("text/plain");
        // The content is URL-encoded here and decoded in the *Get methods; for example, {"a":1} is
        // stored as %7B%22a%22%3A1%7D.
        builder.a(encode(content));

        MetadataChangeSet changeSet = builder.a();

        DriveFolder.DriveFileResult fileResult = topFolder.a(client.getClient(), changeSet, driveContentsParam).a();

        DriveFile file = null;

        if (fileResult.b().d()) {
            file = fileResult.a();
        } else {
            fileRes.setHasErr(true);
            fileRes.setErrMsg(fileResult.b().c());
        }

        return file;
    }

    /**
     * Passes a timestamp of 0; siteFile uses this overload because NovelSite writes pass no
     * timestamp.
     */
    private DriveFile createFile(SyncClient client, String title, String content,
                                 DriveFolder topFolder, DriveContents driveContentsParam, SyncFileResult fileRes) {
        return createFile(client, title, content, 0, topFolder, driveContentsParam, fileRes);
    }

    /**
     * Passes a null topFolder, so the lookup and any creation happen in the folder getTopFolder
     * returns.
     */
    private CheckFolderResult createFolderIfNeeded(SyncClient client, String name) {
        return createFolderIfNeeded(client, name, null);
    }

    // finds the folder, or creates it when missing
    private CheckFolderResult createFolderIfNeeded(SyncClient client, String name, DriveFolder topFolder) {
        // Finds name in topFolder or makes it there. The first match is used when several exist,
        // and created is true only when a new folder was made here.
        CheckFolderResult folderRes = new CheckFolderResult();
        Query qry = getFolderQuery(name);
        if (topFolder == null) {
            topFolder = getTopFolder(client.getClient());
        }
        DriveApi.MetadataBufferResult res = topFolder.a(client.getClient(), qry).a();
        if (res.b().d()) {
            MetadataBuffer buf = res.c();
            // With zero matches a folder is created in the same topFolder; builder.c gets the
            // folder name just as it gets the file name in createFile.
            if (buf.b() == 0) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().c(name).a();
                DriveFolder.DriveFolderResult res2 = topFolder.a(client.getClient(), changeSet).a();
                if (res2.b().d()) {
                    folderRes.folder = res2.a();
                    folderRes.created = true;
                } else {
                    // A failed creation keeps its own status, so the caller's message describes
                    // the create step rather than the search.
                    folderRes.hasErr = true;
                    folderRes.status = res2.b();
                }
            } else {
                Metadata metadata = buf.b(0).b();
                folderRes.folder = metadata.b();
            }
            buf.a();
        } else {
            folderRes.hasErr = true;
            folderRes.status = res.b();
        }

        return folderRes;
    }

    /**
     * Returns null only if the "UTF8" charset is rejected; for example, "a+b%2Fc" decodes to "a
     * b/c".
     */
    public static String decode(String encoded) {
        String s = null;
        try {
            s = URLDecoder.decode(encoded, "UTF8");
        } catch (UnsupportedEncodingException e) {
        }

        return s;
    }

    /**
     * Returns null only if the "UTF8" charset is rejected; for example, "a b/c" becomes "a+b%2Fc".
     * It is used both for stored content and for the file names of favorites and reading logs.
     */
    public static String encode(String url) {
        String s = null;
        try {
            s = URLEncoder.encode(url, "UTF8");
        } catch (UnsupportedEncodingException e) {
        }

        return s;
    }

    /**
     * Deletes only the first folder named name in getTopFolder's folder. When no such folder
     * exists, the result carries no error, so reset() moves on to the next name.
     */
    private SyncFolderResult folderDel(SyncClient client, String name) {
        SyncFolderResult fileRes = new SyncFolderResult();

        Query qry = getFolderQuery(name);

        DriveApi.MetadataBufferResult res = getTopFolder(client.getClient())
                .a(client.getClient(), qry).a();
        if (res.b().d()) {
            MetadataBuffer buf = res.c();
            if (buf.b() > 0) {
                Metadata metadata = buf.b(0).b();
                Status status = (Status) metadata.b().c(client.getClient()).a();
                fileRes.setHasErr(!status.d());
                fileRes.setErrMsg(status.c());
            }
            buf.a();
        } else {
            fileRes.setHasErr(true);
            fileRes.setErrMsg(res.b().c());
        }

        return fileRes;
    }

    private CustomPropertyKey getCustomKey(String name) {
        return new CustomPropertyKey(name, 1); // 1 for public
    }

    // returns null for an invalid cloud id
    private DriveFile getDriveFile(String cloudId) {
        DriveFile file = null;
        // The prefix is checked before parsing, so null, "" or "abc" return null without reaching
        // DriveId.a.
        if (TextUtils.isEmpty(cloudId) || !cloudId.startsWith("DriveId:")) {
            return file;
        }

        // A string that has the prefix but is otherwise malformed also yields null, because the
        // exception is caught and file is left unset.
        try { // DriveId.a throws for a malformed cloud id
            file = DriveId.a(cloudId).a();
        } catch (IllegalArgumentException e) {
        }

        return file;
    }

    /**
     * Same checks as getDriveFile but yields a DriveFolder. Callers such as bookmarkFolder pass
     * the null on, and createFolderIfNeeded and queryFolder then fall back to getTopFolder.
     */
    private DriveFolder getDriveFolder(String cloudId) {
        DriveFolder folder = null;
        if (TextUtils.isEmpty(cloudId) || !cloudId.startsWith("DriveId:")) {
            return folder;
        }

        try { // DriveId.a throws for a malformed cloud id
            folder = DriveId.a(cloudId).b();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * Built anew for each lookup. It combines a filter on "text/plain", one on the given name and
     * one on false, and checkFile runs it inside a single folder.
     */
    private Query getFileQuery(String name) {
        return new Query.Builder()
                .a(Filters.a(
                        Filters.a(SearchableField.b, "text/plain"),
                        Filters.a(SearchableField.a, name),
                        Filters.a(SearchableField.c, false)))
                .a();
    }

    /**
     * Has two filters where getFileQuery has three: the folder MIME type and the name, with no
     * false-valued filter.
     */
    private Query getFolderQuery(String name) {
        return new Query.Builder()
                .a(Filters.a(
                        Filters.a(SearchableField.b, "application/vnd.google-apps.folder"),
                        Filters.a(SearchableField.a, name)))
                .a();
    }

    /**
     * Double-checked locking: the unlocked check keeps later calls cheap, and the locked re-check
     * stops two first callers from each building an instance. Context arguments after the first
     * call are ignored.
     */
    public static SyncHelper getInstance(Context ctxt) {

        if (mHelper == null) {
            synchronized (lockObj) {
                if (mHelper == null) {
                    // getApplicationContext() keeps the singleton from holding on to an Activity
                    // passed as ctxt.
                    mHelper = new SyncHelper(ctxt.getApplicationContext());
                }
            }
        }
        return mHelper;
    }

    /**
     * Turns the int from a ConnectionResult into a readable name for error messages; for example,
     * 0 gives "SUCCESS", and 12, which has no case, gives "UNKNOWN_ERROR_CODE(12)".
     */
    private static String getStatusString(int code) {
        String status;

        switch (code) {
            case 0:
                status = "SUCCESS";
                break;
            case 1:
                status = "SERVICE_MISSING";
                break;
            case 2:
                status = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            case 3:
                status = "SERVICE_DISABLED";
                break;
            case 4:
                status = "SIGN_IN_REQUIRED";
                break;
            case 5:
                status = "INVALID_ACCOUNT";
                break;
            case 6:
                status = "RESOLUTION_REQUIRED";
                break;
            case 7:
                status = "NETWORK_ERROR";
                break;
            case 8:
                status = "INTERNAL_ERROR";
                break;
            case 9:
                status = "SERVICE_INVALID";
                break;
            case 10:
                status = "DEVELOPER_ERROR";
                break;
            case 11:
                status = "LICENSE_CHECK_FAILED";
                break;
            case 13:
                status = "CANCELED";
                break;
            case 14:
                status = "TIMEOUT";
                break;
            case 15:
                status = "INTERRUPTED";
                break;
            case 16:
                status = "API_UNAVAILABLE";
                break;
            case 17:
                status = "SIGN_IN_FAILED";
                break;
            case 18:
                status = "SERVICE_UPDATING";
                break;
            case 19:
                status = "SERVICE_MISSING_PERMISSION";
                break;
            case 20:
                status = "RESTRICTED_PROFILE";
                break;
            default:
                status = "UNKNOWN_ERROR_CODE(" + code + ")";
                break;
        }

        return status;
    }

    private DriveFolder getTopFolder(GoogleApiClient client) {
        return Drive.h.a(client);
    }

    /**
     * Parses folderCloudId with DriveId.a directly, without getDriveFolder's prefix check. A
     * malformed id is reported through the exception message, and on success the buffer is left
     * for the caller to release.
     */
    private SyncQueryResult listAllChildren(SyncClient client, String folderCloudId) {
        SyncQueryResult queryResult = new SyncQueryResult();
        DriveFolder folder;
        try {
            folder = DriveId.a(folderCloudId).b();
            DriveApi.MetadataBufferResult res = folder.a(client.getClient()).a();

            Status status = res.b();
            queryResult.setHasErr(!status.d());
            queryResult.setErrMsg(status.c());
            if (!queryResult.hasErr()) {
                queryResult.metadataBuffer = res.c();
            }
        } catch (IllegalArgumentException e) {
            queryResult.setHasErr(true);
            queryResult.setErrMsg(e.getMessage());
        }

        return queryResult;
    }

    /**
     * Starts the picker for "com.google" accounts from the fragment. The chosen account comes back
     * in that fragment's onActivityResult under SYNC_ACCOUNT_REQ.
     */
    public static void pickAccount(Fragment fragment) {
        Intent intent = AccountPicker.a(null, null, new String[]{"com.google"},
                false, null, null, null, null);

        fragment.startActivityForResult(intent, SYNC_ACCOUNT_REQ);

    }

    /**
     * Lists the entries matching "text/plain" and parentFolder.a() in the parent folder, sorted by
     * SortableField.a. An invalid parent id gives hasErr with a null message, and a successful
     * query leaves the buffer for queryRelease.
     */
    private SyncQueryResult queryAllChildren(SyncClient client, String parentCloudId) {
        SyncQueryResult queryResult = new SyncQueryResult();

        SortOrder sortOrder = new SortOrder.Builder().a(SortableField.a).a();
        DriveFolder parentFolder = getDriveFolder(parentCloudId);

        if (parentFolder == null) {
            queryResult.setHasErr(true);
            return queryResult;
        }

        Query qry2 = new Query.Builder()
                .a(Filters.a(
                        Filters.a(SearchableField.b, "text/plain"),
                        Filters.a(SearchableField.d, parentFolder.a()),
                        Filters.a(SearchableField.c, false)))
                .a(sortOrder)
                .a();

        DriveApi.MetadataBufferResult res = parentFolder.a(client.getClient(), qry2).a();
        Status status = res.b();
        queryResult.setHasErr(!status.d());
        queryResult.setErrMsg(status.c());
        if (!queryResult.hasErr()) {
            queryResult.metadataBuffer = res.c();
        }

        return queryResult;
    }

    /**
     * Same steps as queryAllChildren with the folder MIME type in place of "text/plain"; used for
     * the subfolders of bookmarks and reading logs.
     */
    private SyncQueryResult queryDirs(SyncClient client, String parentCloudId) {
        SyncQueryResult queryResult = new SyncQueryResult();

        SortOrder sortOrder = new SortOrder.Builder().a(SortableField.a).a();
        DriveFolder parentFolder = getDriveFolder(parentCloudId);

        if (parentFolder == null) {
            queryResult.setHasErr(true);
            return queryResult;
        }

        Query qry2 = new Query.Builder()
                .a(Filters.a(
                        Filters.a(SearchableField.b, "application/vnd.google-apps.folder"),
                        Filters.a(SearchableField.d, parentFolder.a()),
                        Filters.a(SearchableField.c, false)))
                .a(sortOrder)
                .a();

        DriveApi.MetadataBufferResult res = parentFolder.a(client.getClient(), qry2).a();
        Status status = res.b();
        queryResult.setHasErr(!status.d());
        queryResult.setErrMsg(status.c());
        if (!queryResult.hasErr()) {
            queryResult.metadataBuffer = res.c();
        }

        return queryResult;
    }

    private CheckFolderResult queryFolder(SyncClient client, String name) {
        return queryFolder(client, name, null);
    }

    /**
     * Finds name in topFolder, or in getTopFolder's folder when topFolder is null, without ever
     * creating anything; the first match wins.
     */
    private CheckFolderResult queryFolder(SyncClient client, String name, DriveFolder topFolder) {
        CheckFolderResult folderRes = new CheckFolderResult();
        Query qry = getFolderQuery(name);
        if (topFolder == null) {
            topFolder = getTopFolder(client.getClient());
        }
        DriveApi.MetadataBufferResult res = topFolder.a(client.getClient(), qry).a();
        if (res.b().d()) {
            MetadataBuffer buf = res.c();
            if (buf.b() > 0) {
                Metadata metadata = buf.b(0).b();
                folderRes.folder = metadata.b();
            } else {
                // A missing folder sets hasErr but leaves status null, so the public callers check
                // status before reading a message and their errMsg stays null.
                folderRes.hasErr = true;
            }
            buf.a();
        } else {
            folderRes.hasErr = true;
            folderRes.status = res.b();
        }

        return folderRes;
    }

    // cloudId_1 & cloudId_2 are made of from getDriveFile.a().c()
    public static boolean sameCloudId(String cloudId_1, String cloudId_2) {
        // Gives false when either id is null or empty, or when the first lacks the "DriveId:"
        // prefix; otherwise both strings are parsed and the DriveId objects are compared with
        // equals.
        boolean result = !TextUtils.isEmpty(cloudId_1) && !TextUtils.isEmpty(cloudId_2) && cloudId_1.startsWith("DriveId:");
        if (!result) {
            return false;
        }

        DriveId id1 = DriveId.a(cloudId_1);
        DriveId id2 = DriveId.a(cloudId_2);

        return id1.equals(id2);
    }

    /**
     * Builds the error dialog from connectionResult.c() with request code 0 and shows it at once,
     * so it must run on the Activity's UI thread.
     */
    public static void showErrMsg(Activity activity, ConnectionResult connectionResult) {
        Dialog dialog = GoogleApiAvailability.a().a(activity,
                connectionResult.c(), 0);
        dialog.show();
    }

    /**
     * Returns null when the resolution call goes through and the exception's message when it
     * throws; SYNC_CONNECT_REQ marks the reply in the Activity's onActivityResult.
     */
    public static String startResolution(Activity activity, ConnectionResult connectionResult) {
        try {
            connectionResult.a(activity, SYNC_CONNECT_REQ);
        } catch (IntentSender.SendIntentException e) {
            // Unable to resolve, message user appropriately
            return e.getMessage();
        }

        return null;
    }

    /**
     * Builds the same change set as createFile and applies it to an existing file. hasErr is set
     * from this call's outcome in either direction, so fileRes reflects only this update.
     */
    private void updateFile(SyncClient client, String title, String content,
                            long timestamp,
                            DriveFile file, SyncFileResult fileRes) {
        MetadataChangeSet metadataChangeSet = null;

        CustomPropertyKey customPropertyKey = getCustomKey("custom_timestamp");
        MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder();
        builder.c(title);
        builder.b("text/plain");
        builder.a(encode(content));
        metadataChangeSet = builder.a();

        DriveResource.MetadataResult res = file.b(client.getClient(), metadataChangeSet).a();

        fileRes.setHasErr(!res.b().d());
        fileRes.setErrMsg(res.b().c());

    }

    /**
     * Passes a timestamp of 0; siteFile is its caller.
     */
    private void updateFile(SyncClient client, String title, String content,
                            DriveFile file, SyncFileResult fileRes) {

        updateFile(client, title, content, 0, file, fileRes);
    }

    ////////////////////////  public  ///////////////////////////////

    public SyncFileResult bookmarkFile(SyncClient client, String cloudId, Bookmark bm,
                                       String parentId) {

        // Writes one bookmark. The cloud id is tried first; without a usable handle, the file
        // named by the markId is looked up in parentId's folder and is then updated, or created
        // when missing.
        SyncFileResult fileRes = new SyncFileResult();

        // A markId of 0 or a missing url or chapterurl writes nothing and returns a result that
        // isOk() reports as success, with a null cloudId.
        if (bm.markId == 0 || bm.url == null || bm.chapterurl == null) {
            return fileRes;
        }

        DriveFile file = getDriveFile(cloudId);
        // The markId in decimal is the file name, so markId 42 is stored as "42" and a second
        // write of the same bookmark finds and updates that file.
        String fileName = Long.toString(bm.markId);
        String json = JsonUtils.toJson(bm);

        DriveFolder topFolder = null;

        if (file == null) {
            try {
                // parentId goes to DriveId.a without getDriveFolder's prefix check; a malformed id
                // lands in the catch below and becomes the error message.
                DriveFolder folder = DriveId.a(parentId).b();
                if (folder == null) {
                    fileRes.setHasErr(true);
                    return fileRes;
                }

                CheckFileResult checkRes = checkFile(client, fileName, folder);
                if (checkRes.hasErr) {
                    fileRes.setHasErr(true);
                    fileRes.setErrMsg(checkRes.status.c());
                    return fileRes;
                } else {
                    file = checkRes.file;
                }

                // topFolder is set only on this lookup path, which is the only way the create
                // branch below can be reached.
                topFolder = folder;

            } catch (IllegalArgumentException e) {
                fileRes.setHasErr(true);
                fileRes.setErrMsg(e.getMessage());
                return fileRes;
            }
        }

        if (file == null) { // create
            file = createFile(client, fileName, json, bm.timestamp, topFolder, null,  fileRes);
            fileRes.created = file != null;
        } else { // update
            updateFile(client, fileName, json, bm.timestamp, file, fileRes);
        }

        if (file != null) {
            // Filled after both branches whenever a handle exists, so after a failed update
            // cloudId is set while hasErr is also true.
            fileRes.cloudId = file.a().c();
        }

        return fileRes;
    }

    public SyncFileResult bookmarkFileDel(SyncClient client, String cloudId) {
        // Each *FileDel wrapper delegates to fileDel, so a missing file gives notFound rather than
        // an error.
        return fileDel(client, cloudId);
    }

    /**
     * Looks only in getTopFolder's folder and never creates one. created stays false here because
     * queryFolder never sets it.
     */
    public SyncFolderResult bookmarkFolder(SyncClient client) {
        SyncFolderResult folderRes = new SyncFolderResult();

        CheckFolderResult res = queryFolder(client, "bookmarks");
        if (res.hasErr) {
            folderRes.setHasErr(true);
            if (res.status != null) {
                folderRes.setErrMsg(res.status.c());
            }
        } else {
            folderRes.cloudId = res.folder.a().c();
            folderRes.created = res.created;
        }

        return folderRes;
    }

    public SyncFolderResult bookmarkFolder(SyncClient client, String parentId, String name, boolean create) {
        SyncFolderResult folderRes = new SyncFolderResult();

        // A null name returns an empty success with a null cloudId. An invalid parentId turns into
        // a null topFolder, which makes the lookup fall back to getTopFolder's folder.
        if (name == null) {
            return folderRes;
        }

        DriveFolder topFolder = getDriveFolder(parentId);

        CheckFolderResult res;
        if (create) {
            res = createFolderIfNeeded(client, name, topFolder);
        } else {
            res = queryFolder(client, name, topFolder);
        }

        if (res.hasErr) {
            folderRes.setHasErr(true);
            if (res.status != null) {
                folderRes.setErrMsg(res.status.c());
            }
        } else {
            folderRes.cloudId = res.folder.a().c();
            folderRes.created = res.created;
        }

        return folderRes;
    }


    public SyncFolderResult bookmarkFolderDel(SyncClient client, String cloudId) {
        SyncFolderResult folderRes = new SyncFolderResult();

        // An invalid cloudId deletes nothing and returns a success result.
        DriveFolder topFolder = getDriveFolder(cloudId);
        if (topFolder != null) {
            Status status = (Status) topFolder.c(client.getClient()).a();
            folderRes.setHasErr(!status.d());
            folderRes.setErrMsg(status.c());
        }

        return folderRes;
    }

    public Bookmark bookmarkGet(SyncQueryResult queryRes, int position) {
        Bookmark bm = null;
        // Gives null when the position has no entry or when the decoded JSON does not parse.
        // Otherwise the bookmark gets the entry's id as its cloudId, so a later bookmarkFile call
        // can update that file directly.
        String json = queryRes.getJsonData(position);
        if (json == null) {
            return bm;
        }
        bm = JsonUtils.getBookmark(decode(json));
        if (bm == null) {
            return bm;
        }
        bm.cloudId = queryRes.getId(position);

        return bm;
    }

    /**
     * Lists through listAllChildren, which parses the id without a prefix check, unlike
     * bookmarkQueryAll and bookmarkQueryDirs.
     */
    public SyncQueryResult bookmarkListAll(SyncClient client, String folderCloudId) {
        return listAllChildren(client, folderCloudId);
    }

    public SyncQueryResult bookmarkQueryAll(SyncClient client, String parentCloudId) {
        return queryAllChildren(client, parentCloudId);
    }

    public SyncQueryResult bookmarkQueryDirs(SyncClient client, String parentCloudId) {
        return queryDirs(client, parentCloudId);
    }

    /**
     * Entry check before the Drive operations: a missing client gives "api client is invalid", an
     * unconnected client triggers connect(), and needAuth() tells the caller to start a
     * resolution.
     */
    public SyncResult checkClient(SyncClient client) {
        SyncResult result = new SyncResult();
        checkClient(result, client);
        return result;
    }

    /**
     * Makes sure the five top-level folders exist, in the order categories, favorites, bookmarks,
     * readlogs, sites, and stops at the first failure. The created flags are not carried into the
     * result.
     */
    public SyncFolderResult createBasicFolders(SyncClient client, boolean checkTarget) {
        SyncFolderResult result = new SyncFolderResult();
        if (checkTarget) {
            // With checkTarget the sync() call runs first, and its failure stops the method before
            // any folder is looked up.
            SyncResult sync = sync(client);
            if (!sync.isOk()) {
                result.setHasErr(true);
                result.setErrMsg(sync.getErrMsg());
                return result;
            }
        }
        CheckFolderResult check = createFolderIfNeeded(client, "categories");
        if (check.hasErr) {
            result.setHasErr(true);
            if (check.status != null) {
                result.setErrMsg(check.status.c());
            }
        } else {
            check = createFolderIfNeeded(client, "favorites");
            if (check.hasErr) {
                result.setHasErr(true);
                if (check.status != null) {
                    result.setErrMsg(check.status.c());
                }
            } else {
                check = createFolderIfNeeded(client, "bookmarks");
                if (check.hasErr) {
                    result.setHasErr(true);
                    if (check.status != null) {
                        result.setErrMsg(check.status.c());
                    }
                } else {
                    check = createFolderIfNeeded(client, "readlogs");
                    if (check.hasErr) {
                        result.setHasErr(true);
                        if (check.status != null) {
                            result.setErrMsg(check.status.c());
                        }
                    } else {
                        check = createFolderIfNeeded(client, "sites");
                        if (check.hasErr) {
                            result.setHasErr(true);
                            if (check.status != null) {
                                result.setErrMsg(check.status.c());
                            }
                        }
                    }
                }
            }
        }

        return result;
    }


    public void disconnect() {

        // Goes through getClient(), which reads the stored account name; with a stored name and no
        // client yet, the shared client is built just to be checked here.
        SyncClient client = getClient();

        if (client.isValid() && client.isConnected()) {
            client.getClient().c();
        }
    }


    // cloudId can be NULL
    public SyncFileResult favCatFile(SyncClient client, String cloudId, FavCat cat) {

        // Writes one category under the file name cat_id in the top-level "categories" folder,
        // first through the cloud id and otherwise by name lookup, then creates or updates it.
        SyncFileResult fileRes = new SyncFileResult();

        // A null cat_id writes nothing and returns a success result with no cloudId.
        if (cat.cat_id == null) {
            return fileRes;
        }

        DriveFile file = getDriveFile(cloudId);
        String fileName = cat.cat_id;
        String json = JsonUtils.toJson(cat);
        DriveFolder topFolder = null;

        if (file == null) {
            // The categories folder is looked up anew on every write that lacks a usable cloud id.
            // When it is missing, the write fails with a null message, because queryFolder leaves
            // status null.
            CheckFolderResult folderRes = queryFolder(client, "categories");
            if (folderRes.hasErr) {
                fileRes.setHasErr(true);
                if (folderRes.status != null) {
                    fileRes.setErrMsg(folderRes.status.c());
                }
                return fileRes;
            }

            topFolder = folderRes.folder;

            CheckFileResult checkRes = checkFile(client, fileName, topFolder);
            if (checkRes.hasErr) {
                fileRes.setHasErr(true);
                fileRes.setErrMsg(checkRes.status.c());
                return fileRes;
            } else {
                file = checkRes.file;
            }
        }

        if (file == null) { // create
            file = createFile(client, fileName, json, cat.timestamp, topFolder, null, fileRes);
            fileRes.created = file != null;
        } else { // update
            updateFile(client, fileName, json, cat.timestamp, file, fileRes);
        }

        if (file != null) {
            fileRes.cloudId = file.a().c();
        }

        return fileRes;
    }

    public SyncFileResult favCatFile(SyncClient client, FavCat cat) {
        // With a null cloudId, getDriveFile gives null, so this overload always goes through the
        // folder and name lookup.
        return favCatFile(client, null, cat);
    }

    public SyncFileResult favCatFileDel(SyncClient client, String cloudId) {
        return fileDel(client, cloudId);
    }

    /**
     * Plain lookup of the top-level "categories" folder; it never creates the folder, so created
     * stays false.
     */
    public SyncFolderResult favCatFolder(SyncClient client) {
        SyncFolderResult result = new SyncFolderResult();
        CheckFolderResult res = queryFolder(client, "categories");
        if (res.hasErr) {
            result.setHasErr(true);
            if (res.status != null) {
                result.setErrMsg(res.status.c());
            }
        } else {
            result.cloudId = res.folder.a().c();
            result.created = res.created;
        }
        return result;
    }

    public FavCat favCatGet(SyncQueryResult queryRes, int position) {
        FavCat fav = null;
        // Gives null for an empty position or unparsable JSON; otherwise the category gets the
        // entry's id as its cloudId.
        String json = queryRes.getJsonData(position);
        if (json == null) {
            return fav;
        }
        fav = JsonUtils.getFavCat(decode(json));
        if (fav == null) {
            return fav;
        }
        fav.cloudId = queryRes.getId(position);

        return fav;
    }

    public SyncQueryResult favCatQueryAll(SyncClient client, String topcloudId) {
        return queryAllChildren(client, topcloudId);
    }

    // cloudId can be NULL
    public SyncFileResult favFile(SyncClient client, String cloudId, Favorite fav) {

        // Writes one favorite under its encoded url in the top-level "favorites" folder, with the
        // same cloud-id, lookup and create-or-update order as favCatFile.
        SyncFileResult fileRes = new SyncFileResult();

        // A missing host or url writes nothing and returns a success result.
        if (fav.host == null || fav.url == null) {
            return fileRes;
        }

        DriveFile file = getDriveFile(cloudId);
        String fileName = encode(fav.url);

        if (fileName == null) {
            fileRes.setHasErr(true);
            return fileRes;
        }

        String json = JsonUtils.toJson(fav);
        DriveFolder topFolder = null;

        if (file == null) {
            CheckFolderResult folderRes = queryFolder(client, "favorites");
            if (folderRes.hasErr) {
                fileRes.setHasErr(true);
                if (folderRes.status != null) {
                    fileRes.setErrMsg(folderRes.status.c());
                }
                return fileRes;
            }

            topFolder = folderRes.folder;

            CheckFileResult checkRes = checkFile(client, fileName, topFolder);
            if (checkRes.hasErr) {
                fileRes.setHasErr(true);
                fileRes.setErrMsg(checkRes.status.c());
                return fileRes;
            } else {
                file = checkRes.file;
            }
        }

        if (file == null) { // create
            file = createFile(client, fileName, json, fav.timestamp, topFolder, null, fileRes);
            fileRes.created = file != null;
        } else { // update
            updateFile(client, fileName, json, fav.timestamp, file, fileRes);
        }

        if (file != null) {
            fileRes.cloudId = file.a().c();
        }

        return fileRes;
    }

    public SyncFileResult favFile(SyncClient client, Favorite fav) {
        return favFile(client, null, fav);
    }

    public SyncFileResult favFileDel(SyncClient client, String cloudId) {
        return fileDel(client, cloudId);
    }

    public SyncFolderResult favFolder(SyncClient client) {
        SyncFolderResult result = new SyncFolderResult();
        CheckFolderResult res = queryFolder(client, "favorites");
        if (res.hasErr) {
            result.setHasErr(true);
            if (res.status != null) {
                result.setErrMsg(res.status.c());
            }
        } else {
            result.cloudId = res.folder.a().c();
            result.created = res.created;
        }
        return result;
    }

    public Favorite favGet(SyncQueryResult result, int position) {
        Favorite fav = null;
        // Gives null for an empty position or unparsable JSON; otherwise the favorite gets the
        // entry's id as its cloudId.
        String json = result.getJsonData(position);
        if (json == null) {
            return fav;
        }
        fav = JsonUtils.getFav(decode(json));
        if (fav == null) {
            return fav;
        }
        fav.cloudId = result.getId(position);

        return fav;
    }

    public SyncQueryResult favQueryAll(SyncClient client, String topcloudId) {
        return queryAllChildren(client, topcloudId);
    }

    public SyncFileResult fileDel(SyncClient client, String cloudId) {
        SyncFileResult fileRes = new SyncFileResult();
        // A null or invalid cloudId deletes nothing and returns a success result with notFound
        // false.
        DriveFile file = getDriveFile(cloudId);
        if (file != null) {
            Status status = (Status) file.c(client.getClient()).a();
            if (!status.d()) {
                String str = status.c();
                // Status code 1502, or a message containing "not found", counts as notFound
                // instead of an error, so deleting a file that is already gone does not fail the
                // caller.
                if (status.e() == 1502 || (str != null && str.contains("not found"))) { // drive api
                    fileRes.notFound = true;
                } else {
                    fileRes.setHasErr(true);
                    fileRes.setErrMsg(status.c());
                }
            }
        }

        return fileRes;
    }

    // reads the timestamp stored in the folder's description; 0 when unavailable
    public long folderTimestamp(SyncClient client, String cloudId) {

        // Gives 0 for an invalid cloudId, a failed metadata call, an empty value or text that is
        // not a number.
        DriveFolder folder = getDriveFolder(cloudId);
        long timestamp = 0;
        if (folder == null) {
            return timestamp;
        }

        DriveResource.MetadataResult res = folder.b(client.getClient()).a();
        if (!res.b().d()) {
            return timestamp;
        }

        Metadata md = res.a();
        String str = md.a();
        if (TextUtils.isEmpty(str)) {
            return timestamp;
        }


        try {
            // For example, "12345" parses to 12345, while "12a" makes parseLong throw and leaves
            // the 0.
            timestamp = Long.parseLong(str);
        } catch (NumberFormatException e) {
        }

        return timestamp;
    }

    public SyncClient getClient() {
        // Uses the account name that PrefsUtils.C returns for ctxt. When it is null, the returned
        // SyncClient holds no GoogleApiClient.
        return getClient(PrefsUtils.C(ctxt));
    }

    public SyncClient getClient(String accountName) {
        SyncClient client = new SyncClient();

        // With no account name, the returned wrapper is empty and isValid() is false, so
        // checkClient reports "api client is invalid". The shared client is kept, not set to null.
        if (accountName == null) {
            if (mGoogleApiClient != null && mGoogleApiClient.d()) {
                mGoogleApiClient.c();
            }
            return client;
        }

        // Built only once per link; unlink() drops it. Until then, a later call with a different
        // accountName reuses the client made for the first name; it is not rebuilt.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(ctxt)
                    .a(accountName)
                    .a(Drive.f)
                    .a(Drive.b)
                    .a(Drive.c)
                    .b();
        }
        // Every call returns a new SyncClient that wraps the same shared GoogleApiClient.
        client.setClient(mGoogleApiClient);

        return client;
    }

    /**
     * Linear search for cloudId from startPos onward, giving the first matching position or -1.
     * For example, with 3 entries, startPos 1 and a match at 2, it returns 2. Each id is read with
     * metadataBuffer.b(i).c().
     */
    public int hasResult(SyncQueryResult qresult, String cloudId, int startPos) {
        int pos = -1;

        int count = qresult.getCount();
        // Returns -1 at once for a failed query, for an empty one, or when startPos equals the
        // count, so a caller that advances startPos past each match stops cleanly.
        if (qresult.hasErr() || count == 0 || startPos == count) {
            return pos;
        }

        for (int i = startPos; i < count; i++) {
            String id = qresult.metadataBuffer.b(i).c();
            if (id.equals(cloudId)) {
                return i;
            }
        }

        return pos;
    }


    public boolean isLinked() {
        // Linked means only that PrefsUtils.C gives a non-null account name; the client may still
        // be unbuilt or disconnected.
        return PrefsUtils.C(ctxt) != null;
    }

    public void queryRelease(SyncQueryResult qresult) {
        // Does nothing for a null result or for one whose query failed, so it can be called on
        // every path after a query.
        if (qresult != null && qresult.metadataBuffer != null) {
            qresult.metadataBuffer.a();
        }
    }

    public SyncFileResult readlogFile(SyncClient client, String cloudId, ReadLog readlog,
                                      String parentCloudId) {

        // Writes one reading log under its encoded chapterurl in parentCloudId's folder. Unlike
        // the other writers, it fails at once on an unconnected client instead of attempting the
        // Drive calls.
        SyncFileResult fileRes = new SyncFileResult();

        // A missing url or chapterurl writes nothing and returns a success result.
        if (readlog.url == null || readlog.chapterurl == null) {
            return fileRes;
        }

        if (!client.isConnected()) {
            fileRes.setHasErr(true);
            return fileRes;
        }

        DriveFile file = getDriveFile(cloudId);
        String fileName = encode(readlog.chapterurl);

        if (fileName == null) {
            fileRes.setHasErr(true);
            return fileRes;
        }

        String json = JsonUtils.toJson(readlog);
        DriveFolder topFolder = null;


        if (file == null) {

            // The parent must be a valid folder id here; an invalid one fails with no message,
            // instead of falling back to the top folder the way readlogFolder does.
            topFolder = getDriveFolder(parentCloudId);
            if (topFolder == null) {
                fileRes.setHasErr(true);
                return fileRes;
            }

            CheckFileResult checkRes = checkFile(client, fileName, topFolder);
            if (checkRes.hasErr) {
                fileRes.setHasErr(true);
                fileRes.setErrMsg(checkRes.status.c());
                return fileRes;
            } else {
                file = checkRes.file;
            }
        }

        if (file == null) { // create
            file = createFile(client, fileName, json, readlog.timestamp, topFolder, null, fileRes);
            fileRes.created = file != null;
        } else { // update
            updateFile(client, fileName, json, readlog.timestamp, file, fileRes);
        }

        if (file != null) {
            fileRes.cloudId = file.a().c();
        }

        return fileRes;
    }

    public SyncFileResult readlogFileDel(SyncClient client, String cloudId) {
        return fileDel(client, cloudId);
    }

    /**
     * Looks up the top-level "readlogs" folder without creating it, so created stays false.
     */
    public SyncFolderResult readlogFolder(SyncClient client) {
        SyncFolderResult result = new SyncFolderResult();
        CheckFolderResult res = queryFolder(client, "readlogs");
        if (res.hasErr) {
            result.setHasErr(true);
            if (res.status != null) {
                result.setErrMsg(res.status.c());
            }
        } else {
            result.cloudId = res.folder.a().c();
            result.created = res.created;
        }

        return result;
    }

    public SyncFolderResult readlogFolder(SyncClient client, String parentCloudId, String name, boolean create) {
        SyncFolderResult folderRes = new SyncFolderResult();

        // A null name returns an empty success. An invalid parentCloudId makes the lookup or
        // creation happen in getTopFolder's folder.
        if (name == null) {
            return folderRes;
        }

        DriveFolder topFolder = getDriveFolder(parentCloudId);

        CheckFolderResult res;
        if (create) {
            res = createFolderIfNeeded(client, name, topFolder);
        } else {
            res = queryFolder(client, name, topFolder);
        }

        if (res.hasErr) {
            folderRes.setHasErr(true);
            if (res.status != null) {
                folderRes.setErrMsg(res.status.c());
            }
        } else {
            folderRes.cloudId = res.folder.a().c();
            folderRes.created = res.created;
        }

        return folderRes;
    }

    public SyncFolderResult readlogFolderDel(SyncClient client, String cloudId) {
        SyncFolderResult folderRes = new SyncFolderResult();

        // An invalid cloudId deletes nothing and returns a success result.
        DriveFolder topFolder = getDriveFolder(cloudId);
        if (topFolder != null) {
            Status status = (Status) topFolder.c(client.getClient()).a();
            folderRes.setHasErr(!status.d());
            folderRes.setErrMsg(status.c());
        }

        return folderRes;
    }

    public ReadLog readlogGet(SyncQueryResult queryRes, int position) {
        ReadLog readlog = null;
        // Gives null for an empty position or unparsable JSON; otherwise the reading log gets the
        // entry's id as its cloudId.
        String json = queryRes.getJsonData(position);
        if (json == null) {
            return readlog;
        }
        readlog = JsonUtils.getReadLog(decode(json));
        if (readlog == null) {
            return readlog;
        }
        readlog.cloudId = queryRes.getId(position);

        return readlog;
    }

    public SyncQueryResult readlogQueryAll(SyncClient client, String parentCloudId) {
        return queryAllChildren(client, parentCloudId);
    }

    public SyncQueryResult readlogQueryDirs(SyncClient client, String parentCloudId) {
        return queryDirs(client, parentCloudId);
    }


    // delete the top-level drive folders, then recreate them empty
    public SyncResetResult reset(SyncClient client) {
        // Deletes the five folders in the order categories, favorites, bookmarks, readlogs, sites,
        // stopping at the first failed deletion. A folder that is not there counts as done,
        // because folderDel then reports no error.
        SyncResetResult result = new SyncResetResult();

        SyncFolderResult del = folderDel(client, "categories");
        if (!del.isOk()) {
            result.setErrMsg(del.getErrMsg());
            result.setHasErr(true);
            return result;
        }

        del = folderDel(client, "favorites");
        if (!del.isOk()) {
            result.setErrMsg(del.getErrMsg());
            result.setHasErr(true);
            return result;
        }

        del = folderDel(client, "bookmarks");
        if (!del.isOk()) {
            result.setErrMsg(del.getErrMsg());
            result.setHasErr(true);
            return result;
        }

        del = folderDel(client, "readlogs");
        if (!del.isOk()) {
            result.setErrMsg(del.getErrMsg());
            result.setHasErr(true);
            return result;
        }

        del = folderDel(client, "sites");
        if (!del.isOk()) {
            result.setErrMsg(del.getErrMsg());
            result.setHasErr(true);
            return result;
        }

        // Pauses 3000 ms between the deletions and the recreation. The returned result also
        // carries any error from createBasicFolders.
        SystemClock.sleep(3000);

        // create the directories
        SyncFolderResult create = createBasicFolders(client, false);
        // checkTarget is false, so no sync() runs before the folders are recreated in
        // getTopFolder's folder.
        if (!create.isOk()) {
            result.setErrMsg(create.getErrMsg());
            result.setHasErr(true);
        }

        return result;
    }

    // cloudId can be NULL
    public SyncFileResult siteFile(SyncClient client, String cloudId, NovelSite novelSite) {

        // Writes one site under its host name in the top-level "sites" folder, with the same
        // cloud-id, lookup and create-or-update order as favCatFile, but without a timestamp.
        SyncFileResult fileRes = new SyncFileResult();

        // A null host writes nothing and returns a success result.
        if (novelSite.host == null) {
            return fileRes;
        }

        DriveFile file = getDriveFile(cloudId);
        String fileName = novelSite.host;
        String json = JsonUtils.toJson(novelSite);
        DriveFolder topFolder = null;

        if (file == null) {
            CheckFolderResult folderRes = queryFolder(client, "sites");
            if (folderRes.hasErr) {
                fileRes.setHasErr(true);
                if (folderRes.status != null) {
                    fileRes.setErrMsg(folderRes.status.c());
                }
                return fileRes;
            }

            topFolder = folderRes.folder;

            CheckFileResult checkRes = checkFile(client, fileName, topFolder);
            if (checkRes.hasErr) {
                fileRes.setHasErr(true);
                fileRes.setErrMsg(checkRes.status.c());
                return fileRes;
            } else {
                file = checkRes.file;
            }
        }

        if (file == null) { // create
            // The overloads without a timestamp pass 0, since NovelSite writes carry no timestamp.
            file = createFile(client, fileName, json, topFolder, null, fileRes);
            fileRes.created = file != null;
        } else { // update
            updateFile(client, fileName, json, file, fileRes);
        }

        if (file != null) {
            fileRes.cloudId = file.a().c();
        }

        return fileRes;
    }

    public SyncFileResult siteFile(SyncClient client, NovelSite novelSite) {
        return siteFile(client, null, novelSite);
    }

    public SyncFileResult siteFileDel(SyncClient client, String cloudId) {
        return fileDel(client, cloudId);
    }

    /**
     * Looks up the top-level "sites" folder without creating it, so created stays false.
     */
    public SyncFolderResult siteFolder(SyncClient client) {
        SyncFolderResult result = new SyncFolderResult();
        CheckFolderResult res = queryFolder(client, "sites");
        if (res.hasErr) {
            result.setHasErr(true);
            if (res.status != null) {
                result.setErrMsg(res.status.c());
            }
        } else {
            result.cloudId = res.folder.a().c();
            result.created = res.created;
        }

        return result;
    }

    public NovelSite siteGet(SyncQueryResult result, int position) {
        NovelSite novelSite = null;
        // Gives null for an empty position or unparsable JSON; otherwise the site gets the entry's
        // id as its cloudId.
        String json = result.getJsonData(position);
        if (json == null) {
            return novelSite;
        }
        novelSite = JsonUtils.getSite(decode(json));
        if (novelSite == null) {
            return novelSite;
        }
        novelSite.cloudId = result.getId(position);

        return novelSite;
    }

    public SyncQueryResult siteQueryAll(SyncClient client, String topcloudId) {
        return queryAllChildren(client, topcloudId);
    }


    public SyncResult sync(SyncClient client) {
        // Copies the Status from Drive.h.b into a SyncResult. createBasicFolders calls this first
        // when asked to check its target.
        SyncResult result = new SyncResult();
        Status status = (Status) Drive.h.b(client.getClient()).a();
        if (!status.d()) {
            result.setHasErr(true);
            result.setErrMsg(status.c());
        }
        return result;
    }


    // stores the timestamp in the folder's description
    // returns true on success, and also when the cloudId is not a valid folder
    public boolean touchFolder(SyncClient client, String cloudId, long newTimestamp) {
        // newTimestamp is written as its decimal string, so 12345 becomes "12345", the form that
        // folderTimestamp's Long.parseLong accepts.
        DriveFolder folder = getDriveFolder(cloudId);
        if (folder == null) {
            return true;
        }

        MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder();
        builder.a(Long.toString(newTimestamp));
        MetadataChangeSet changeSet = builder.a();
        DriveResource.MetadataResult result = folder.b(client.getClient(), changeSet).a();

        return result.b().d();
    }


    public void unlink() {
        // The order matters: disconnect() works on the existing client before the field is
        // cleared, and clearing it lets the next getClient build a new client for whatever account
        // name is stored by then.
        disconnect();
        mGoogleApiClient = null;
        PrefsUtils.D(ctxt);
    }

    /**
     * Thin holder handed to every operation. An empty one comes from getClient when no account
     * name is stored.
     */
    public static class SyncClient {
        private GoogleApiClient client;

        public GoogleApiClient getClient() {
            return client;
        }

        public boolean isConnected() {
            // Needs both a client and a true d() from it; checkClient uses this to decide whether
            // connect() must run.
            return client != null && client.d();
        }

        public boolean isValid() {
            return client != null;
        }

        public void setClient(GoogleApiClient client) {
            this.client = client;
        }
    }

    /**
     * A null file with hasErr false means the search worked but no file has that name, which sends
     * the writers to their create branch.
     */
    private class CheckFileResult {
        boolean hasErr = false;
        DriveFile file;
        Status status;
    }

    /**
     * created is set only by createFolderIfNeeded. status is set only when a Drive call failed, so
     * hasErr with a null status means the folder was not found.
     */
    private class CheckFolderResult {
        boolean created = false;
        boolean hasErr = false;
        DriveFolder folder;
        Status status;
    }

}

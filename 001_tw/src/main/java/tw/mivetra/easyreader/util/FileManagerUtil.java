/*
 * Builds the Intents that open the system document picker for the reader's file tasks: creating a
 * file, opening one or several documents filtered by MIME type, or choosing a whole folder tree.
 * Most pickers go through openDocumentWithMimeTypes, which sets a catch-all type and narrows it
 * with a list of allowed types. Every builder finishes with putInitialUri, so the picker starts in
 * the primary volume's Download folder or at its root. The Intents are only built here; launching
 * them and reading the result is up to the caller.
 */
package tw.mivetra.easyreader.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

public abstract class FileManagerUtil {

    /**
     * On Android 8.0 (O) and later, this sets where the picker starts: true selects the Download
     * folder of the primary volume and false selects its root. On older versions the Intent is
     * left as it is.
     */
    private static void putInitialUri(Intent intent, boolean docMainDir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (docMainDir) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        Uri.parse(
                                "content://com.android.externalstorage.documents/"
                                        + "tree/primary%3ADownload/document/primary%3ADownload"
                        ));
            } else {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        Uri.parse(
                                "content://com.android.externalstorage.documents/"
                                        + "tree/primary%3A/document/primary%3A"
                        ));
            }
        }
    }

    public static Intent createDocumentIntent(String name) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // ACTION_CREATE_DOCUMENT requires a MIME type, so the catch-all one is set.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        putInitialUri(intent, true);
        return intent;
    }

    public static Intent openAnyFile() {
        // No types are passed, so no EXTRA_MIME_TYPES is added and every document can be picked.
        return openDocumentWithMimeTypes();
    }

    public static Intent openMultipleAppFiles() {
        Intent intent = openDocumentWithMimeTypes("application/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

    public static Intent openBackupFile() {
        // openDocumentWithMimeTypes swaps "text/bkp" for application/octet-stream before the list
        // reaches the picker.
        return openDocumentWithMimeTypes("text/bkp", "application/xml",
                "text/xml", "text/plain");
    }

    public static Intent openConfigFile() {
        return openDocumentWithMimeTypes("text/cfg", "text/plain");
    }

    public static Intent openDocumentTree() {
        // Asks for a whole folder. The flags request read and write access that can be persisted
        // and that covers every document below the chosen folder. The picker starts at the primary
        // volume's root.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        putInitialUri(intent, false);
        return intent;
    }

    private static Intent openDocumentWithMimeTypes(String... mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("*/*");
        // An empty or null list adds no filter. Otherwise each type is copied, except the two app
        // types, which become octet-stream; e.g. ("text/cfg", "text/plain") yields
        // {"application/octet-stream", "text/plain"}.
        if (mimeTypes != null && mimeTypes.length > 0) {
            List<String> list = new ArrayList<>(mimeTypes.length);
            for (String s : mimeTypes) {
                // the app's own config and backup types are matched as binary files
                if (s.equals("text/cfg") || s.equals("text/bkp")) {
                    list.add("application/octet-stream");
                } else {
                    list.add(s);
                }
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, list.toArray(new String[0]));
        }
        putInitialUri(intent, true);
        return intent;
    }

    public static Intent openTextOrEpub() {
        // Plain text and EPUB, with multiple selection and persistable read access. Unlike the
        // other openers, this one starts at the primary volume's root instead of Download.
        String[] mimeTypes = {"text/plain", "application/epub+zip"};
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        putInitialUri(intent, false);
        return intent;
    }

    public static Intent openAnyOrAppFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return openDocumentWithMimeTypes();
        } else {
            return openDocumentWithMimeTypes("application/*");
        }
    }

    public static Intent openImage() {
        return openDocumentWithMimeTypes("image/*");
    }

    public static Intent openZip() {
        return openDocumentWithMimeTypes("application/zip");
    }

}

/*
 * Opens a document picker for a framework fragment, an androidx fragment or an activity, and falls
 * back to an in-app file manager dialog when the picker can't be used. Each public pick method
 * fixes its MIME types, or asks for a folder, and passes its request code to one of the private
 * launchers. A launcher builds an ACTION_OPEN_DOCUMENT or ACTION_OPEN_DOCUMENT_TREE intent, starts
 * it for a result and returns. If the SDK is below Lollipop or no activity handles the intent, the
 * same request code goes to FileManagerDialogFragNew (framework fragments) or
 * FileManagerDialogFrag (androidx fragments and activities), so the caller sees the result under
 * that code either way.
 */
package tw.mivetra.easyreader.filemanager;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.ui.dialog.BaseDialogFragmentV11;

public class FileManangerUtil {

    public static void pickBackupFile(Fragment fragment, int reqCode) {
        // In the picker, "text/bkp" becomes "application/octet-stream", so the filter is
        // octet-stream, application/xml, text/xml and text/plain; the fallback dialog receives
        // only the first type, "text/bkp", unchanged.
        startOpenDocument(fragment, reqCode, "text/bkp", "application/xml", "text/xml", "text/plain");
    }

    public static void pickTextFile(Fragment fragment, int reqCode) {
        // The picker filters on octet-stream plus text/plain, while the fallback dialog gets
        // "text/cfg" as its single type.
        startOpenDocument(fragment, reqCode, "text/cfg", "text/plain");
    }

    public static void pickImage(androidx.fragment.app.Fragment fragment, int reqCode, Bundle extras) {
        // The extras bundle only reaches the fallback dialog; the picker intent does not carry it.
        startOpenDocument(fragment, reqCode, extras, "image/*");
    }

    public static void pickFolder(Fragment fragment, int reqCode) {
        // A null path is handed to the fallback dialog, so it is given no starting folder.
        pickFolderDialog(fragment, null, reqCode);
    }

    public static void pickAppFiles(Fragment fragment, int reqCode) {
        startOpenDocument(fragment, reqCode, "application/*");
    }

    public static void pickZipFile(Fragment fragment, int reqCode) {
        startOpenDocument(fragment, reqCode, "application/zip");
    }

    /**
     * use this one in activity
     * @param activity the activity
     * @param reqCode the request code
     */
    public static void pickImageFromActivity(AppCompatActivity activity, int reqCode) {
        // The result goes to the activity's onActivityResult, not to a fragment's.
        startOpenDocumentFromActivity(activity, reqCode, "image/*");
    }

    public static void pickFolderTree(androidx.fragment.app.Fragment fragment, int reqCode) {
        pickFolderDialogFrag(fragment, null, reqCode);
    }

    public static void pickZipDocument(androidx.fragment.app.Fragment fragment, int reqCode) {
        // No extras, so the fallback dialog is created with a null bundle.
        startOpenDocument(fragment, reqCode, null, "application/zip");
    }

    /**
     * Requests several files at once through EXTRA_ALLOW_MULTIPLE; it has no SDK check, no
     * CATEGORY_OPENABLE and no fallback, so if no picker handles the intent the exception is
     * caught and nothing is shown.
     */
    public static void pickMultipleDocuments(androidx.fragment.app.Fragment fragment, int reqCode) {
        String[] types = {"text/plain", "application/epub+zip"};
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            fragment.startActivityForResult(intent, reqCode);
        } catch (ActivityNotFoundException e2) {
        }
    }

    /**
     * Asks the system for a directory tree, with read, write, persistable and prefix grants, and
     * otherwise shows the built-in dialog at the given path.
     */
    public static void pickFolderDialog(Fragment fragment, String path, int reqCode) {
        FileManagerDialogFragNew dialog;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The persistable flag lets the receiver keep its access to the tree, and the
                // prefix flag extends the grant to documents under the chosen tree.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                fragment.startActivityForResult(intent, reqCode);
                return;
            }
        } catch (ActivityNotFoundException e) {
        }

        // fall back to the built-in file manager dialog
        dialog = FileManagerDialogFragNew.newInstance(path, false);
        // The dialog is given the caller's request code, so its answer is reported under the same
        // code the picker would have used.
        dialog.setRequestCode(reqCode);
        dialog.showDialog(fragment.getFragmentManager());
    }

    /**
     * Framework-fragment launcher shared by the backup, text, app-file and zip pickers.
     */
    private static void startOpenDocument(Fragment fragment, int reqCode, String... mimes) {
        FileManagerDialogFragNew dialog;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("*/*");
                // the app's own types are passed on as octet-stream
                if (mimes != null && mimes.length > 0) {
                    List<String> lm = new ArrayList<>(mimes.length);
                    String mime;
                    for (String s : mimes) {
                        mime = s;
                        // Two custom types are replaced one by one. For example {"text/cfg",
                        // "text/plain"} becomes {"application/octet-stream", "text/plain"}; other
                        // entries are copied unchanged.
                        if (mime.equals("text/cfg") || mime.equals("text/bkp")) {
                            mime = "application/octet-stream";
                        }
                        lm.add(mime);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, lm.toArray(new String[lm.size()]));
                }
                fragment.startActivityForResult(intent, reqCode);
                return;
            }
        } catch (ActivityNotFoundException e2) {
        }

        // The fallback dialog keeps only the first type, in its original form. A null array gives
        // the dialog a null type.
        if (mimes == null) {
            dialog = FileManagerDialogFragNew.newInstance(null, true);
        } else {
            dialog = FileManagerDialogFragNew.newInstance(mimes[0], true);
        }
        dialog.setRequestCode(reqCode);
        dialog.showDialog(fragment.getFragmentManager());
    }

    /**
     * androidx counterpart of the launcher above. Its fallback passes the request code and extras
     * straight to FileManagerDialogFrag.newInstance instead of setting the code afterwards.
     */
    private static void startOpenDocument(androidx.fragment.app.Fragment fragment, int reqCode, Bundle extras, String... mimes) {
        FileManagerDialogFrag frag;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("*/*");
                // the app's own types are passed on as octet-stream
                if (mimes != null && mimes.length > 0) {
                    List<String> lm = new ArrayList<>(mimes.length);
                    String mime;
                    for (String s : mimes) {
                        mime = s;
                        if (mime.equals("text/cfg") || mime.equals("text/bkp")) {
                            mime = "application/octet-stream";
                        }
                        lm.add(mime);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, lm.toArray(new String[0]));
                }
                fragment.startActivityForResult(intent, reqCode);
                return;
            }
        } catch (ActivityNotFoundException e2) {
        }

        // mimes[0] is read without a null check; the callers in this class always pass at least
        // one type.
        frag = FileManagerDialogFrag.newInstance(null, true, reqCode, mimes[0], extras);
        frag.showDialog(fragment.getFragmentManager());
    }

    /**
     * Same flow as the fragment launchers, but the picker is started by the activity and the
     * fallback dialog uses its support fragment manager.
     */
    private static void startOpenDocumentFromActivity(AppCompatActivity activity, int reqCode, String... mimes) {
        FileManagerDialogFrag frag;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("*/*");
                // the app's own types are passed on as octet-stream
                if (mimes != null && mimes.length > 0) {
                    List<String> lm = new ArrayList<>(mimes.length);
                    String mime;
                    for (String s : mimes) {
                        mime = s;
                        if (mime.equals("text/cfg") || mime.equals("text/bkp")) {
                            mime = "application/octet-stream";
                        }
                        lm.add(mime);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, lm.toArray(new String[lm.size()]));
                }
                activity.startActivityForResult(intent, reqCode);
                return;
            }
        } catch (ActivityNotFoundException e2) {
        }

        // Extras are always null on this path.
        frag = FileManagerDialogFrag.newInstance(null, true, reqCode, mimes[0], null);
        frag.showDialog(activity.getSupportFragmentManager());
    }

    /**
     * androidx version of the folder picker, with the same flags and a FileManagerDialogFrag
     * fallback.
     */
    private static void pickFolderDialogFrag(androidx.fragment.app.Fragment fragment, String path, int reqCode) {
        FileManagerDialogFrag frag;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                fragment.startActivityForResult(intent, reqCode);
                return;
            }
        } catch (ActivityNotFoundException e) {
        }

        // Passes false as the second argument, where the file launchers pass true.
        frag = FileManagerDialogFrag.newInstance(path, false, reqCode);
        frag.showDialog(fragment.getFragmentManager());
    }
}

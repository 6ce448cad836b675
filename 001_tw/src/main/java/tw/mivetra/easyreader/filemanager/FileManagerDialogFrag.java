/*
 * Lets the user pick a file or folder by browsing directories in an AlertDialog list, then posts a
 * Result through BusHelper. buildArgs packs the options, and the static createDialog, also used by
 * FileManagerDialogFragNew, reads them. createDialog reports each folder it shows through
 * OnPathChanged, so current can be saved and restored when the dialog is recreated. In file mode a
 * tap on a file ends the pick; in folder mode OK picks the folder being shown.
 */
package tw.mivetra.easyreader.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.util.BusHelper;

/**
 * The app's own file and folder picker, for when no system picker answers. It walks the folders
 * from the start path; in file mode a tap on a file picks it, in folder mode OK picks the folder
 * shown. The pick (or null on cancel) is posted to the bus as a Result with the request code and
 * the extras given.
 */
public class FileManagerDialogFrag extends AppCompatDialogFragment {

    private static final String ARG_PATH = "tw.mivetra.easyreader.FM_PATH";
    private static final String ARG_SELECT_FILE = "tw.mivetra.easyreader.FM_SELECT_FILE";
    private static final String ARG_REQUEST_CODE = "tw.mivetra.easyreader.FM_REQUEST_CODE";
    private static final String ARG_MIME = "tw.mivetra.easyreader.FM_MIME";
    private static final String ARG_EXTRAS = "tw.mivetra.easyreader.FM_EXTRAS";

    /**
     * path is null when the user cancelled. requestCode and extras are taken unchanged from the
     * arguments, so a receiver can tell which request answered.
     */
    public static class Result {
        public final String path;
        public final int requestCode;
        public final Bundle extras;

        Result(String path, int requestCode, Bundle extras) {
            this.path = path;
            this.requestCode = requestCode;
            this.extras = extras;
        }
    }

    /**
     * The last folder createDialog displayed; null until the first listing, then written to the
     * saved state.
     */
    private File current;

    public static FileManagerDialogFrag newInstance(boolean selectFile, int reqCode) {
        return newInstance(null, selectFile, reqCode);
    }

    public static FileManagerDialogFrag newInstance(String path, boolean selectFile, int reqCode) {
        return newInstance(path, selectFile, reqCode, null, null);
    }

    public static FileManagerDialogFrag newInstanceWithArgs(String path, boolean selectFile, int reqCode, String mime, Bundle extras) {
        return newInstance(path, selectFile, reqCode, mime, extras);
    }

    /**
     * mime is a type ("image/*", "text/plain"; the app's own "text/bkp" and "text/cfg" match
     * the extension after the slash) or a comma list of extensions ("txt,epub"); null shows all.
     */
    public static FileManagerDialogFrag newInstance(String path, boolean selectFile, int reqCode, String mime, Bundle extras) {
        FileManagerDialogFrag frag = new FileManagerDialogFrag();
        frag.setArguments(buildArgs(path, selectFile, reqCode, mime, extras));
        return frag;
    }

    /**
     * Package-private so FileManagerDialogFragNew can pack the same keys. Null values are stored
     * as they are and read back as null.
     */
    static Bundle buildArgs(String path, boolean selectFile, int reqCode, String mime, Bundle extras) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putBoolean(ARG_SELECT_FILE, selectFile);
        args.putInt(ARG_REQUEST_CODE, reqCode);
        args.putString(ARG_MIME, mime);
        args.putBundle(ARG_EXTRAS, extras);
        return args;
    }

    public void show(FragmentManager manager) {
        showDialog(manager);
    }

    /**
     * If the FragmentManager has already saved its state, show throws IllegalStateException. The
     * dialog then does not appear and no Result is posted.
     */
    public void showDialog(FragmentManager manager) {
        try {  // not shown after the state was saved
            super.show(manager, "_file_manager");
        } catch (IllegalStateException ignored) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A folder saved before recreation wins over the path argument, so the user comes back to
        // the folder they had open.
        String path = savedInstanceState != null ? savedInstanceState.getString(ARG_PATH) : null;
        return createDialog(getActivity(), getArguments(), path, this::onPathChanged);
    }

    private void onPathChanged(File dir) {
        current = dir;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Handles back press and outside taps; the Cancel button posts its own null Result in
        // createDialog. This assumes arguments exist, which every newInstance path ensures.
        super.onCancel(dialog);
        Bundle args = getArguments();
        BusHelper.getInstance().post(new Result(null, args.getInt(ARG_REQUEST_CODE), args.getBundle(ARG_EXTRAS)));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current != null) {
            outState.putString(ARG_PATH, current.getAbsolutePath());
        }
    }

    interface OnPathChanged {
        void onPathChanged(File dir);
    }

    /**
     * Builds the picker from the arguments; shared with the older framework dialog.
     */
    static Dialog createDialog(Activity activity, final Bundle args, String restoredPath, final OnPathChanged callback) {
        final boolean selectFile = args.getBoolean(ARG_SELECT_FILE, true);
        final int requestCode = args.getInt(ARG_REQUEST_CODE);
        final Bundle extras = args.getBundle(ARG_EXTRAS);
        final String mime = args.getString(ARG_MIME);
        // The start folder is the restored path, then the argument path, then external storage
        // when that is empty. A path that is missing or names a file falls back to getFilesDir();
        // for example, "/x/book.txt" opens the files directory.
        String start = restoredPath != null ? restoredPath : args.getString(ARG_PATH);
        File dir = TextUtils.isEmpty(start) ? Environment.getExternalStorageDirectory() : new File(start);
        if (!dir.isDirectory()) {
            dir = activity.getFilesDir();
        }

        final ListView list = new ListView(activity);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // One-element holders let the listeners below change the folder shown and rerun the
        // listing after the dialog is built.
        final File[] shown = new File[1];
        final List<File> entries = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dir.getAbsolutePath())
                .setView(list)
                .setNegativeButton(android.R.string.cancel, (d, w) ->
                        BusHelper.getInstance().post(new Result(null, requestCode, extras)));
        if (!selectFile) {
            // Only folder mode gets an OK button. It reads shown[0] at press time, so it posts
            // whichever folder the user navigated to last.
            builder.setPositiveButton(android.R.string.ok, (d, w) ->
                    BusHelper.getInstance().post(new Result(shown[0].getAbsolutePath(), requestCode, extras)));
        }
        final AlertDialog dialog = builder.create();

        final Runnable[] load = new Runnable[1];
        load[0] = () -> {
            File folder = shown[0];
            entries.clear();
            // Index 0 holds the parent whenever one exists; at the filesystem root there is none,
            // and the list starts with the children.
            if (folder.getParentFile() != null) {
                entries.add(folder.getParentFile());
            }
            // Hidden names are dropped. Directories always stay; files stay only in file mode, and
            // only when matches accepts them.
            File[] files = folder.listFiles(f -> !f.getName().startsWith(".")
                    && (f.isDirectory() || (selectFile && matches(f, mime))));
            if (files != null) {
                Arrays.sort(files, new FileComparator(false));
                entries.addAll(Arrays.asList(files));
            }
            adapter.clear();
            // Adapter rows mirror entries index for index, which lets the click listener map a
            // position back to its File.
            for (int i = 0; i < entries.size(); i++) {
                File f = entries.get(i);
                boolean up = i == 0 && folder.getParentFile() != null;
                adapter.add(up ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName());
            }
            dialog.setTitle(folder.getAbsolutePath());
            callback.onPathChanged(folder);
        };
        shown[0] = dir;
        load[0].run();

        list.setOnItemClickListener((parent, view, position, id) -> {
            File f = entries.get(position);
            if (f.isDirectory()) {
                shown[0] = f;
                load[0].run();
            } else {
                BusHelper.getInstance().post(new Result(f.getAbsolutePath(), requestCode, extras));
                // dismiss does not count as a cancel, so onCancel posts no second, null Result.
                dialog.dismiss();
            }
        });
        return dialog;
    }

    static boolean matches(File file, String mime) {
        if (TextUtils.isEmpty(mime)) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // The extension is the lowercased text after the last dot, or empty when there is no dot:
        // "Book.TXT" gives "txt".
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        if (!mime.contains("/")) {
            // With no slash, the value is a comma list compared item by item without trimming:
            // "txt,epub" accepts "a.epub", so items must carry no spaces.
            return Arrays.asList(mime.toLowerCase(Locale.ROOT).split(",")).contains(ext);
        }
        if (mime.equals("text/bkp") || mime.equals("text/cfg")) {
            // substring(5) drops "text/", so "text/bkp" accepts only files ending in .bkp.
            return ext.equals(mime.substring(5));
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            return false;
        }
        return mime.endsWith("/*") ? type.startsWith(mime.substring(0, mime.length() - 1)) : type.equals(mime);
    }
}

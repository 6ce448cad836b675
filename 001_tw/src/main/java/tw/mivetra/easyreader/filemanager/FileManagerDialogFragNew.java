package tw.mivetra.easyreader.filemanager;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

import tw.mivetra.easyreader.ui.dialog.BaseDialogFragmentV11;
import tw.mivetra.easyreader.util.BusHelper;

/**
 * The same picker as FileManagerDialogFrag on the framework fragments of the older screens; the
 * request code is set after creation. Results go to the bus as FileManagerDialogFrag.Result.
 */
public class FileManagerDialogFragNew extends BaseDialogFragmentV11 {

    private File current;

    /**
     * The text is the start path when picking a folder, and the type to show when picking a file.
     */
    public static FileManagerDialogFragNew newInstance(String pathOrMime, boolean selectFile) {
        FileManagerDialogFragNew frag = new FileManagerDialogFragNew();
        frag.setArguments(FileManagerDialogFrag.buildArgs(selectFile ? null : pathOrMime, selectFile, 0,
                selectFile ? pathOrMime : null, null));
        return frag;
    }

    public void setRequestCode(int reqCode) {
        getArguments().putInt("tw.mivetra.easyreader.FM_REQUEST_CODE", reqCode);
    }

    public void showDialog(FragmentManager manager) {
        try {  // not shown after the state was saved
            show(manager, "_file_manager");
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String path = savedInstanceState != null ? savedInstanceState.getString("tw.mivetra.easyreader.FM_PATH") : null;
        return FileManagerDialogFrag.createDialog(getActivity(), getArguments(), path, dir -> current = dir);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Bundle args = getArguments();
        BusHelper.getInstance().post(new FileManagerDialogFrag.Result(null, args.getInt("tw.mivetra.easyreader.FM_REQUEST_CODE"), args.getBundle("tw.mivetra.easyreader.FM_EXTRAS")));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current != null) {
            outState.putString("tw.mivetra.easyreader.FM_PATH", current.getAbsolutePath());
        }
    }
}

/*
 * Builds the intent for choosing files or folders for backups, configs, books, apps, images and
 * zips. On Lollipop and later each helper returns a system document-picker intent for the caller
 * to start; on older versions it instead shows the app's FileManagerDialogFrag with the request
 * code and returns null. Those dialogs appear only when a fragment manager is available, so
 * callers must handle a null intent. Both paths meet in buildOpenDocumentIntent or
 * buildTreeIntent, with applyInitialUri choosing where the picker opens.
 */
package tw.mivetra.easyreader.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.filemanager.FileManagerDialogFrag;

public class FileManangerUtil {

	/**
	 * EXTRA_INITIAL_URI is honoured only from API 26, so earlier pickers open wherever the system
	 * chooses.
	 */
	private static void applyInitialUri(Intent intent, boolean downloads) {
		// this only works on android >=8.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Uri uri;

			if (downloads) {
				uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload");
			} else {
				uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A");
			}

			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		}
	}

	/**
	 * Tries the best to show a backup file browser
	 */
	public static Intent createBackupFileIntent(Fragment frag, int reqCode) {
		// A detached fragment leaves fm null, so on old versions no dialog is shown and only null
		// comes back.
		FragmentManager fm = null;
		if (frag.isAdded()) {
			fm = frag.getParentFragmentManager();
		}

		return buildOpenDocumentIntent(fm, reqCode,
				"text/bkp",
				"application/xml",
				"text/xml",
				"text/plain"
				);
	}

	/**
	 * Tries the best to show a config file browser
	 */
	public static Intent createConfigFileIntent(Fragment frag, int reqCode) {
		FragmentManager fm = null;
		if (frag.isAdded()) {
			fm = frag.getParentFragmentManager();
		}
		return buildOpenDocumentIntent(fm, reqCode,
				"text/cfg",
				"text/plain"
		);
	}

	/**
	 * Tries the best to show a folder browser
	 */
	public static Intent createTreeIntent(Fragment frag, int reqCode) {
		return buildTreeIntent(frag, null, reqCode, false);
	}

	/**
	 * tries the best to show the folder at initialPath
	 */
	public static Intent createTreeIntentAt(Fragment frag, String initialPath, int reqCode) {
		return buildTreeIntent(frag, initialPath, reqCode, false);
	}

	/**
	 * initialPath reaches only the legacy dialog; the system picker's start point depends solely
	 * on the downloads flag.
	 */
	private static Intent buildTreeIntent(Fragment frag, String initialPath, int reqCode, boolean downloads) {
		Intent intent = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
					);

			applyInitialUri(intent, downloads);

		} else {
			if (frag.isAdded()) {
				FileManagerDialogFrag.newInstance(initialPath, false, reqCode)
						.show(frag.getParentFragmentManager());
			}
		}
		return intent;
	}

	public static Intent createDownloadTreeIntent(Fragment frag, int reqCode) {
		return buildTreeIntent(frag, null, reqCode, true);
	}

	/**
	 * Build the intent to select a document(directory ignored)
	 */
	private static Intent buildOpenDocumentIntent(FragmentManager fm, int reqCode, String... mineType) {
		Intent intent = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("*/*");

			// Calling with no types adds no filter, so any file can be picked;
			// createApplicationIntent does this only on Q and later, so the legacy path below
			// always gets a first type.
			if (mineType != null && mineType.length > 0) {
				String[] actual = new String[mineType.length];
				List<String> list = new ArrayList<>(actual.length);
				for (String type : mineType) {
					// The app's own pseudo-types are swapped for application/octet-stream for the
					// system picker, e.g. ("text/cfg", "text/plain") becomes
					// ["application/octet-stream", "text/plain"].
					if (type.equals("text/cfg") || type.equals("text/bkp")) {
						list.add("application/octet-stream");
					}
					else {
						list.add(type);
					}
				}
				actual = list.toArray(new String[]{});
				intent.putExtra(Intent.EXTRA_MIME_TYPES, actual);
			}

			applyInitialUri(intent, false);

		} else {
			if (fm != null) {
				// The legacy dialog receives only the first type, unmapped, such as "text/bkp".
				FileManagerDialogFrag
						.newInstanceWithArgs(null, true, reqCode, mineType[0], null)
						.show(fm);
			}
		}
		return intent;
	}

	/**
	 * Allows several files at once with persistable read access; the legacy dialog is given the
	 * extension list "txt,epub" rather than MIME types.
	 */
	public static Intent createTextOrEpubIntent(Fragment frag, int reqCode) {
		String[] mineType = {"text/plain", "application/epub+zip"};
		Intent intent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION
			);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mineType);

			applyInitialUri(intent, false);
		} else {
			if (frag.isAdded()) {
				FileManagerDialogFrag
						.newInstanceWithArgs(null, true, reqCode, "txt,epub", null)
						.show(frag.getParentFragmentManager());
			}
		}

		return intent;
	}

	public static Intent createApplicationIntent(Fragment frag, int reqCode) {
		FragmentManager fm = null;
		if (frag.isAdded()) {
			fm = frag.getParentFragmentManager();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return buildOpenDocumentIntent(fm, reqCode);
		}
		else {
			return buildOpenDocumentIntent(fm, reqCode, "application/*");
		}
	}

	/**
	 * Try the best to open a image browser
	 */
	public static Intent createImageIntent(AppCompatActivity host, int reqCode) {
		FragmentManager fm = host.getSupportFragmentManager();
		return buildOpenDocumentIntent(fm, reqCode, "image/*");
	}

	/**
	 * args reach only the legacy dialog; on Lollipop and later they are ignored.
	 */
	public static Intent createImageIntentWithArgs(Fragment frag, int reqCode, Bundle args) {
		Intent intent = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (frag.isAdded()) {
				FileManagerDialogFrag
						.newInstanceWithArgs(null, true, reqCode, "image/*", args)
						.show(frag.getParentFragmentManager());
			}
		}
		else {
			FragmentManager fm = frag.getParentFragmentManager();
			intent = buildOpenDocumentIntent(fm, reqCode, "image/*");
		}

		return intent;
	}

	public static Intent createZipIntent(Fragment frag, int reqCode) {
		FragmentManager fm = null;
		if (frag.isAdded()) {
			fm = frag.getParentFragmentManager();
		}

		return buildOpenDocumentIntent(fm, reqCode, "application/zip");
	}

}

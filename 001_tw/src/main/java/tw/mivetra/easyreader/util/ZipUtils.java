/*
 * Packs a folder into a "<name>.archive" zip and unpacks such archives into the download folder
 * configured in PrefsHelper. Zipping and, on Android 10 and later for non-internal files,
 * unzipping pass through an "archives" folder in the external cache that getArchiveDir creates.
 * archiveFile and extractArchive return null on success and otherwise a message for the user.
 * hasArchive, isArchiveName and relocateArchive locate archives by that suffix.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.util.PrefsHelper;

public class ZipUtils {

	/**
	 * Any older archive in the cache or beside the folder is deleted first, so zip4j builds a
	 * fresh file instead of adding to the old one.
	 */
	public static String archiveFile(Context ctx, FileObj fileObj) {
		if (!fileObj.exists()) {
			return ctx.getString(R.string.msg_folder_not_exist_2, fileObj.getName());
		}

		String dir= getArchiveDir(ctx);
		if (dir==null) {
			return ctx.getString(R.string.msg_unexpected_error2);
		}

		String archiveName= fileObj.getName() + ".archive";
		File archive=new File(dir, archiveName);
		// next to the source folder
		FileObj obj=new FileObj(ctx, new File(fileObj.getParentFile(), archiveName));

		if (archive.exists()) {
			//noinspection ResultOfMethodCallIgnored
			archive.delete();
		}

		if (obj.exists()) {
			obj.delete();
		}

		try {
			ZipFile zFile = new ZipFile(archive.getAbsolutePath());
			zFile.addFolder(fileObj.getFile());

			if (!obj.copyFrom(new FileInputStream(archive))) {
				return ctx.getString(R.string.msg_unexpected_error2);
			}

			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	public static String extractArchive(Context ctx, File file) {
		try {
			File destFolder = new File(PrefsHelper.getInstance(ctx).dLFolder());
			if (!isArchiveFile(file)) {
				// A plain name is mapped to its sibling archive, e.g. "/x/Book" becomes
				// "/x/Book.archive".
				file = new File(file.getParentFile(), file.getName() + ".archive");
			}

			if (!file.exists()) {
				return ctx.getString(R.string.msg_archive_not_exist, file.getName());
			}

			FileObj obj = new FileObj(ctx, file, file.isDirectory());

			// On Android 10 and later a non-internal archive is moved into the cache folder, so it
			// no longer stays at its original location.
			if (!obj.isInternal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String dir = getArchiveDir(ctx);
				if (dir == null) {
					return ctx.getString(R.string.msg_unexpected_error2);
				}

				File tmpFile = new File(dir, file.getName());
				obj = new FileObj(ctx, tmpFile);
				if (obj.exists()) {
					obj.delete();
				}

				FileObj archive = new FileObj(ctx, file);
				if (!archive.moveTo(obj.getFile(), false)) {
					return ctx.getString(R.string.msg_unexpected_error2);
				}
			}

			ZipFile zFile = new ZipFile(obj.getFile());
			// The trailing separator stops a sibling such as "/dl/books2" from passing as inside
			// "/dl/books".
			String destPrefix = destFolder.getCanonicalPath() + File.separator;

			for (FileHeader header : zFile.getFileHeaders()) {
				File target = new File(destFolder, header.getFileName());
				// skip entries that would end up outside the destination folder
				if (!target.getCanonicalPath().startsWith(destPrefix)) {
					continue;
				}
				obj = new FileObj(ctx, target, header.isDirectory(), true);
				if (header.isDirectory()) {
					continue;
				}

				// The first failed copy stops extraction, leaving earlier entries already written.
				if (!obj.copyFrom(zFile.getInputStream(header))) {
					return ctx.getString(R.string.msg_unexpected_error2);
				}
			}

			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	/**
	 * Gets a writable cache folder for temp use
	 */
	private static String getArchiveDir(Context ctx) {
		String dirName = null;

		boolean writable = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
			writable = true;
		} else if (Environment.isExternalStorageRemovable()) {
		} else {
			writable = true;
		}

		if (writable) {
			File dir = ctx.getExternalCacheDir();
			if (dir != null && dir.exists() && dir.isDirectory()) {
				File file = new File(dir, "archives");
				if (!file.exists()) {
					boolean rs = file.mkdirs();
					if (!rs) {
						return null;
					}
				}

				dirName = file.getAbsolutePath();
			}
		}

		return dirName;
	}

	public static boolean hasArchive(final String file) {
		if (file == null) {
			return false;
		} else {
			File f = new File(file);
			String archiveName = f.getName() + ".archive";
			File archive = new File(f.getParentFile(), archiveName);
			// An empty archive file counts as absent.
			return archive.exists() && archive.length() > 0;
		}
	}

	public static boolean isArchiveFile(File file) {
		return isArchiveName(file.getName());
	}

	public static boolean isArchiveName(String filename) {
		if (filename == null) {
			return false;
		}
		// Locale.US keeps lower-casing independent of the device language, so "BOOK.ARCHIVE" still
		// matches.
		return filename.toLowerCase(Locale.US).endsWith(".archive");
	}

	/**
	 * Renames the "name.archive" file if it is in the download folder
	 * @param file "name.archive or name"
	 */
	public static void relocateArchive(Context ctx, File file) {
		PrefsHelper prefs = PrefsHelper.getInstance(ctx);
		String dl = prefs.dLFolder();
		FileObj obj = null;

		if (isArchiveFile(file)) {
			obj = new FileObj(ctx, file);
		}
		else {
			obj = new FileObj(ctx, new File(file.getParentFile(), file.getName() + ".archive"));
		}

		// A plain string prefix test; archives outside the download folder are left as they are,
		// and inside it the ".archive" file is renamed to IOUtils.getBaseName of the file.
		if (obj.getAbsolutePath().startsWith(dl)) {
			obj.rename(IOUtils.getBaseName(obj.getFile()));
		}
	}
}

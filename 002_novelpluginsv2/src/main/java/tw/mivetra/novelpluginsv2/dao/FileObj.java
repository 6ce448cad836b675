/*
 * Wraps a File for writing UTF-8 text. getWriter creates any missing parent folders and then opens
 * the file; the other methods pass straight through to the File.
 */
package tw.mivetra.novelpluginsv2.dao;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A file the plug-in writes for the app (UTF-8 text).
 */
public class FileObj {
	private final File file;

	public FileObj(Context ctxt, File file) {
		this.file = file;
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean delete() {
		return file.delete();
	}

	public File getParentFile() {
		return file.getParentFile();
	}

	public String getName() {
		return file.getName();
	}

	/**
	 * Creates the parent folders when missing.
	 */
	public Writer getWriter() throws IOException {
		File parent = file.getParentFile();
		// A failed mkdirs counts as an error only if the folder is still absent, since it may have
		// been created in the meantime.
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
			throw new IOException("cannot create " + parent);
		}
		// Opening the stream truncates an existing file, and the caller must close the writer.
		return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
	}
}

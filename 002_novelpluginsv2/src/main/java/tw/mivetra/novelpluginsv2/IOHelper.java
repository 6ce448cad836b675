/*
 * Static helpers that close I/O resources quietly and write novel chapter lists and page content
 * as JSON cache files. Each write path first removes any existing target through
 * waitUntilFileIsDeleted, then builds a new FileObj for the same path and writes, flushes and
 * closes it. A finally block repeats the close so that a failed write still releases the writer.
 * keepChapters writes two files into the same directory: an index holding metadata, and a data
 * file whose name is derived from the index.
 */
package tw.mivetra.novelpluginsv2;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.List;

import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.FileObj;
import tw.mivetra.novelpluginsv2.dao.JsonUtils;
import tw.mivetra.novelpluginsv2.dao.TypeAdapterContentCacheFile;

public class IOHelper {
	

	/**
	 * Every stream, channel, writer and reader overload ignores null and swallows IOException, so
	 * it can sit in a finally block after an explicit close without hiding the exception that
	 * first escaped.
	 */
	public static void close(final OutputStream os) {
		if (os != null) {
			try { os.close(); } catch (IOException e) { }
		}
	}
	
	public static void close(final FileChannel chan) {
		if (chan != null) {
			try { chan.close(); } catch (IOException e) { }
		}
	}

	public static void close(final InputStream is) {
		if (is != null) {
			try { is.close(); } catch (IOException e) { }
		}
	}
	
	public static void close(final Writer w) {
		if (w != null) {
			try { w.close(); } catch (IOException e) { }
		}
	}

	public static void close(final Reader r) {
		if (r != null) {
			try { r.close(); } catch (IOException e) { }
		}
	}	

	/**
	 * Cursor.close declares no checked exception, so the isClosed check is what skips cursors that
	 * are already closed.
	 */
	public static void close(final Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	public static void keepChapters(final Context ctxt, final boolean big5, final String host, final String novelname, final String novelurl, final String filename, final List<Chapter> chapters) throws IOException {
        Writer buf = null;
        FileObj cfWriter = new FileObj(ctxt, new File(filename));
        // The parent directory is read before deletion and is reused below, so the data file lands
        // beside the index.
        File parent = cfWriter.getParentFile();
        IOHelper.waitUntilFileIsDeleted(cfWriter);
        cfWriter = new FileObj(ctxt, new File(filename));
        
        long now = System.currentTimeMillis();
        ChaptersCacheFile ccf = new ChaptersCacheFile();
        ccf.host = host;
        // Curly braces are stripped from the title, so "{Title}" is stored as "Title".
        ccf.novelname = novelname.replaceAll("\\{|\\}", "");
        ccf.novelurl = novelurl;
        ccf.utc_timestamp = now;
        ccf.datafile_count = 1;
        ccf.chapters_count = chapters.size();
        // The data file name joins the index file name and the timestamp, e.g. index "list"
        // written at time 42 gives "list_42".
        ccf.base_datafile = cfWriter.getName() + "_" + ccf.utc_timestamp;
        
        try {
            buf = cfWriter.getWriter();
            buf.write(JsonUtils.toJson(ccf));
            buf.flush();
            // Closing inside the try lets a close failure propagate to the caller; the later close
            // in finally then has nothing left to do.
            buf.close();
        }
        finally {
        	IOHelper.close(buf);
        }


        FileObj cfDataWriter = new FileObj(ctxt, new File(parent, ccf.base_datafile));
    	waitUntilFileIsDeleted(cfDataWriter);
    	cfDataWriter = new FileObj(ctxt, new File(parent, ccf.base_datafile));
        buf = null;
		try {
			buf = cfDataWriter.getWriter();
			// The chapter list goes through the JsonUtils overload that takes the context and the
			// big5 flag, unlike the index, which is serialized without them.
			buf.write(JsonUtils.toJson(ctxt, big5, chapters));
			buf.flush();
			buf.close();
		} finally {
			IOHelper.close(buf);
		}
	}
	
	/**
	 * Save the child chapters only rather than chapters cache file and data file
	 * 
	 * @param filename the full file path and name
	 * @param chapters temp Chapter list object
	 */
	public static void keepChildChapters(final Context ctxt, final boolean big5, final String filename, final List<Chapter> chapters) throws IOException {
        Writer buf = null;
        FileObj cfWriter = new FileObj(ctxt, new File(filename));
        waitUntilFileIsDeleted(cfWriter);
        cfWriter = new FileObj(ctxt, new File(filename));
        try {
            buf = cfWriter.getWriter();
            // Only the chapter JSON is written here; no index file is created and no timestamped
            // name is derived.
            buf.write(JsonUtils.toJson(ctxt, big5, chapters));
            buf.flush();
            buf.close();
        }
		finally {
			IOHelper.close(buf);
		}
	}	
	
	/**
	 * Write the ContentCacheFile object in one call.
	 */
	public static void keepContent(final Context ctxt, final String filename, final ContentCacheFile cacheFile) throws IOException {
		File f = new File(filename);
		IOHelper.keepContent(ctxt, f, cacheFile);
	}
	
	public static void keepContent(final Context ctxt, final File file, final ContentCacheFile cacheFile) throws IOException {
		// A null file makes the call return without writing anything and without throwing.
		if (file==null) {
			return;
		}
		Writer buf = null;
		try
		{
			FileObj cfWriter = new FileObj(ctxt, file);
			waitUntilFileIsDeleted(cfWriter);
	        cfWriter = new FileObj(ctxt, file);
	        // A new Gson is built on every call, with the ContentCacheFile adapter registered, so
	        // that adapter controls the JSON written here.
	        GsonBuilder gsonBuilder = new GsonBuilder();
	        gsonBuilder.registerTypeAdapter(ContentCacheFile.class, new TypeAdapterContentCacheFile());
	        Gson gson = gsonBuilder.create();
	        buf = cfWriter.getWriter();
	        buf.write(gson.toJson(cacheFile));
	        buf.flush();
	        buf.close();
		}
		finally {
			IOHelper.close(buf);
		}
	}

	/**
	 * After one delete call the file is polled once per second: cnt runs from 1 to 14, giving at
	 * most 14 sleeps. The method then returns even if the file still exists, and callers go on to
	 * write either way.
	 */
	private static void waitUntilFileIsDeleted(final FileObj fo) {
    	// wait until file has been deleted, a little twisted
    	// Only when the file exists
		if (fo.exists()) {
			fo.delete(); int cnt=1;
			while (fo.exists() && cnt < 15) {
				SystemClock.sleep(1000);
				cnt++;
			}
		}
	}
}

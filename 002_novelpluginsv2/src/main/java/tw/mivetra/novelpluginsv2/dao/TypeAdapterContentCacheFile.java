/*
 * Gson adapter that writes a ContentCacheFile as a JSON object and reads one back. write always
 * emits the numeric fields, but emits string fields only when they are non-null, and adds
 * content_len beside content. read fills a fresh ContentCacheFile from keys in any order and skips
 * JSON nulls and unknown keys. Any key missing from the JSON keeps its default, so floor_count and
 * chapterMaxPageIdx stay -1.
 */
package tw.mivetra.novelpluginsv2.dao;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a ContentCacheFile in the keys the app's ContentCacheData reader takes (null fields
 * left out).
 */
public class TypeAdapterContentCacheFile extends TypeAdapter<ContentCacheFile> {

	@Override
	public void write(JsonWriter out, ContentCacheFile f) throws IOException {
		if (f == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("utc_timestamp").value(f.utc_timestamp);
		if (f.url != null) out.name("url").value(f.url);
		if (f.encoding != null) out.name("encoding").value(f.encoding);
		out.name("floor_count").value(f.floor_count);
		out.name("image_count").value(f.image_count);
		if (f.content != null) {
			out.name("content").value(f.content);
			// content_len is the UTF-16 char count, e.g. 5 for "abcde"; read skips it as an
			// unknown key.
			out.name("content_len").value(f.content.length());
		}
		if (f.nextPageURL != null) out.name("nextPageURL").value(f.nextPageURL);
		if (f.page_body != null) out.name("page_body").value(f.page_body);
		out.name("chapterMaxPageIdx").value(f.chapterMaxPageIdx);
		out.name("version").value(f.version);
		out.endObject();
	}

	@Override
	public ContentCacheFile read(JsonReader in) throws IOException {
		ContentCacheFile f = new ContentCacheFile();
		in.beginObject();
		while (in.hasNext()) {
			String n = in.nextName();
			// A JSON null leaves the field at its default instead of making nextString or nextInt
			// throw.
			if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
				in.nextNull();
				continue;
			}
			switch (n) {
				case "utc_timestamp": f.utc_timestamp = in.nextLong(); break;
				case "url": f.url = in.nextString(); break;
				case "encoding": f.encoding = in.nextString(); break;
				case "floor_count": f.floor_count = in.nextInt(); break;
				case "image_count": f.image_count = in.nextInt(); break;
				case "content": f.content = in.nextString(); break;
				case "nextPageURL": f.nextPageURL = in.nextString(); break;
				case "page_body": f.page_body = in.nextString(); break;
				case "chapterMaxPageIdx": f.chapterMaxPageIdx = in.nextInt(); break;
				case "version": f.version = in.nextInt(); break;
				default: in.skipValue();
			}
		}
		in.endObject();
		return f;
	}
}

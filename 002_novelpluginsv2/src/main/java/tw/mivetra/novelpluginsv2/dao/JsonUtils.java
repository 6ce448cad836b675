package tw.mivetra.novelpluginsv2.dao;

import android.content.Context;

import com.google.gson.Gson;

import java.util.List;

import tw.mivetra.chineseutils.LangUtils;

public class JsonUtils {

	private static final Gson GSON = new Gson();

	public static String toJson(Object o) {
		return GSON.toJson(o);
	}

	/**
	 * The chapter list with its names converted by LangUtils (big5: to Traditional).
	 */
	public static String toJson(Context ctxt, boolean big5, List<Chapter> chapters) {
		LangUtils lu = LangUtils.getInstance(ctxt);
		for (Chapter c : chapters) {
			c.name = lu.convert(c.name, big5);
		}
		return GSON.toJson(chapters);
	}
}

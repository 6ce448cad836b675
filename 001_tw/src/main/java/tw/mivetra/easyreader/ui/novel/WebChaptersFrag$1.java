/*
 * Gson type token that captures the generic type List<Chapter>, so a chapter list can be
 * deserialized with its element type.
 */
package tw.mivetra.easyreader.ui.novel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import tw.mivetra.easyreader.dao.Chapter;

abstract class WebChaptersFrag$1 extends TypeToken<List<Chapter>> {
}

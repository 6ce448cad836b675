/*
 * Turns a local text file into HTML for the novel reader off the main thread and publishes it
 * through the base view model. loadContentAsync and loadPageAsync each clear the current message,
 * then run on NovelApp's executor and pass their TxtContentDataResult to publishResult; paged
 * loads are delegated to PagedTxtNovelFrag. loadTxtContent picks a charset, wraps each non-blank
 * line in a numbered tts anchor and, on success, attaches the file's read log. Failures set the
 * err flag and put a message in the content instead of throwing.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class BaseTxtNovelFragVM extends BaseNovelContentFragVM<TxtContentDataResult> {
	
	private final String name;
	private final String path;
	private final LangUtils langUtils;
	
	public BaseTxtNovelFragVM(Application app, String name, String path, MyDatabase db, PrefsHelper prefs, PluginsHelper plugins,
							  LangUtils langUtils) {
		super(app,db,prefs,plugins);
		this.name = name;
		this.path = path;
		this.langUtils = langUtils;
	}

	void loadPageAsync(final int page, final int lastPos, final int startPos, final boolean noAnim) {
		clearMessage();
		NovelApp.getExecutor().execute(() -> {
			// With noAnim set, the load starts only after a 350 ms pause.
			if (noAnim) SystemClock.sleep(350);
			publishResult(loadPageResult(page, lastPos, startPos, noAnim));
		});
	}

	void loadContentAsync(final boolean withAnim) {
		clearMessage();
		NovelApp.getExecutor().execute(() -> {
			if (!withAnim) SystemClock.sleep(350);
			publishResult(loadTxtContent(withAnim));
		});
	}

	@Override
	protected String[] fetchPages() {
		TxtContentDataResult result = getContent();
		// Lines come from the plugins helper, given the URL and HTML of the result getContent
		// returns; that HTML carries the tts anchors built in loadTxtContent.
		return plugins.getTxtTTSLines(result.lcr.data.url, result.lcr.data.content);
	}

	private TxtContentDataResult loadPageResult(final int page, final int lastPos,
												 final int startPos, final boolean noAnim) {
		return PagedTxtNovelFrag.loadContent(getApplication(), path, page, lastPos, startPos);
	}

	private TxtContentDataResult loadTxtContent(final boolean withAnim) {
		final TxtContentDataResult result = new TxtContentDataResult();
		result.lcr.data.url = Uri.parse(path).toString();

		boolean convert = prefs.isBookshelfDisplay();
		boolean zeroOrTwo = prefs.isDisplayZeroOrTwo();

		if (withAnim) {
			// Only loads with withAnim touch the recent-reading list: the file is inserted under
			// "LOCAL" the first time and touched on later loads.
			RecentReading r = database.recentReadingDao().findRecent("LOCAL", path);
			if (r == null) {
				database.recentReadingDao().insertLocal(name, path);
			} else {
				database.recentReadingDao().touchRecent(r.id);
			}
		}

		final String newline = "<br/>";
		StringBuilder b = new StringBuilder(4096);
		BufferedReader reader = null;

		try {

			String enc;
			if (prefs.isEncodingAuto(path)) {
				enc = ToolUtils.detectCharset(IOUtils.openInputStream2(getApplication(), path));
			} else {
				enc = prefs.getCharsetName(path);
			}

			if (enc == null) {
				result.lcr.err = true;
				if (zeroOrTwo) {
					result.lcr.data.content = "<div class='novel'>" + getString(R.string.msg_fail_to_detect_encoding) + "</div>";
				} else {
					result.lcr.data.content =
							"<div class='novel'>" + langUtils.convert(getString(R.string.msg_fail_to_detect_encoding), false) + "</div>";
				}

				return result;
			}

			// checked before the file is opened, so an unknown charset leaves no stream open
			if (!java.nio.charset.Charset.isSupported(enc)) throw new java.io.UnsupportedEncodingException(enc);
			reader = new BufferedReader(new InputStreamReader(IOUtils.openInputStream2(getApplication(), path),
					enc));

			String line;
			int index = 0;

			while ((line = reader.readLine()) != null) {
				// Blank lines are dropped only before the first paragraph, because index stays 0
				// until one is written.
				if ("".equals(line.trim()) && index == 0) {
					continue;
				}

				line = cleanText(line);
				line = ToolUtils.trimWhitespace(line);
				
				if (line.length() == 0){
					// keep empty lines
					b.append(newline);
					continue;
				}
					
				// Each paragraph carries its index twice, as tl and in the name rl_N, and its text
				// is indented from prefs and HTML-escaped. Example: the third non-blank line
				// becomes tl='2' name='rl_2'.
				b.append("<a class='tts' tl='");
				b.append(index).append("' name='rl_").append(index)
						.append("'>").append(UiUtils.getIndentFromPrefs(prefs)).append(TextUtils.htmlEncode(line)).append("</a>")
						.append(newline);

				index++;

			}

			String s = b.toString();
			// Any run of breaks, with whitespace between them, collapses to exactly two, so a
			// single break after a paragraph and three blank lines both end as a double break.
			s = s.replaceAll("(<br/>\\s*)+", newline + newline);

			StringBuilder extra = new StringBuilder();
			int count = prefs.getBlankLinesBeforeFirstParagraph();
			for (int i = 0 ; i < count ; i++) {
				extra.append(newline);
			}

			if (convert) {
				result.lcr.data.content = "<div class='novel'>" + extra + langUtils.convert(s, zeroOrTwo, prefs.isDisplayBelowTwo()) + "</div>";
			} else {
				result.lcr.data.content = "<div class='novel'>" + extra + s + "</div>";
			}

		} catch (IOException | SecurityException e) {
			// The UnsupportedEncodingException from the charset check is an IOException, so an
			// unknown charset lands here as a load failure, with the exception text after a break.
			result.lcr.err = true;
			result.lcr.data.content = "<div class='novel'>" + langUtils.convert(getString(R.string.msg_fail_to_load), zeroOrTwo)
					+ newline + e + "</div>";
		} finally {
			IOUtils.closeReader(reader);
		}

		if (!result.lcr.err) {
			String parent;
			// Read logs are keyed by a parent: "x" for a paired URI, the file's directory
			// otherwise; a path with no parent uses the path-only lookup.
			if (IOUtils.isPairedUri(path)) {
				parent = "x";
			} else {
				parent = new File(path).getParent();
			}
			if (parent == null) {
				result.lrl = database.localReadLogDao().getLog(path, path);
			} else {
				result.lrl = database.localReadLogDao().getLogByKey(parent, path, path);
			}
		}

		return result;
	}
	
	private String cleanText(String text) {
		// Collapses fixed runs of filler: four fullwidth question marks, nine em dashes, nine
		// hyphens or nine ellipsis characters each become one, and three dots become one, so six
		// dots end as two.
		text = text.replaceAll("\uff1f\uff1f\uff1f\uff1f", "\uff1f");
		text = text.replaceAll("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", "\u2014");
		text = text.replaceAll("---------", "-");
		text = text.replaceAll("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026", "\u2026");
		text = text.replaceAll("\\.\\.\\.", ".");
		return text;
	}

}

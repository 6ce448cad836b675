package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.EPubContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class EPubNovelFrag extends BaseNovelContentFrag<EPubContentDataResult, EPubNovelFragVM> {

	private String filePath;
	private String chapterUrl;
	private String chapterName;
	private int chapterPos;
	private OnEPubListener listener = null;
	private ArrayList chapterCpaths;

	private static void removeScripts(Element root) {
		root.select("script, iframe, frame, frameset, object, embed").remove();

		for (Element e : root.getAllElements()) {
			List<String> keys = new ArrayList<>();
			for (Attribute a : e.attributes()) {
				String key = a.getKey().toLowerCase(Locale.ROOT);
				String value = a.getValue().replaceAll("[\\s\\u0000-\\u001f]", "").toLowerCase(Locale.ROOT);
				if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
					keys.add(a.getKey());
				}
			}
			for (String key : keys) {
				e.removeAttr(key);
			}
		}
	}

	private static void removeComments(Node node) {
		for (int i = node.childNodeSize() - 1; i >= 0; i--) {
			Node child = node.childNode(i);
			if (child instanceof Comment) {
				child.remove();
			} else {
				removeComments(child);
			}
		}
	}

	private static String buildContentHtml(Context context, File docFile, String charset, String baseUri) throws IOException {
		Document doc = Jsoup.parse(docFile, charset, baseUri);
		Element el = doc.select("body").first();

		removeScripts(el);
		removeComments(el);

		processImages(context, el.select("img"));

		el.select("a").unwrap();
		el.select("span").unwrap();
		el.select("font").unwrap();

		el.select("*[style]").removeAttr("style");
		el.select("*[class]").removeAttr("class");
		el.removeAttr("class");

		String[] tagsList = {"h1", "h2", "h3", "h4"};
		for (String tagString : tagsList) {
			Elements tags = el.select(tagString);

			if (tags != null && !tags.isEmpty()) {
				for (Element tag : tags) {

					if (tag.hasAttr("id")) {
						Element elDiv = tag.prependElement("div");
						String id = tag.attr("id");
						elDiv.attr("id", id);
					}

					tag.unwrap();
				}
			}
		}

		String content = el.html();
		String nl = "<br/>";

		content = content.replaceAll("<p>|</p>|<div>|</div>", nl);

		content = Jsoup.parse(content, baseUri).body().html();

		content = content.replaceAll("&nbsp;", " ");
		content = content.replaceAll("<//br>", "");

		if (!content.replaceAll("&nbsp;| |\u3000", "").startsWith("<br"))
			content = "<br>" + content;

		// wrap every line after a <br> into a TTS anchor
		Pattern pattern = Pattern.compile("<br>(.*)");
		StringBuilder sbuf = new StringBuilder();
		int start = 0;
		Matcher matcher = pattern.matcher(content);

		int j = 0;
		while (matcher.find()) {
			String text = matcher.group(1);
			sbuf.append(content.substring(start, matcher.start()));
			sbuf.append("<br>");

			if (ToolUtils.trim(text).replaceAll("。", "").length() > 0) {
				sbuf.append(UiUtils.getIndentString(context));
				sbuf.append("<a class='tts' tl='").append(j).append("' name='rl_").append(j).append("'>").append(text).append("</a>").append("");
			}

			start = matcher.end();
			j++;
		}

		sbuf.append(UiUtils.getIndentString(context));
		content = content.substring(start);
		content = ToolUtils.trim(content);
		sbuf.append(content);
		return sbuf.toString();
	}

	public static EPubContentDataResult loadEPubContent(Context context, String path, String url, ArrayList cpaths) {
		EPubContentDataResult result = new EPubContentDataResult();
		String name = EPubUtils.stripFragment(url);

		try {
			name = URLDecoder.decode(name, "utf8");
		} catch (UnsupportedEncodingException e) {}

		File docFile = EPubUtils.getExtractedFile(context, path, name);

		if (docFile == null || !docFile.exists()) {
			result.lcr.err = true;
			result.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_load) + "<br/>Not Found.</div>";
			return result;
		}

		result.lcr.data.url = Uri.fromFile(docFile).toString();

		LangUtils langUtils = LangUtils.getInstance(context);

		PrefsHelper prefs = PrefsHelper.getInstance(context);
		boolean convert = prefs.isBookshelfDisplay();
		boolean zeroOrTwo = prefs.isDisplayZeroOrTwo();

		String charset;
		try {
			if (PrefsHelper.getInstance(context).isEncodingAuto(path)) {
				charset = ToolUtils.detectEncoding(IOUtils.readBytes(context, docFile.getAbsolutePath()));
			} else {
				charset = PrefsHelper.getInstance(context).getEncoding(path);
			}

			if (charset == null) {
				result.lcr.err = true;
				result.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_detect_encoding) + "</div>";
				return result;
			}

			StringBuilder sb = new StringBuilder(buildContentHtml(context, docFile, charset, result.lcr.data.url));

			if (cpaths != null && !cpaths.isEmpty()) {
				for (Object o : cpaths) {
					String cpath = (String) o;

					File f = EPubUtils.getExtractedFile(context, path, cpath);

					if (f != null && f.exists()) {
						sb.append("<br>");
						sb.append(buildContentHtml(context, f, charset, Uri.fromFile(f).toString()));
					}
				}

			}

			String content = sb.toString();

			if (convert) {
				result.lcr.data.content = "<div class='novel'>" +
						langUtils.convert(content, zeroOrTwo, prefs.isDisplayBelowTwo()) + "</div>";
			} else {
				result.lcr.data.content = "<div class='novel'>" + content + "</div>";
			}

		} catch (IOException e) {
			result.lcr.err = true;
			result.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_load) + "<br/>" + e.toString() + "</div>";
		}

		if (!result.lcr.err) {
			result.lrl = MyDatabase.getInstance(context).localReadLogDao().getLog(path, url);

			if (result.lrl == null) {
				result.lrl = MyDatabase.getInstance(context).localReadLogDao().getLog(path, path + "~weakapp~" + url);
			}
		}

		return result;
	}

	private static void processImages(Context context, Elements imgs) {
		if (imgs.isEmpty()) {
			return;
		}

		int[] screenSize = new int[2];
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenSize[0] = metrics.widthPixels;
		screenSize[1] = metrics.heightPixels;
		float density = metrics.density;

		for (Element img : imgs) {
			String src = img.absUrl("src");
			String width = img.attr("width");

			if (width != null && width.equals("0")) {
				continue;
			}

			img.removeAttr("onmouseover");
			img.removeAttr("style");
			img.removeAttr("width");
			img.removeAttr("height");
			img.removeAttr("onload");
			img.removeAttr("zoomfile");
			img.removeAttr("onclick");
			img.removeAttr("id");

			// lazy loading placeholder
			img.attr("src", "file:///android_asset/html/loader.gif");
			img.attr("data-lazysrc", src);
			img.attr("id", "mylazy");
			img.attr("device_width", Integer.toString(screenSize[0]));
			img.attr("device_height", Integer.toString(screenSize[1]));
			img.attr("density", Float.toString(density));
			img.attr("onclick", "javascript:weakapp_go_url('"
					+ src.replace("\\", "\\\\").replace("'", "\\'") + "');");
		}
	}

	@Override
	protected EPubNovelFragVM createViewModel() {
		return new EPubNovelFragVM(requireActivity().getApplication(),
				MyDatabase.getInstance(getContext()), PrefsHelper.getInstance(getContext()),
				PluginsHelper.getInstance(getContext()), requireArguments());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof OnEPubListener) {
			listener = (OnEPubListener) context;
		} else {
			throw new RuntimeException("Activity is not instance of OnEPubChaptersListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();

		filePath = args.getString("tw.mivetra.easyreader.args.EXTRA_PATH");
		chapterName = args.getString("tw.mivetra.easyreader.args.EXTRA_CHAPTER_NAME");
		chapterUrl = args.getString("tw.mivetra.easyreader.args.EXTRA_CHAPTER_URL");
		chapterCpaths = args.getStringArrayList("tw.mivetra.easyreader.args.EXTRA_CHAPTER_CPATHS");
		chapterPos = args.getInt("tw.mivetra.easyreader.args.EXTRA_CHAPTER_POS");
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setChapterTitle(chapterName, false);
	}

	@Override
    protected boolean handleBottomReached() {
        if (isDestroyed() || !getViewModel().hasContent()) {
			return true;
		}

		if (getViewModel().getContent().lcr.err) {
            return true;
        }

		if (NovelApp.isAppVisible()) {
			listener.onEPubStart();
		}
        return false;
    }

	@Override
	protected void onNovelBusCmd(BaseNovelActivity.NovelBusCmd e) {
		if (e.active || !chapterUrl.equals(e.url)) {
			boolean isCancel = false;

			if (e.id == R.id.novel_cmd_page_changed) {
				stopAutoScroll(e.active);
				clearSearch();
				isCancel = true;

				if (e.active) {
					stopTts();
					saveReadPosition();
				}

			} else if (e.id == R.id.novel_cmd_update_clock ||
					e.id == R.id.novel_cmd_update_battery) {
				isCancel = false;
			} else {
				isCancel = true;
			}

			if (isCancel)
				return;
		}

		if (e.id == R.id.nav_menu_auto_scroll) {
			if (contentLoaded) {
				startAutoScroll(true);
			} else {
				stopAutoScroll(true);
			}

		} else if (e.id == R.id.nav_menu_stop_auto_scroll) {
			stopAutoScroll(true);

		} else if (e.id == R.id.nav_menu_refresh) {
			reloadContent();
		} else if (e.id == R.id.nav_menu_jump_to) {
			showFloorsDialog(e.value);
		} else {
			super.onNovelBusCmd(e);
		}
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();
		getViewModel().getResultData().observe(getViewLifecycleOwner(), result -> handleContentResult(result));
	}

	@Override
	protected void onContentShown() {
		super.onContentShown();

		if (getUserVisibleHint()) {
			BusHelper.getInstance().post(new NovelContentLoadedEvent(chapterPos));
		}
	}

	@Override
	protected String getAnchor() {
		return EPubUtils.getAnchor(chapterUrl);
	}

	@Override
	protected int getBookmarkContentHeight() {
		LocalReadLog lrl = getReadLog();
		if (lrl == null)
			return 0;

		return lrl.contentHeight;
	}

	@Override
	protected int getBookmarkContentLen() {
		return 0;
	}

	@Override
	protected int getBookmarkScrollY() {
		LocalReadLog lrl = getReadLog();
		if (lrl == null)
			return 0;

		return lrl.scrollY;
	}

	private LocalReadLog getReadLog() {
		return isContentError() ? null : getViewModel().getContent().lrl;
	}

	@Override
	protected boolean hasReadLog() {
		return getReadLog() != null;
	}

	@Override
	protected String getNovelName(boolean fromUrl) {
		return chapterName;
	}

	@Override
	protected String getChapterName(boolean fromUrl) {
		return chapterUrl;
	}

	private void insertReadLog(int percent, int posY, int height) {
		MyDatabase.getInstance(getContext()).localReadLogDao().addWeakappPagedLog(filePath, chapterUrl, chapterPos, percent, posY, height);
	}

	@Override
	protected void saveReadLog(int posY, int contentBodyHeight, int ignore) {
		float myHeight = getMaxScrollY();
		int percent = (int) Math.floor(posY * 100f / myHeight);

		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}

		LocalReadLog lrl = getViewModel().getContent().lrl;

		if (lrl == null) {
			if (posY == 0 && (myHeight > 0 || myHeight < 0)) {
				return;
			}

			int finalPercent = percent;
			NovelApp.getExecutor().execute(() -> insertReadLog(finalPercent, posY, contentBodyHeight));
			lrl = new LocalReadLog();
			File f = new File(filePath);
			lrl.folder = f.getParent();
			lrl.file = filePath;
			lrl.chapterFile = filePath + "~weakapp~" + chapterUrl;
			lrl.pagedIdx = chapterPos;
			lrl.progress = percent;
			lrl.scrollY = posY;
			lrl.contentHeight = contentBodyHeight;
			getViewModel().getContent().lrl = lrl;
		} else {
			if (lrl.scrollY == posY && lrl.contentHeight == contentBodyHeight)
				return;

			lrl.progress = percent;
			lrl.scrollY = posY;
			lrl.contentHeight = contentBodyHeight;
			int finalPercent = percent;

			NovelApp.getExecutor().execute(() -> updateReadLog(finalPercent, posY, contentBodyHeight));
		}
	}

	private void updateReadLog(int percent, int posY, int height) {
		MyDatabase.getInstance(getContext()).localReadLogDao().saveReadLog(filePath, chapterUrl, percent, posY, height);
	}

	private void handleContentResult(EPubContentDataResult result) {
		if (result == null) {
			return;
		}

		onContentLoaded(result);
	}

	@Override
	protected void loadChapter() {
		// reload without delay
		getViewModel().reloadContent(true);
	}

	@Override
	protected void onReloadContent() {
	    getViewModel().reloadContent(false);
	}

	@Override
    protected boolean handleEncodingChanged() {
        return false;
    }

	@Override
	protected boolean isTxtFile() {
		return false;
	}

	@Override
	protected boolean needsReload() {
		return listener != null && listener.hasNext();
	}

	@Override
    protected boolean isSameContent(int crtPage) {
        return chapterPos > crtPage;
    }
}

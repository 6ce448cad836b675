/*
 * Builds the chapter list for a text file read in pages and serves it to the list fragment. parse
 * runs on the executor: it reads the file line by line in the chosen or detected charset, and
 * opens a new chapter at each line the heading tests accept, or after more than LINES_PER_CHAPTER
 * lines without one. For each chapter it records the chapter's list index and its first line.
 * onLoaded applies the result on the main thread, keeps the list for selection and search, and
 * publishes it through loadDataResult. Highlights and selected rows are keyed by the page index as
 * a string, and readPages is keyed by the index itself.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.util.SparseBooleanArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Chapter list of a plain-text novel split into pages: a chapter starts at a heading line
 * ("第…章", "序", "chapter …") or after LINES_PER_CHAPTER lines without one. Read marks come
 * from the local read log of the file, by page index.
 */
public class PagedTxtChaptersFragVM extends BaseChaptersFragVM<PagedTxtChapter> {

	/**
	 * A chapter with no heading is split off once more than this many lines pass; see the last
	 * branch of parse.
	 */
	private static final int LINES_PER_CHAPTER = 300;

	private final String path;
	private final LangUtils langUtils;
	/**
	 * Holds either the list the activity passed in or the last list parsed without error; getItems
	 * reads it and onLoaded replaces it.
	 */
	private List<PagedTxtChapter> chapters;

	private final MutableLiveData<Boolean> showIcon = new MutableLiveData<>(false);
	private final MutableLiveData<Boolean> markUnread = new MutableLiveData<>(false);
	private final MutableLiveData<Boolean> showReadStatus = new MutableLiveData<>(false);
	private final MutableLiveData<HashMap<String, Boolean>> highlightedChapters = new MutableLiveData<>(new HashMap<>());
	private final MutableLiveData<LinkedHashMap<String, PagedTxtChapter>> selectedRows = new MutableLiveData<>(new LinkedHashMap<>());
	private LiveData<SparseBooleanArray> readPages;
	private final MutableLiveData<PagedTxtChaptersFrag.LoadDataResult> loadDataResult = new MutableLiveData<>();
	private final SingleLiveEvent<PagedTxtChapter> openChapterEvent = new SingleLiveEvent<>();

	public PagedTxtChaptersFragVM(Application app, String folder, String path, List chapters, MyDatabase db,
								  PrefsHelper prefs, LangUtils langUtils) {
		super(app, db, prefs);
		this.path = path;
		this.chapters = chapters;
		this.langUtils = langUtils;
	}

	@Override
	protected void onInit() {
		super.onInit();
		showIcon.setValue(prefs.isShowBookmarkIcon());
		markUnread.setValue(prefs.isShowReadlogSecondOrThird());
		showReadStatus.setValue(prefs.isShowReadlogOneOrThree());
		// Each log entry is a page index, so the array lines up with page_idx and with the keys
		// clearSelectedReadLogs deletes.
		readPages = Transformations.map(database.localReadLogDao().observeLogs(path), (Function1) logs -> {
			SparseBooleanArray pages = new SparseBooleanArray();
			for (Object o : (List) logs) {
				pages.put((Integer) o, true);
			}
			return pages;
		});
		if (chapters != null) {
			// pages the activity already has are shown at once and not handed back to it
			PagedTxtChaptersFrag.LoadDataResult r = new PagedTxtChaptersFrag.LoadDataResult();
			r.chapters = chapters;
			r.saved = true;
			setLoading(false);
			loadDataResult.setValue(r);
		} else {
			loadData(false, false);
		}
	}

	public LiveData<Boolean> getShowIcon() {
		return showIcon;
	}

	public LiveData<Boolean> getMarkUnread() {
		return markUnread;
	}

	public LiveData<Boolean> getShowReadStatus() {
		return showReadStatus;
	}

	public LiveData<HashMap<String, Boolean>> getHighlightedChapters() {
		return highlightedChapters;
	}

	public LiveData<SparseBooleanArray> getReadPages() {
		return readPages;
	}

	/**
	 * The rows look a chapter up in this map by getChapterKey, expecting the chapter itself; it
	 * follows the selection through the selection hooks.
	 */
	@Override
	public LiveData getSelectedChapters() {
		return selectedRows;
	}

	@Override
	protected void onItemSelected(PagedTxtChapter item) {
		// The map is copied rather than changed in place, so setValue hands observers a new
		// instance; key order follows the order rows were selected.
		LinkedHashMap<String, PagedTxtChapter> rows = new LinkedHashMap<>(selectedRows.getValue());
		rows.put(getItemKey(item), item);
		selectedRows.setValue(rows);
	}

	@Override
	protected void onItemDeselected(PagedTxtChapter item) {
		LinkedHashMap<String, PagedTxtChapter> rows = new LinkedHashMap<>(selectedRows.getValue());
		rows.remove(getItemKey(item));
		selectedRows.setValue(rows);
	}

	@Override
	protected void onSelectionCleared() {
		super.onSelectionCleared();
		selectedRows.setValue(new LinkedHashMap<>());
	}

	public String getChapterKey(PagedTxtChapter chapter) {
		return chapter == null ? null : getItemKey(chapter);
	}

	public String getHighlightKey(PagedTxtChapter chapter) {
		// Matches the single key that setCurrentPage puts in the highlight map.
		return chapter == null ? null : String.valueOf(chapter.page_idx);
	}

	@Override
	public String getItemKey(PagedTxtChapter chapter) {
		return String.valueOf(chapter.page_idx);
	}

	@Override
	protected List<PagedTxtChapter> getItems() {
		// Rows flagged header are left out of the selectable items; with no list yet this is
		// empty.
		List<PagedTxtChapter> items = new ArrayList<>();
		if (chapters != null) {
			for (PagedTxtChapter c : chapters) {
				if (!c.header) {
					items.add(c);
				}
			}
		}
		return items;
	}

	@Override
	protected boolean tryHandleItem(Object chapter) {
		// Every item handed here opens the chapter, and true is returned for each.
		openChapterEvent.setValue((PagedTxtChapter) chapter);
		return true;
	}

	public void onChapterClick(PagedTxtChapter chapter) {
		onItemClicked(chapter);
	}

	public boolean onChapterLongClick(PagedTxtChapter chapter) {
		return onItemLongClicked(chapter);
	}

	int getPageIndex(PagedTxtChapter chapter) {
		return chapter.page_idx;
	}

	void setCurrentPage(int page) {
		// A new map holding only this page replaces the old one, so at most one row is
		// highlighted.
		HashMap<String, Boolean> map = new HashMap<>();
		map.put(String.valueOf(page), true);
		highlightedChapters.setValue(map);
	}

	void search(List list, String terms) {
		searchChapters(list, terms);
	}

	void findMatch(boolean next) {
		moveSelection(next);
	}

	@Override
	protected void filterChapters(List list, String terms, List filtered) {
		// Case is folded with Locale.US on both sides, and filtered receives positions in list
		// rather than chapters; empty terms match every row that has a name.
		String key = terms.toLowerCase(Locale.US);
		for (int i = 0; i < list.size(); i++) {
			PagedTxtChapter c = (PagedTxtChapter) list.get(i);
			if (c != null && c.name != null && c.name.toLowerCase(Locale.US).contains(key)) {
				filtered.add(i);
			}
		}
	}

	LiveData<PagedTxtChaptersFrag.LoadDataResult> getLoadDataResult() {
		return loadDataResult;
	}

	LiveData<PagedTxtChapter> getOpenChapterEvent() {
		return openChapterEvent;
	}

	void clearSelectedReadLogs() {
		// The checked items are captured on the main thread before the action mode is finished;
		// the deletion and the toast run on the executor.
		final List<PagedTxtChapter> items = getCheckedItems();
		NovelApp.getExecutor().execute(() -> {
			List<String> names = new ArrayList<>();
			for (PagedTxtChapter c : items) {
				// Read logs of this file are keyed by page index as a string.
				names.add(String.valueOf(c.page_idx));
			}
			database.localReadLogDao().deleteLogsByPaths(path, names);
			showToast(getString(R.string.msg_remove_selected_chapters_readlogs_done, items.size()));
		});
		finishActionMode();
	}

	/**
	 * Splits the file again on the executor; refreshed tells the fragment the list was rebuilt.
	 */
	void loadData(boolean refreshed, boolean busy) {
		setActionMode(true);
		// The busy state is set only when asked for or when no list is shown yet.
		if (busy || chapters == null) {
			setBusy(true);
		}
		NovelApp.getExecutor().execute(() -> {
			PagedTxtChaptersFrag.LoadDataResult r = parse();
			r.refreshed = refreshed;
			// The result is applied on the main thread, where LiveData setValue may be called.
			NovelApp.mainExecutor().execute(() -> onLoaded(r));
		});
	}

	private void onLoaded(PagedTxtChaptersFrag.LoadDataResult r) {
		setActionMode(false);
		setBusy(false);
		setLoading(false);
		// On error the previous list stays in chapters, but the result is still published so the
		// error reaches the fragment.
		if (r.error != null) {
			setError(r.error);
		} else {
			chapters = r.chapters;
		}
		loadDataResult.setValue(r);
	}

	private PagedTxtChaptersFrag.LoadDataResult parse() {
		PagedTxtChaptersFrag.LoadDataResult result = new PagedTxtChaptersFrag.LoadDataResult();
		String name = path; // the encoding is kept per path, as the readers and the menu key it
		LineNumberReader lnr = null;
		try {
			String encoding;
			// In auto mode the charset is detected from a separate stream that is closed before
			// the real read; a failed detection ends the parse with an error and no chapter list.
			if (prefs.isEncodingAuto(name)) {
				try (InputStream in = new BufferedInputStream(IOUtils.openInputStream2(getApplication(), path))) {
					encoding = ToolUtils.detectCharset(in);
				}
				if (encoding == null) {
					result.error = getString(R.string.msg_fail_to_detect_encoding);
					return result;
				}
			} else {
				encoding = prefs.getCharsetName(name);
			}

			// Entry 0 holds any text before the first heading; it is removed below if a heading
			// starts the file.
			result.chapters = new ArrayList<>(12);
			PagedTxtChapter ch = new PagedTxtChapter();
			ch.name = "前言";
			result.chapters.add(ch);

			Pattern prefacePattern = Pattern.compile("^\\s*序\\s*$|^\\s*楔\\s+");
			// Group 1 is the text before the heading and group 2 the heading itself: the ordinal
			// mark, a numeral in Chinese characters or digits, one unit character, then at least
			// one blank.
			Pattern headingPattern = Pattern.compile("(.*)\\s*(第\\s*[零一二三四五六七八九十百千0-9]+\\s*[部卷捲章回話])\\s+");
			Pattern englishChapterPattern = Pattern.compile("^[﹛☆、]*\\s*chapter\\s+");
			Pattern numberedLinePattern = Pattern.compile("^\\s*\\d+.+\\s+\\d+$");
			Pattern volumePattern = Pattern.compile("卷\\s*[零一二三四五六七八九十百千0-9]+.+\\d+");
			Pattern headingAtEndPattern = Pattern.compile("\\s*(第\\s*[零一二三四五六七八九十百千0-9]+\\s*[部卷捲章回話])\\s*$");
			// One matcher is reused for every test through reset and usePattern, instead of a new
			// matcher per line.
			Matcher m = prefacePattern.matcher("");
			boolean trans = prefs.isBig5();
			// picked is the list index of the last titled chapter, -1 until one is found;
			// lastTitle is that chapter's normalised name.
			int lineIdx = 0, linesSinceChapter = 0, picked = -1;
			String lastTitle = "";
			String line;
			// checked before the file is opened, so an unknown charset leaves no stream open
			if (!java.nio.charset.Charset.isSupported(encoding)) throw new java.io.UnsupportedEncodingException(encoding);
			lnr = new LineNumberReader(new InputStreamReader(IOUtils.openInputStream2(getApplication(), path), encoding));
			while ((line = lnr.readLine()) != null) {
				// i is the index the next chapter will take, so page_idx equals its list position;
				// the preface drop below keeps that true.
				int i = result.chapters.size();
				boolean titled = false;
				boolean multiLine = false;
				ch = null;
				String lower = line.toLowerCase(Locale.US);
				// The contains checks skip the regex on most lines, and the first branch whose
				// condition holds wins; a line that matches the heading pattern but fails the test
				// inside makes no chapter on this line, not even a length split.
				if ((line.contains("序") || line.contains("楔")) && m.reset(line).usePattern(prefacePattern).find()) {
					ch = new PagedTxtChapter();
					ch.name = langUtils.convert(line.trim(), trans);
				} else if (line.contains("第") && m.reset(line).usePattern(headingPattern).find()) {
					// a heading has at most 10 characters before it and no full stop
					if (m.group(1).trim().length() <= 10 && !line.contains("。")) {
						// A heading line over 60 characters also carries text: the name is cut to
						// the heading, and not_add_line makes the chapter start on this line
						// rather than the next.
						if (line.length() > 60) {
							multiLine = true;
							line = m.group(2).trim();
						}
						ch = new PagedTxtChapter();
						ch.name = langUtils.convert(line.trim(), trans);
						titled = true;
					}
				} else if (m.reset(lower).usePattern(numberedLinePattern).find() || m.reset(lower).usePattern(volumePattern).find()
						|| m.reset(lower).usePattern(headingAtEndPattern).find()) {
					// These three tests run on the lower-cased line: numbers at both ends, the
					// volume pattern, or a heading at the end of the line.
					ch = new PagedTxtChapter();
					ch.name = langUtils.convert(line.trim(), trans);
					titled = true;
				} else if (lower.contains("chapter") && m.reset(lower).usePattern(englishChapterPattern).find()) {
					ch = new PagedTxtChapter();
					// The ﹛ mark allowed before "chapter" is stripped from the name.
					ch.name = langUtils.convert(line.replace("﹛", "").trim(), trans);
					titled = true;
				} else if (linesSinceChapter > LINES_PER_CHAPTER) {
					ch = new PagedTxtChapter();
					// A split is named after the last heading: with the last titled chapter at
					// index 5, a split at index 6 gets lastTitle + " (2)", counting the heading
					// chapter as part 1; before any heading the name uses i + 1.
					ch.name = picked < 0 ? "之 " + (i + 1) : lastTitle + " (" + (i + 1 - picked) + ")";
				}
				if (ch != null) {
					if (titled) {
						// Only titled chapters update lastTitle and picked; preface lines and
						// length splits do not.
						lastTitle = ToolUtils.normalizeChapterName(ch.name);
						ch.name = lastTitle;
						picked = i;
					}
					ch.page_idx = i;
					ch.not_add_line = multiLine;
					// For a heading at line index 120, from_line is 121, or 120 for a cut long
					// heading; the activity turns either back into 120 as the end of the previous
					// chapter.
					ch.from_line = multiLine ? lineIdx : lineIdx + 1;
					result.chapters.add(ch);
					linesSinceChapter = 0;
				}
				++lineIdx;
				++linesSinceChapter;
			}

			// the preface is dropped when the first chapter starts at the top
			if (result.chapters.size() > 1) {
				PagedTxtChapter first = result.chapters.get(1);
				// The first real chapter starts at line index 0 exactly when from_line is 1, or 0
				// for a cut heading; the preface is then removed and every page_idx shifts down by
				// one to match its new position.
				if (first.from_line == (first.not_add_line ? 0 : 1)) {
					result.chapters.remove(0);
					for (PagedTxtChapter c : result.chapters) {
						--c.page_idx;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, an unsupported charset included, becomes the error text, and onLoaded
			// then keeps the previous list.
			result.error = getString(R.string.msg_fail_to_load) + e;
		} finally {
			// The reader is closed on every path; it is still null when the parse ends before the
			// file is opened.
			IOUtils.closeReader(lnr);
		}
		return result;
	}
}

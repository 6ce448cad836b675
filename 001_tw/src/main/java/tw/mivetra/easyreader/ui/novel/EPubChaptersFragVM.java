/*
 * Loads an EPub's chapter list on the shared executor and derives read marks from its read logs.
 * getResult builds its MediatorLiveData on first call: chapters passed in are emitted at once as a
 * cached result, otherwise reload starts a load. Each load's result is posted to loadResults and
 * moved into result by onLoadResult, which swaps in the new chapters on success and emits null on
 * error. Marks map each log name holding a ~weakapp~ marker to the chapter path after it, and
 * removing logs deletes both the plain and the marked names.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.MyEpubReader;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

public class EPubChaptersFragVM extends BaseChaptersFragVM<EPubChapter> {
	
	private LiveData markedChapters;
	private MediatorLiveData result;
	/**
	 * Starts null; onLoadResult ignores null, so adding it as a source emits nothing until a load
	 * posts a result.
	 */
	private final MutableLiveData loadResults = new MutableLiveData<>(null);

	private List chapters;
	private final String folder;
	private final String path;
	private final LangUtils langUtils;


	public EPubChaptersFragVM(Application app, String folder, String path, List chapters,
							  MyDatabase db, PrefsHelper prefs, LangUtils langUtils) {
		super(app, db, prefs);
		this.chapters = chapters;
		this.folder = folder;
		this.path = path;
		this.langUtils = langUtils;
	}

	void selectChapter(int index) {
		if (index < 0) {
			return;
		}
		markSelected((EPubChapter) chapters.get(index), true);
	}

	@Override
	protected List getItems() {
		return this.chapters;
	}

	int indexOfChapter(EPubChapter chapter) {
		return chapters.indexOf(chapter);
	}

	@Override
	public String getItemKey(EPubChapter chapter) {
		return chapter.path;
	}

	@Override
	protected void filterChapters(List list, String keyword, List indexes) {
		// Matching is a case-insensitive substring test lowered with Locale.US, and indexes gets
		// positions in list; null chapters or names are skipped. Example: keyword "Ch" matches
		// "chapter 1" and adds 0 if it comes first.
		EPubChapter[] items = (EPubChapter[]) list.toArray(new EPubChapter[0]);
		for (int i = 0 ; i < items.length ; i++) {
			EPubChapter chapter = items[i];
			if (chapter == null || chapter.name == null) {
				continue;
			}
			String name = chapter.name;
			name = name.toLowerCase(Locale.US);
			if (name.contains(keyword.toLowerCase(Locale.US))) {
				indexes.add(i);
			}
		}

	}

	public LiveData getMarkedChapters() {
		return this.markedChapters;
	}

	/**
	 * The rows' read marks and bold unread titles follow the read-log display setting.
	 */
	public LiveData getShowMarks() {
		return getChapterNumberVisible();
	}

	public LiveData getBoldUnmarked() {
		return getChapterDateVisible();
	}

	/**
	 * The current chapter's mark, looked up by getChapterKey.
	 */
	public LiveData getLooping() {
		return getSelectedChapters();
	}

	public String getChapterKey(EPubChapter chapter) {
		return chapter == null ? null : getItemKey(chapter);
	}

	@Override
	protected void onInit() {
		super.onInit();
		LiveData readLogs;
		if (folder == null) {
			readLogs = database.localReadLogDao().observeLogsByPath(path);
		} else {
			readLogs = database.localReadLogDao().observeLog(folder, path);
		}

		this.markedChapters = Transformations.map(readLogs, (Function1) input -> {
			return parseWeakAppMarks((List) input);
		});
	}

	void confirmRemoveReadLogs() {
		final List list = getSelectedItems();
		NovelApp.getExecutor().execute(() -> removeReadLogs(list));
	}

	public String getChapterId(EPubChapter item) {
		return item.path;
	}

	private void removeReadLogs(List items) {
		List names = new ArrayList();
		EPubChapter c;
		for (Object o : items) {
			c = (EPubChapter) o;
			// Each chapter yields two names. Example: book "/b.epub" and chapter "c1.xhtml" give
			// "c1.xhtml" and "/b.epub~weakapp~c1.xhtml".
			names.add(c.path);
			// weakapp entries are stored with the book path as prefix
			names.add(this.path + "~weakapp~" + c.path);
		}
		if (!names.isEmpty()) {
			database.localReadLogDao().deleteLogsOfNames(path, names);
			showToast(getFormattedString(R.string.msg_remove_selected_chapters_readlogs_done,items.size()));
		}
		finishActionMode();
	}
	
	private void onLoadResult(EPubChaptersFrag.LoadDataResult r) {
		if (r == null) {
			return;
		}
		// Any delivered result clears the action-mode and busy flags; an error emits null so the
		// fragment keeps its list, and a success replaces chapters.
		setActionMode(false);
		setBusy(false);
		if (r.error) {
			result.setValue(null);
		} else {
			this.chapters = r.chapters;
			result.setValue(r);
		}
	}
	
	private static HashMap parseWeakAppMarks(List names) {
		HashMap marks = new HashMap<>();
		if (!names.isEmpty()) {
			String[] parts;
			for (String n : (List<String>) names) {
				// split drops trailing empty parts, so a name with no marker, or nothing after it,
				// gives one part and is skipped. Example: "/b.epub~weakapp~c1.xhtml" marks
				// "c1.xhtml"; a plain "c1.xhtml" marks nothing.
				parts = n.split("~weakapp~");
				if (parts.length == 1) {
					continue;
				}
				marks.put(parts[1], true);
			}
		}
		return marks;
	}
	
	LiveData getResult() {
		if (result == null) {
			result = new MediatorLiveData();
			result.addSource(loadResults, r -> onLoadResult((EPubChaptersFrag.LoadDataResult) r));
			// With no chapters from the host, a first load runs with done set, so busy is set;
			// otherwise the host's chapters are served as a cached result with no floors.
			if (chapters == null) {
				setLoading(false);
				reload(false, true);
			} else {
				EPubChaptersFrag.LoadDataResult r = new EPubChaptersFrag.LoadDataResult();
				r.fromCache = true;
				r.chapters = chapters;
				result.setValue(r);
			}
		}
		return result;
	}
	
	void reload(boolean lock, boolean done) {
		setActionMode(true);
		// Busy is set and the error cleared only when done is set and no chapters are held; lock
		// is passed on to the unzip step.
		boolean empty = (chapters == null || chapters.isEmpty());
		if (empty && done) {
			setBusy(true);
			setError(null);
		}
		NovelApp.getExecutor().execute(() -> loadChaptersAsync(lock));
	}
	
	private void loadChaptersAsync(boolean lock) {
		// Waits 350 ms, builds the result off the main thread and posts it; an error also sets the
		// message, falling back to the generic chapter-load string.
		SystemClock.sleep(350);
		EPubChaptersFrag.LoadDataResult r = buildLoadResult(lock);
		loadResults.postValue(r);
		if (r.error) {
			if (r.errorMessage == null) {
				setError(getString(R.string.msg_fail_to_load_chapter));
			} else {
				setError(r.errorMessage);
			}
		}
	}
	
	private EPubChaptersFrag.LoadDataResult buildLoadResult(boolean lock) {
		EPubChaptersFrag.LoadDataResult r = new EPubChaptersFrag.LoadDataResult();

		File file = new File(path);
		try {
			EPubUtils.unzip(getApplication(), file, lock);
			Book book = new MyEpubReader().readBook(getApplication(), path);
			Resource ncx = book.getNcxResource();
			if (ncx == null) {
				ncx = new Resource("toc.ncx");
				book.setNcxResource(ncx);
			}
			
			// Only the file name of the NCX href is kept. Example: "OEBPS/toc.ncx" becomes
			// "toc.ncx"; an href whose only slash sits at index 0 is kept whole.
			String href = ncx.getHref();
			if (href != null) {
				int n = href.lastIndexOf("/");
				if (n > 0) {
					href = href.substring(n + 1);
				}
			} else {
				href = "toc.ncx";
			}
			
			List chapters = EPubUtils.loadChapters(getApplication(), href, file);
			r.floors = new ArrayList<>();
			
			int count = chapters.size();
			EPubChapter ec;
			// Links each chapter to the next one's rpath, in loaded order, and leaves the last
			// unlinked. Example: A, B, C give A.rnpath = B.rpath and B.rnpath = C.rpath.
			for (int i = 0 ; i < count ; ){
				ec = (EPubChapter) chapters.get(i);
				i++;
				if (i < count) {
					ec.rnpath = ((EPubChapter) chapters.get(i)).rpath;
				}
			}
			
			EPubChapter c;
			
			List refs = book.getSpine().getSpineReferences();
			if (count > 0) {
				if (refs.isEmpty()) {
					r.chapters = chapters;
				} else {
					// Moves chapters into spine order: each spine entry takes the first chapter
					// whose normalized path ends with its href, and leftovers follow in loaded
					// order. Example: spine c2, c1 over c1, c2, notes gives c2, c1, notes.
					for (SpineReference ref : (List<SpineReference>) refs) {
						int size = chapters.size();
						for (int i = 0 ; i < size; i++) {
							c = (EPubChapter) chapters.get(i);
							String s = EPubUtils.normalizePath(c.path);
							if (s.endsWith(ref.getResource().getHref())) {
								chapters.remove(i);
								r.chapters.add(c);
								break;
							}
						}
					}
					if (!chapters.isEmpty()) {
						r.chapters.addAll(chapters);
					}
				}
			}
			
			List<TOCReference> tocRefs = book.getTableOfContents().getTocReferences();
			if (tocRefs != null && !tocRefs.isEmpty()) {
				if (refs.size() != 1) {
					// ignore if spine size not equals to 1
				} else {
					for (TOCReference ref : tocRefs) {
						collectTocFloors(Collections.singletonList(ref), 1, r);
					}
				}
			}
			
		} catch (Exception e) {
			r.error = true;
			r.errorMessage = e.toString();
		}
		
		if (!r.error) {
			// A book that yields no chapters is reported as an error rather than an empty success.
			if (r.chapters.isEmpty()) {
				r.error = true;
				r.errorMessage = getString(R.string.msg_fail_to_load_chapter);
			}
		}
		
		return r;
	}
	
	/**
	 * Only leaf entries become floors, and only those naming a file the book has. Nested entries
	 * are walked depth-first, so the floors keep table-of-contents order.
	 */
	private void collectTocFloors(List refs, int level, EPubChaptersFrag.LoadDataResult r) {
		if (refs == null) {
			return;
		}
		TOCReference ref;
		ContentFloor floor;
		boolean trans = prefs.isBig5();
		for (Object o : refs) {
			ref = (TOCReference) o;
			if (ref.getChildren().isEmpty() && ref.getResource() != null) {
				floor = new ContentFloor();
				floor.name = langUtils.convert(ref.getTitle(), trans);
				floor.anchor = EPubUtils.getAnchor(ref.getCompleteHref());
				r.floors.add(floor);
			} else {
				// A leaf without a resource also lands here and, having no children, adds nothing.
				collectTocFloors(ref.getChildren(), level + 1, r);
			}
		}
	}
}

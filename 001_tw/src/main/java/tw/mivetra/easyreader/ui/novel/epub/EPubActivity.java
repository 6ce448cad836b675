/*
 * Shows a local EPUB in a ViewPager whose page 0 is a chapter-list fragment and whose later pages
 * are chapter fragments drawn from a window of the chapter list that starts at an offset. On a
 * fresh start a loader fetches the saved read log and records the file in recent reading; its
 * result sets the chapter to resume and posts to a handler that rebuilds the pager. When the
 * chapters arrive, the activity either reopens the remembered chapter or shows the list. Each
 * chapter page shown saves progress on a background executor, and reaching the final chapter
 * offers the next file through a confirm dialog whose result is handled by a bus listener.
 */
package tw.mivetra.easyreader.ui.novel.epub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.LocalReadLogDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.databinding.ActivityEpubNovelBinding;
import tw.mivetra.easyreader.models.event.NavHelpEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.novel.MyFragmentStatePagerAdapter;
import tw.mivetra.easyreader.ui.novel.NovelAdActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class EPubActivity extends NovelAdActivity implements ViewPager.OnPageChangeListener,
		OnEPubListener, LoaderManager.LoaderCallbacks<LocalReadLog> {
	private static final String TAG = EPubActivity.class.getSimpleName();

	private String name;
	private String folder;
	private String path;
	/**
	 * Null until onChaptersLoaded delivers the full list.
	 */
	private List<EPubChapter> chapters = null;
	private List<ContentFloor> floors = null;

	private static final String NEXT_FILE_EVENT = TAG + "EV_NEXT_FILE";
	/**
	 * Null means there is no next file, so the end of the book shows a toast instead of a prompt.
	 */
	private String nextFilePath;

	/**
	 * Null means no row is cached yet, which makes saveProgress insert rather than update.
	 */
	private LocalReadLog readLog = null;
	private MyPageAdapter pageAdapter;

	private ActivityEpubNovelBinding binding;

    /**
     * Handles dialog results from the bus, matched by event tag so that results tagged for other
     * screens are ignored.
     */
    private class BusEventListener {
        @Subscribe
        public void onEvent(ConfirmDialog.Result e) {
            // Only a positive answer to the next-file prompt acts: the path goes back as the
            // activity result and the activity closes.
            if (NEXT_FILE_EVENT.equals(e.getEvent()) && e.isPositive()) {
                Intent intent = new Intent();
                intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_FILE_URL", nextFilePath);
                setResult(RESULT_OK, intent);
                // skip the transition animation
				overridePendingTransition(0, 0);
                finish();
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result e) {
			// The chosen index is only stored in preferences here.
			if (TEXT_ENCODING_EVENT.equals(e.getEvent())) {
                PrefsHelper ph = PrefsHelper.getInstance(EPubActivity.this);
                ph.setTextEncoding(e.getSelected());
			}
        }
    }

	private boolean deepLink;
	@Override
	protected boolean isDeepLink() {
		return deepLink;
	}

	@Override
	public Loader<LocalReadLog> onCreateLoader(int id, Bundle args) {
		// Used for the one loader started in onCreate; the id and args are not read.
		return new ReadLogLoader(this, name, path);
	}

	@Override
	public void onChaptersLoaded(List<EPubChapter> chapters, List<ContentFloor> newFloors, String nextFilePath) {
		this.chapters = chapters;
		this.floors = newFloors;
		this.nextFilePath = nextFilePath;
		boolean changed = false;
		// mPagePos above 0 means a chapter page was showing, so with a known chapter the pager is
		// rebuilt there, e.g. mPagePos 3 and mLastPageIdx 12 reopen chapter 12 on page 1;
		// otherwise the list page is shown.
		if (mPagePos > 0 && mLastPageIdx >= 0) {
			mPagePos = 0;
			changed = true;
			onChapterJumped(mLastPageIdx);
		} else {
			mPagePos = 0;
		}
		// onChapterJumped already set the items on a fresh adapter, so they are set here only on
		// the other path.
		if (!changed) {
			pageAdapter.setItems(this.chapters);
		}
	}

	@Override
	protected View inflateContentView() {
		binding = ActivityEpubNovelBinding.inflate(getLayoutInflater());
		return binding.getRoot();
	}

	@Override
	public void applyScrollSettings() {
		super.applyScrollSettings();
		PrefsHelper ph = PrefsHelper.getInstance(this);
		if (ph.isSwipeLocked()) {
			binding.content.pager.setScrollEnabled(false);
		}
	}

	protected String getNovelName() {
		return name;
	}

	@Override
	public boolean isDrawerOpen() {
		// True while page 0, the chapter list, is current.
		return mPagePos == 0;
	}

	@Override
	public void onContentReady() {
		int cur = binding.content.pager.getCurrentItem();
		// Page cur shows chapter offset + cur - 1, e.g. offset 10 and cur 3 give 12, the last of
		// 13 chapters; at the last chapter auto-scroll stops and the end is flagged, otherwise the
		// pager advances one page.
		if (pageToChapterIndex(cur) + 1 == chapters.size()) {
			// reached the last chapter
			onAutoScrollChanged(false);
			stopAutoScroll();
			setReachedEnd(true);
			// Deep-linked sessions stop at the last chapter without a next-file prompt.
			if (isDeepLink()) {
				return;
			}

			// The prompt appears only while the app is visible and prompts aren't suppressed; URIs
			// get their name from FileUtils, plain paths from File.
			if (NovelApp.isAppVisible() && !isNextPromptSuppressed()) {
				if (nextFilePath == null) {
					UiUtils.showToast(EPubActivity.this, R.string.msg_no_next_text);
				} else {
					String nextFileName;
					if (IOUtils.isUri(nextFilePath)) {
						nextFileName = FileUtils.getFileName(EPubActivity.this, IOUtils.toUri(nextFilePath));
					} else {
						File f = new File(nextFilePath);
						nextFileName = f.getName();
					}
					ConfirmDialog.Builder dialog = new ConfirmDialog.Builder(NEXT_FILE_EVENT);
					dialog.message(getString(R.string.msg_jump_to_next_text, nextFileName));
					ConfirmDialog.newInstance(dialog.build()).show(getSupportFragmentManager());
				}
			}
		} else {
			binding.content.pager.setCurrentItem(cur + 1);
		}
	}

	@Override
	public void hideNavigation() {
		binding.content.pager.setScrollEnabled(false);
	}

	@Override
	public List<EPubChapter> getChapters() {
		return chapters;
	}

	@Override
	public void e0(int pos) {
		updateMenu(pos == 0);
		if (pos == 0) {
			onTocShown();
		} else {
			int remains = pageAdapter.getLoadedCount() - (pos - 1);
			if (remains < 2) {
				pageAdapter.expand(5);
			}
			saveProgress(pos);
			setTocShown(false);
		}
		// Set after saving and the menu update, so saved state and isDrawerOpen follow the new
		// page.
		mPagePos = pos;
		onPageShown();
		refreshNavigation();
	}

	@Override
	public int getChapterIndex() {
		// The last saved or jumped-to chapter, -1 until one is known.
		return mLastPageIdx;
	}

	@Override
	protected boolean interceptBack() {
		// stop the auto-scroll
		// return to the TOC page
		if (!tocMode && PrefsUtils.isBackToToc(this)) {
			jumpToToc();
			return false;
		}
		return true;
	}

	@Override
	public void onChapterProgressChanged(int chapterPos) {
		int ch = PrefsUtils.getReadMarkMode(EPubActivity.this);
		// Mode 0 turns read marks off; otherwise the chapter is flagged, and positions outside the
		// list are ignored.
		if (ch == 0) {
			return;
		}
		if (chapters == null || chapters.isEmpty()) {
			return;
		}
		if (chapterPos >= 0 && chapterPos < chapters.size()) {
			EPubChapter chapter = chapters.get(chapterPos);
			chapter.hasLog = true;
		}
	}

	/**
	 * Tracks which drawer menu is inflated, starting with the chapter-list menu.
	 */
	private boolean tocMode = true;
    private void updateMenu(boolean b) {
		Menu menu = navigationView.getMenu();
        // XOR rebuilds the menu only when the wanted mode differs from the current one.
        if (tocMode ^ b) {
            menu.clear();
            if (b) {
                getMenuInflater().inflate(R.menu.drawer_paged_txt_novel_toc, menu);
            } else {
                getMenuInflater().inflate(R.menu.drawer_paged_txt_novel, menu);
            }
            onNavMenuReset();
        }
        tocMode = b;

        // The encoding item is hidden on every list-mode call, even without a rebuild.
        if (b) {
            UiUtils.setMenuItemVisible(menu, R.id.nav_menu_text_encoding, false);
        }
    }

	private int pageToChapterIndex(int page) {
		// Page 0 is the list, so page 1 with offset 4 shows chapter 4.
		return pageAdapter.getOffset() + page - 1;
	}

	private void jumpToToc() {
		stopAutoScroll();
		mPagePos = 0;
		resetPager();
		updateMenu(true);
		refreshNavigation();
		onTocShown();
	}

	/**
	 * A fresh adapter starts without the previous offset or items; one page is kept off-screen on
	 * each side.
	 */
	private void resetPager() {
		binding.content.pager.g();
		pageAdapter = new MyPageAdapter(getSupportFragmentManager(), name, folder, path);
		binding.content.pager.setAdapter(pageAdapter);
		binding.content.pager.setOffscreenPageLimit(1);
		binding.content.pager.c(this);
	}

	/**
	 * Read and written directly by the Icepick helper, so these can't be private; mLastPageIdx
	 * uses -1 for no chapter.
	 */
	int mPagePos = 0;
	boolean mHasLog = false;
	int mLastPageIdx = -1;

	@Override
	public void onLoadFinished(Loader<LocalReadLog> loader, LocalReadLog data) {
		// A found log sets the chapter to resume; the pager is then built through the handler
		// message, not inside this callback.
		getSupportLoaderManager().a(loader.getId());
		readLog = data;
		if (readLog != null) {
			mLastPageIdx = readLog.chapterIdx;
			mHasLog = true;
		}
		handler.sendEmptyMessage(0);
	}

	private void saveProgress(int page) {
		// Progress is updated in memory first and written on the executor; the first save builds
		// readLog and inserts, later ones update, both keyed on path twice, as ReadLogLoader
		// searches.
		EPubChapter chapter = pageAdapter.getItemAt(page - 1);
		int chapterIdx = pageToChapterIndex(page);
		mLastPageIdx = chapterIdx;
		File f = new File(path);
		if (readLog == null) {
			readLog = new LocalReadLog();
			readLog.folder = f.getParent();
			readLog.fileKey = path;
			readLog.path = path;
			readLog.chapterName = chapter.name;
			readLog.chapterIdx = chapterIdx;
			// The chapter and index are captured, so the write records this page even if another
			// page shows first.
			NovelApp.getExecutor().execute(() -> insertReadLog(chapter, chapterIdx));
		} else {
			readLog.chapterName = chapter.name;
			readLog.chapterIdx = chapterIdx;
			NovelApp.getExecutor().execute(() -> updateReadLog(chapter, chapterIdx));
		}
	}

	private void insertReadLog(EPubChapter chapter, int chapterIdx) {
		LocalReadLogDao dao = MyDatabase.getInstance(this).localReadLogDao();
		dao.insert(path, path, chapter.name, chapterIdx);
	}

	private void updateReadLog(EPubChapter chapter, int chapterIdx) {
		LocalReadLogDao dao = MyDatabase.getInstance(this).localReadLogDao();
		dao.update(path, path, chapter.name, chapterIdx);
	}

    private static class MyPageAdapter extends MyFragmentStatePagerAdapter<EPubChapter> {
		String name;
		String folder;
		String path;

		MyPageAdapter(FragmentManager fm, String name, String folder, String path) {
			super(fm, false);
			this.name = name;
			this.folder = folder;
			this.path = path;
		}

		/**
		 * Page 0 always builds the chapter-list fragment; page p builds a chapter fragment for
		 * item offset + p - 1 and passes that index as EXTRA_CHAPTER_POS.
		 */
		@Override
		public Fragment getItem(int pos) {
			Fragment fragment;
			Bundle arguments;
			int chindex;
			if (pos == 0) {
				arguments = new Bundle();
				arguments.putString("tw.mivetra.easyreader.extras.EXTRA_NAME", name);
				arguments.putString("tw.mivetra.easyreader.extras.EXTRA_FOLDER", folder);
				arguments.putString("tw.mivetra.easyreader.extras.EXTRA_PATH", path);
				arguments.putBoolean("tw.mivetra.easyreader.extras.EXTRA_CHECK_USER_VISIBLE", true);
				fragment = new EPubChaptersFrag();
				fragment.setArguments(arguments);
			} else {
				chindex = getOffset() + pos - 1;
				EPubChapter chapter = getItems().get(chindex);
				arguments = new Bundle();
				arguments.putString("tw.mivetra.easyreader.extras.EXTRA_PATH", path);
				arguments.putString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_NAME", chapter.name);
				arguments.putString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_URL", chapter.path);
				arguments.putStringArrayList("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_CPATHS", chapter.cpaths);
				arguments.putInt("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_POS", chindex);
				arguments.putBoolean("tw.mivetra.easyreader.extras.EXTRA_CHECK_USER_VISIBLE", true);
				fragment = new EPubNovelFrag();
				fragment.setArguments(arguments);
			}
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// The list fragment reports POSITION_UNCHANGED so it survives data changes; chapter
			// fragments follow the parent rule.
			if (object instanceof EPubChaptersFrag) {
				return POSITION_UNCHANGED;
			}
			return super.getItemPosition(object);
		}
    }

	@Override
	protected void onTtsServiceReady(TTSService ttsService) {
		getTtsService().setEPubContent(getNovelName(), path, chapters);
	}

	@Override
	protected void onNavHelp(NavHelpEvent e) {
		// Requests for the list are handled here; all other help actions go to the parent.
		if (e.toToc) {
			jumpToToc();
			return;
		}
		super.onNavHelp(e);
	}

	/**
	 * Looks the log up with path as both keys, then with a composite second key built from path,
	 * returning null if neither matches; it also adds the file to recent reading or touches its
	 * existing entry.
	 */
	private static class ReadLogLoader extends AbstractAsyncTaskLoader<LocalReadLog> {
		private final String name;
		private final String path;
		public ReadLogLoader(Context context, String name, String path) {
			super(context);
			this.name = name;
			this.path = path;
		}

		@Override
		public LocalReadLog loadInBackground() {
			LocalReadLogDao dao = MyDatabase.getInstance(getContext()).localReadLogDao();
			LocalReadLog log = dao.find(path, path);
			if (log == null) {
				log = MyDatabase.getInstance(getContext()).localReadLogDao().find(path, path + "~weakapp~" + path);
			}
			RecentReading recentReading = MyDatabase.getInstance(getContext()).recentReadingDao().find("LOCAL", path);
			if (recentReading == null) {
				MyDatabase.getInstance(getContext()).recentReadingDao().add(name, path);
			} else {
				MyDatabase.getInstance(getContext()).recentReadingDao().touch(recentReading.id);
			}
			return log;
		}
	}

	@Override
	public void onChapterJumped(int chapterIdx) {
		// Negative indices clamp to 0; index 7 gives offset 7 with five chapters loaded, and page
		// 1 shows chapter 7.
		if (chapterIdx < 0) {
			chapterIdx = 0;
		}
		mLastPageIdx = chapterIdx;
		resetPager();
		pageAdapter.setOffset(chapterIdx);
		pageAdapter.setItems(chapters);
		pageAdapter.expand(5);
		binding.content.pager.setCurrentItem(1);
		binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
	}

	@Override
	public void onAutoScrollChanged(boolean enabled) {
		super.onAutoScrollChanged(enabled);
		// Swipe follows the preference after any auto-scroll change.
		boolean scrollable = PrefsUtils.isSwipeEnabled(this);
		binding.content.pager.setScrollEnabled(scrollable);
	}

	private static final String TEXT_ENCODING_EVENT = TAG + "EV_TEXT_ENCODING";
	private void showEncodingDialog() {
		String[] options = getResources().getStringArray(R.array.encoding_options);
		ChoiceDialog.Builder builder = new ChoiceDialog.Builder(TEXT_ENCODING_EVENT, options);
		// Pre-selects the stored encoding; the answer returns tagged TEXT_ENCODING_EVENT to
		// BusEventListener.
		builder.selected(PrefsHelper.getInstance(this).getTextEncoding());
		ChoiceDialog dialog = ChoiceDialog.newInstance(builder.build());
		dialog.show(getSupportFragmentManager());
	}

	@Override
	protected void onNavMenuItem(int itemId) {
		// -1 carries no item; encoding and jump-to-list are handled here, all others by the
		// parent.
		if (itemId == -1) {
			return;
		}
		if (itemId == R.id.nav_menu_text_encoding) {
			showEncodingDialog();
			return;
		}
		if (itemId == R.id.nav_menu_jump_to_toc) {
			jumpToToc();
			return;
		}
		super.onNavMenuItem(itemId);
	}

	@Override
	public void restoreScroll() {
		super.restoreScroll();
		binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void b0(int state) {

	}

	@Override
	public void onLoaderReset(Loader<LocalReadLog> loader) {

	}

	@Override
	protected void onTtsEvent(TTSService.TTSServiceEvent e) {
		// A finished event takes the same path as content ending, advancing or doing the end
		// handling; handled events stop here.
		if (e.finished) {
			onContentReady();
			return;
		}
		if (e.handled) {
			return;
		}
		super.onTtsEvent(e);
	}

	@Override
	public void refreshScrollLock() {
		super.refreshScrollLock();
		// Swipe is forced off only when the screen is locked and the swipe-lock preference is set.
		if (isScreenLocked()) {
			PrefsHelper ph = PrefsHelper.getInstance(this);
			if (ph.isSwipeLocked()) {
				binding.content.pager.setScrollEnabled(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLifecycle().a(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
		Intent serviceIntent = getIntent();
		deepLink = serviceIntent.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", false);
		name = serviceIntent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_NAME");
		folder = serviceIntent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_FOLDER");
		path = serviceIntent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_PATH");

		// mHasLog can be true here only if saved state was restored into it; then a minimal
		// readLog is rebuilt so saveProgress updates instead of inserting.
		if (mHasLog && readLog == null) {
			readLog = new LocalReadLog();
			readLog.chapterIdx = mLastPageIdx;
		}

		// A fresh start loads the read log, which later builds the pager; after recreation the
		// pager is rebuilt at once.
		if (savedInstanceState == null) {
			getSupportLoaderManager().f(19123, null, this);
		} else {
			resetPager();
		}

		// Since tocMode starts true, only a restored chapter page rebuilds the menu.
		updateMenu(mPagePos == 0);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setTitle(name);
	}

	@Override
	public void q(ActionMode mode) {
		// Swipe is turned off after the parent handles this action mode.
		super.q(mode);
		binding.content.pager.setScrollEnabled(false);
	}

	@Override
	public void u(ActionMode mode) {
		// Swipe returns to the preference after the parent handles this action mode.
		super.u(mode);
		binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
	}

	private final Handler handler = new Handler(msg -> {
		// Messages arriving while finishing are left unhandled; otherwise each one rebuilds the
		// pager and reports it ready.
		if (isFinishing()) {
			return false;
		}
		resetPager();
		onPagerReady();
		return true;

	});

	@Override
	protected NovelBusCmd buildBusCmd() {
		// Page 0 yields a list command; a chapter page yields its chapter path, or null when the
		// adapter has no item there.
		NovelBusCmd cmd = new NovelBusCmd();
		int item = binding.content.pager.getCurrentItem();
		if (item == 0) {
			cmd.toc = true;
		} else {
			EPubChapter chapter = pageAdapter.getItemAt(item - 1);
			if (chapter == null) {
				return null;
			}
			cmd.chapterUrl = chapter.path;
		}
		return cmd;
	}

	private void stopAutoScroll() {
		// Does nothing when no command can be built for the current page.
		NovelBusCmd cmd = buildBusCmd();
		if (cmd == null) {
			return;
		}
		cmd.menuId = R.id.nav_menu_stop_auto_scroll;
		BusHelper.get().post(cmd);
	}
}

/*
 * Shows a local plain-text novel. A background loader picks a charset, either detected from the
 * bytes or set in preferences, and reads the file line by line into escaped, indented HTML, adding
 * numbered TTS anchors when TTS is on. It can convert the Chinese script and wraps the result in a
 * novel div, which the fragment then reads through dataResult. The loader also records the file in
 * recent readings, finds the next text file and loads any saved read log. As the reader moves,
 * onReadProgress inserts or updates that log on the app executor, and at the end of the text a
 * confirm dialog offers the next file, whose positive result finishes the activity with that
 * file's path.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.loader.content.Loader;

import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.mozilla.universalchardet.UniversalDetector;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class TxtNovelFrag extends BaseTxtNovelFrag {

	private static final String TAG = TxtNovelFrag.class.getSimpleName();
	/**
	 * Tags the next-text confirm dialog so the bus listener can ignore results that come from
	 * other dialogs.
	 */
	private static final String NEXT_TEXT_EVENT = TAG + "EV_NEXT_TXT";

	private String novelName;
	/**
	 * Set in onAttach and cleared in onDetach; showNextTextDialog dereferences it, so it must only
	 * run while the fragment is attached.
	 */
	private TxtNovelActivity activity;

	// opened from a deep link
	private boolean deepLink;

	/**
	 * novelPath is passed as both the id and the path of the new row; callers run this on the
	 * executor because it writes to the database.
	 */
	private void saveReadLog(int percent, int page, int pos) {
		MyDatabase.getInstance(getContext()).localReadLogDao().add(novelPath, novelPath, percent, page, pos);
	}

	private void updateReadLog(int percent, int page, int pos) {
		MyDatabase.getInstance(getContext()).localReadLogDao().updateProgress(novelPath, percent, page, pos);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that is not a TxtNovelActivity fails here with a ClassCastException.
		activity = (TxtNovelActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle; without one, the next line
		// throws.
		Bundle args = getArguments();
		novelName = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
		deepLink = args.getBoolean("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", false);
	}

	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The bus listener is bound to the view lifecycle, not the fragment's, with ON_RESUME
		// given to the observer.
		getViewLifecycleOwner().getLifecycle().a(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
		showLoading();
		restartLoader();
		updateTitle(novelName, true);
	}

	@Override
	protected void initContent() {
		stopAutoScroll(true);
		hideControls();

		clearContent();
		resetPages();
		showLoading();
		// Stops auto scroll and clears the shown pages and state before loader 0 runs again, so
		// stale pages never mix with the reloaded text.
		getLoaderManager().f(0, null, this);
	}

	@Override
	protected String[] splitContentPages(TxtContentDataResult result) {
		Context c = getContext();
		return BaseTxtNovelFrag.getTtsLines(c, result.lcr.data.url, result.lcr.data.content);
	}

	@Override
	protected String getNovelName() {
		return novelName;
	}

	@Override
	protected String getNovelUrl(boolean withExtra) {
		// withExtra is ignored; both forms return the same file path or content URI.
		return novelPath;
	}

	@Override
	protected void restartLoader() {
		getLoaderManager().f(0, null, this);
	}

	@Override
	protected Loader<TxtContentDataResult> onCreateLoader(int id, Bundle b) {
		// The folder is passed as the key used to find the next file, and each load also touches
		// the recent-reading list.
		return new DataLoader(getContext(), novelName, folder, novelPath, true);
	}

	@Override
	protected void onReadProgress(int curpage, int startPos, int endPos) {

		// Example: page 37 of 200 gives 3700 / 200 = 18.5, floored to 18. With zero pages the
		// float division gives NaN or Infinity, which cast to 0 or Integer.MAX_VALUE, and the
		// clamp keeps the result within 0 to 100.
		int dp = (int) Math.floor(curpage * 100.0F / getPageCount());
		if (dp > 100) {
			dp = 100;
		} else {
			dp = dp < 0 ? 0 : dp;
		}
		final int percent = dp;

		LocalReadLog rl = dataResult.lrl;

		if (rl == null) {
			// With no saved log, staying on the first page of a non-empty text writes nothing, so
			// merely opening a file leaves no read log.
			if (curpage == 0 && getPageCount() != 0) {
				return;
			}
			rl = new LocalReadLog();
			if (IOUtils.isContentUri(novelPath)) {
				// A content URI has no parent directory, so "x" is stored as dir, matching the
				// placeholder the loader uses when it looks the log up.
				rl.dir = "x";
			} else {
				rl.dir = new File(novelPath).getParent();
			}
			rl.id = rl.path = novelPath;
			rl.percent = percent;
			rl.page = curpage;
			rl.pos = startPos;
			// The in-memory log is updated at once, while the database write runs on the executor
			// with the captured values.
			NovelApp.getExecutor().execute(() -> saveReadLog(percent, curpage, startPos));
			dataResult.lrl = rl;
		} else {
			// An unchanged page and position is skipped to avoid a redundant database write.
			if (rl.page == curpage && rl.pos == startPos) {
				return;
			}
			rl.percent = percent;
			rl.page = curpage;
			rl.pos = startPos;
			NovelApp.getExecutor().execute(() -> updateReadLog(percent, curpage, startPos));
		}
	}

	@Override
	protected void handleBusCmd(BaseNovelActivity.NovelBusCmd evt) {
	    int id = evt.menuId;
	    // Auto scroll toggles here; menu ids not handled below fall through to the base class.
	    if (id == R.id.nav_menu_auto_scroll) {
	        if (!autoScrollEnabled) startAutoScroll(true);
	else stopAutoScroll(true);
	        return;
	    } else if (id == R.id.nav_menu_stop_auto_scroll) {
	        stopAutoScroll(true);
	        return;
	    } else if (id == R.id.nav_menu_refresh) {
	        reloadContent();
	        return;
	    }
	    super.handleBusCmd(evt);
	}

	@Override
	protected boolean isPagingEnabled() {
	    return false;
	}

	@Override
	protected boolean showNextTextDialog() {
		// Returns true on every path. The dialog is skipped when closing, before data arrives, for
		// deep links, after a failed load, while the app is hidden, or while the activity is
		// exiting.
		if (isClosing())
			return true;
		if (dataResult == null)
			return true;
		if (deepLink)
			return true;
		hideControls();
		if (dataResult.lcr.err) {
			return true;
		}
		if (!NovelApp.isAppVisible()) {
			return true;
		}
		if (activity.isExiting()) {
			return true;
		}

		if (dataResult.nextTxtFile == null) {
			UiUtils.showToast(getContext(), R.string.msg_no_next_text);
		} else {
			String text;
			// A content URI is shown by its display name, a file path by its last path segment.
			if (IOUtils.isContentUri(dataResult.nextTxtFile)) {
				text = FileUtils.getDisplayName(requireContext(), IOUtils.toUri(dataResult.nextTxtFile));
			} else {
				text = new File(dataResult.nextTxtFile).getName();
			}

			text = getString(R.string.msg_jump_to_next_text, text);
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(NEXT_TEXT_EVENT);
			builder.setMessage(text);
			ConfirmDialog.newInstance(builder.build()).show(getParentFragmentManager());
		}
		return true;
	}

	/**
	 * Being static, it holds no reference to the fragment; all of its inputs come in through the
	 * constructor.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<TxtContentDataResult> {
		private final String novelName;
		private final String novelKey;
		private final String filePath;
		boolean add2Recent;
		public DataLoader(Context c, String name, String key, String filePath, boolean add2Recent) {
			super(c);
			this.novelName = name;
			this.novelKey = key;
			this.filePath = filePath;
			this.add2Recent = add2Recent;
		}


		@Override
		public TxtContentDataResult loadInBackground() {
			final Context c = i();
			final Uri uri = Uri.parse(filePath);
			final TxtContentDataResult result = new TxtContentDataResult();
			// The url is set first so that error results also carry it.
			result.lcr.data.url = uri.toString();

			try {
				LangUtils langUtils = LangUtils.getInstance(c);
				PrefsHelper prefs = PrefsHelper.getInstance(c);
				boolean convert = prefs.isChineseConvertEnabled();
				boolean tc = prefs.useTraditionalChinese();

				if (add2Recent) {
					// An existing recent entry for this file under "LOCAL" only gets its time
					// updated, so the list gains no duplicates.
					RecentReading recentReading =  MyDatabase.getInstance(i()).recentReadingDao().find("LOCAL", filePath);
					if (recentReading == null) {
							// add to recents
							MyDatabase.getInstance(i()).recentReadingDao().add(novelName, filePath);
					} else {
							// update the existing entry
							MyDatabase.getInstance(i()).recentReadingDao().updateTime(recentReading.id);
					}
				}

				int encoding = PrefsHelper.getInstance(c).getTxtEncoding();
				StringBuilder content = new StringBuilder(4096);
				BufferedReader reader = null;

				String charset = null;
				try {
		        	// 0 means auto-detect and 1 to 4 pick a fixed charset; any other value leaves
		        	// charset null and takes the failure path below.
		        	switch (encoding) {
		        		case 0: {
		        			UniversalDetector detector = new UniversalDetector(null);
		        			InputStream fin = null;
		        			try {
		        				fin = IOUtils.openInputStream(c, filePath);
		        				byte[] buf = new byte[1024];
		        				int nread;
		        				// Feeds 1 KB chunks to the detector until the stream ends or
		        				// detector.d() returns true.
		        				while ((nread = fin.read(buf)) > 0 && !detector.d()) {
		        					detector.handleData(buf, 0, nread);
		        				}
		        				detector.a();
		        				charset = detector.b();
		        				detector.e();
		        			} finally {
		        				IOUtils.closeStream(fin);
		        			}
		        			break;
		        		}
		        		case 1:
		        			charset = "utf-8";
		        			break;
						case 2:
							charset = "big5";
							break;
						case 3:
							charset = "big5-hkscs";
							break;
						case 4:
							charset = "gbk";
							break;
						default:
		        	    	break;
		        	}

		        	// Returns early with an error result, so none of the text is read and the
		        	// next-file and read-log lookups are skipped.
		        	if (charset == null) {
		        		LoadContentResult lcr = result.lcr;
						lcr.err = true;
						final String text = c.getString(R.string.msg_fail_to_detect_encoding);
						if (tc) {
		                    lcr.data.content = "<div class='novel'>" + text + "</div>";
		                } else {
		                    lcr.data.content = "<div class='novel'>" + langUtils.convert(text, false) + "</div>";
		                }
		        	    return result;
		        	}

	            	InputStream in = IOUtils.openInputStream(c, filePath);
	            	// If the reader cannot be built, for example for an unsupported charset, the
	            	// stream is closed here because reader is still null and the finally block
	            	// cannot reach it.
	            	try {
	            		reader = new BufferedReader(new InputStreamReader(in, charset));
	            	} catch (IOException e) {
	            		IOUtils.closeStream(in);
	            		throw e;
	            	}

					String line;
					String lc;
	            	int i = 0;
	            	while ((line = reader.readLine()) != null) {
	            		// skip blank lines while no line has been counted yet
	            		if (line.trim().length() == 0 && i == 0) continue;
						lc = ToolUtils.escapeHtml(BaseTxtNovelFrag.normalizePunctuation(line));

						if (PrefsUtils.isTtsEnabled(c)) {
							// Each line becomes an anchor numbered by i. An empty line gets five
							// non-breaking spaces so its anchor still has visible content.
							content.append("<a class='tts' tl='").append(i).append("' name='rl_").append(i).append("'>");
							if (lc.length() == 0) {
								content.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
							} else {
								content.append(ToolUtils.getIndent(c)).append(lc);
							}
							content.append("</a><br/>");
							i++;
						} else {
							content.append(ToolUtils.getIndent(c)).append(lc).append("<br/>");
							i++;
						}

	            	} //while

					IOUtils.closeReader(reader);

					// make sure the content starts with a line break
					String t = content.toString();
					if (!t.replaceAll("&nbsp;| |\u3000", "").startsWith("<br")) {
						t = "<br>" + t;
					}

					if (convert) {
						// tc chooses the direction of the conversion.
						result.lcr.data.content = "<div class='novel'>" + langUtils.convert(t, tc) + "</div>";
					} else {
						result.lcr.data.content = "<div class='novel'>" + t + "</div>";
					}
	        	} catch (IOException | SecurityException error) {
	        		LoadContentResult lcr = result.lcr;
	            	lcr.err = true;
	            	final String text = c.getString(R.string.msg_fail_to_load);

	            	if (tc) {
	                    // The exception text is appended below the message, which is
	                    // script-converted only when traditional Chinese is off.
	                    lcr.data.content = "<div class='novel'>" + text + "<br/>" + error.toString() + "</div>";
	                } else {
	                    lcr.data.content = "<div class='novel'>" + langUtils.convert(text, false) + "<br/>" + error.toString() + "</div>";
	                }
	            } finally {
					IOUtils.closeReader(reader);
				}
			} finally {
				// Runs after every load, whether it succeeded or failed.
				System.gc();
			}

			// After a failed load, nextTxtFile and lrl stay unset, so the next-text dialog shows
			// nothing and the read log starts fresh.
			if (!result.lcr.err) {
				int lineLimit = PrefsUtils.getLineLimit(i());
				int charLimit = PrefsUtils.getCharLimit(i());
				result.nextTxtFile = MyDatabase.getInstance(i()).fileDao().getNextFile(filePath, novelKey, lineLimit, charLimit);

				String urlPath;
				// parent folder of the file, or a placeholder
				if (IOUtils.isContentUri(filePath)) {
					urlPath = "x";
				} else {
					urlPath = new File(filePath).getParent();
				}
				// getParent is null for a bare file name, so the lookup then uses the file alone.
				if (urlPath == null) {
					result.lrl = MyDatabase.getInstance(i()).localReadLogDao().findByFile(filePath, filePath);
				} else {
					result.lrl = MyDatabase.getInstance(i()).localReadLogDao().findByDirAndFile(urlPath, filePath, filePath);
				}
			}

			return result;
		}

	}

	private class BusEventListener {
		@Subscribe
		public void onEvent(ConfirmDialog.Result evt) {
			// Dialogs with other tags and negative answers are ignored.
			if (!NEXT_TEXT_EVENT.equals(evt.getEvent()))
				return;
			if (!evt.isPositive())
				return;

			Activity a = getActivity();
			Intent newi = new Intent();
			// The next file's path goes back to the caller as the result, and its exit animation
			// is suppressed before the activity finishes.
			newi.putExtra("tw.mivetra.easyreader.extras.EXTRA_FILE_URL", dataResult.nextTxtFile);
			a.setResult(Activity.RESULT_OK, newi);
			a.overridePendingTransition(0, 0);
			a.finish();
		}
	}

}

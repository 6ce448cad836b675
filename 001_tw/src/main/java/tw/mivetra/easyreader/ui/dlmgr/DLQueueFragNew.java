/*
 * Shows download queues in a recycler list, in one of two modes chosen by the novel URL argument.
 * Without a URL it shows one row per novel with its processing, paused and failed counts; with a
 * URL it shows one row per chapter of that novel with its status. A DataLoader queries the
 * download queue provider on a background thread, and onLoadFinished hands the resulting list to
 * MyAdapter. onResume attaches a content observer on the queue URI and the event bus, and onPause
 * detaches them; each observed change restarts loader 0. Menu and popup actions change queue rows
 * through DLQueuesHelper on a background thread.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.DLQueue;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.provider.DLQueuesHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.DownloadService;
import tw.mivetra.easyreader.ui.RecyclerLoaderFragment;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

public class DLQueueFragNew extends RecyclerLoaderFragment<List<DLQueue>, DLQueueFragNew.MyAdapter>{

	/**
	 * Column order matters, because loadQueues reads the per-chapter cursor by index: _id is 0,
	 * host 1, chaptername 2, chapterurl 3, status 4 and memo 5.
	 */
	private interface DLQueuesQuery {

		// @formatter:off
		String[] queueProjection = new String[]{
				"_id",
				"host",
				"chaptername",
				"chapterurl",
				"status",
				"memo"
		};

		// @formatter:on

	}

	/**
	 * loadQueues reads grouped rows by index, so index 4 fills processing_count, 5 fills
	 * paused_count and 6 fills failed_count; reordering these names would shift the counts.
	 */
	private interface DLGroupQueuesQuery {

		// @formatter:off
		String[] groupProjection = new String[]{
				"_id",
				"host",
				"novelname",
				"novelurl",
				"dl_queues_processing",
				"dl_queues_paused",
				"dl_queues_failed"
		};
		// @formatter:on

	}

	/**
	 * novelName and novelUrl come from the arguments. A null novelUrl selects the grouped view of
	 * all novels, and a null novelName makes the title fall back to the download manager string.
	 */
	private String novelName = null;
	private String novelUrl = null;
	/**
	 * True when the fragment is hosted by the activity; tapping a novel then swaps this fragment
	 * in place instead of starting a new activity.
	 */
	private boolean fromActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();

		if (args != null) {
			this.fromActivity = args.getBoolean("tw.mivetra.easyreader.EXTRA_FROM_ACTIVITY");
			this.novelName = args.getString("tw.mivetra.easyreader.NAME");
			this.novelUrl = args.getString("tw.mivetra.easyreader.URL");
		}

		// Needed so that onCreateOptionsMenu is called and the clear, pause, resume and retry all
		// items appear.
		setHasOptionsMenu(true);
	}

	@Override
	protected void initAdapter() {

		this.adapter = new MyAdapter();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupRecycler();

		// Loader id 0 is the only loader here. Restarting it replaces any existing loader 0, so
		// the list is queried again.
		getLoaderManager().restartLoader(0, null, this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (this.novelName == null) {
			setTitleResource(R.string.title_dl_mgr);
		} else {
			setTitleText(this.novelName);
		}

	}

	@Override
    protected void onVisibilityChanged(final boolean isVisibleToUser) {
		super.onVisibilityChanged(isVisibleToUser);
		// Only becoming visible triggers a reload; hiding the fragment keeps the current list.
		if (!isVisibleToUser) return;

		getLoaderManager().restartLoader(0, null, this);

	}

	@Override
	public void onPause() {

		// Pairs with onResume, so no reloads or bus events reach the fragment while it is paused.
		getContext().getContentResolver().unregisterContentObserver(this.contentObserver);

		BusHelper.getInstance().unregister(this);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		BusHelper.getInstance().register(this);

		final ContentResolver cr = getContext().getContentResolver();
		// notifyForDescendants is true, so changes to URIs below the queue URI also fire the
		// observer.
		cr.registerContentObserver(MyContract.DownloadQueues.CONTENT_URI, true, this.contentObserver);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.main_dlqueue, menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Each bulk action runs on a background thread and passes the current novelUrl, which is
		// null in grouped mode. Pause, resume and retry then start DownloadService; clear all does
		// not.
		int i = item.getItemId();
		switch (i) {
		case R.id.menu_clear_all:
			NovelApp.runInBackground(new Runnable() {
				@Override
				public void run() {
					final Context context = getContext();
					final DLQueuesHelper helper = new DLQueuesHelper(context);
					helper.clearAll(novelUrl);
				}
			});

			return true;
		case R.id.menu_pause_all:
			NovelApp.runInBackground(new Runnable() {
				@Override
				public void run() {
					final Context context = getContext();
					final DLQueuesHelper helper = new DLQueuesHelper(context);
					helper.pauseAll(novelUrl);
					DownloadService.start(context);
				}
			});

			return true;
		case R.id.menu_resume_all:
			NovelApp.runInBackground(new Runnable() {
				@Override
				public void run() {
					final Context context = getContext();
					final DLQueuesHelper helper = new DLQueuesHelper(context);
					helper.resumeAll(novelUrl);
					DownloadService.start(context);
				}
			});

			return true;
		case R.id.menu_retry_all:
			NovelApp.runInBackground(new Runnable() {
				@Override
				public void run() {
					final Context context = getContext();
					final DLQueuesHelper helper = new DLQueuesHelper(context);
					helper.retryAll(novelUrl);
					DownloadService.start(context);
				}
			});

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Bound to a main-looper Handler, so onChange runs on the UI thread, where the loader manager
	 * can be restarted.
	 */
	private final ContentObserver contentObserver = new ContentObserver(
			new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Delegates so that both callback forms share the same reload path.
			onChange(selfChange);
		}

		@Override
		public void onChange(final boolean selfChange) {

			// Changes that arrive while isReady is false are dropped instead of restarting the
			// loader.
			if ( !isReady() ){
				return;
			}

			getLoaderManager().restartLoader(0, null, DLQueueFragNew.this);

		}
	};

	@Override
	protected Loader<List<DLQueue>> createLoader(final int id, final Bundle extra) {
		// withDelay is true only while the adapter has no items. The first load therefore sleeps
		// 250 ms after querying, and later reloads return at once.
		DataLoader loader = new DataLoader(getContext(), this.novelUrl, this.adapter.isEmpty() );
		return loader;
	}

	@Override
	protected void onLoadFinished(final int id, final List<DLQueue> data) {

		((MyAdapter) this.adapter).setItems(data, true);

		// Checked after setItems, so the message reflects the new data rather than the previous
		// list.
		if (this.adapter.isEmpty()) {
			showMessage(getString(R.string.msg_no_download_queue), false);
		}

		showContent();

	}

	/**
	 * Loads either grouped or per-chapter rows off the main thread; novelUrl and withDelay are
	 * fixed when the loader is built.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<List<DLQueue>> {

		String novelUrl;
		boolean withDelay;

		public DataLoader(final Context context, String novelUrl, boolean withDelay) {
			super(context);
			this.novelUrl = novelUrl;
			this.withDelay = withDelay;
		}

		@Override
		public List<DLQueue> loadInBackground() {
			return loadQueues();
		}

		public List<DLQueue> loadQueues() {

			List<DLQueue> list = new ArrayList<>();
			ContentResolver cr = getContext().getContentResolver();

			Cursor c = null;
			// The reading loop below uses the same null test, so each branch pairs a projection
			// with the index reads that match it.
			if (novelUrl == null) {
				// one row per novel with the per-status counts
				c = cr.query(
						MyContract.DownloadQueues.getGroupedUri(),
						DLGroupQueuesQuery.groupProjection,
						null,
						null,
						"_id ASC");
			} else {
				c = cr.query(
						MyContract.DownloadQueues.CONTENT_URI,
						DLQueuesQuery.queueProjection,
						"novelurl=?",
						new String[]{ novelUrl },
						"_id ASC");
			}

			// A null cursor from the provider yields an empty list instead of an exception.
			if (c != null) {

				c.getCount();

				try {
					DLQueue item;

					if (novelUrl == null) {
						while (c.moveToNext()) {

							// Stops reading if the cursor is closed mid-iteration, keeping the
							// rows already added.
							if (c.isClosed()) break;

							item = new DLQueue();

							item._id = c.getInt(0);
							item.host = c.getString(1);
							item.novelname = c.getString(2);
							item.novelurl = c.getString(3);
							item.processing_count = c.getInt(4);
							item.paused_count = c.getInt(5);
							item.failed_count = c.getInt(6);
							// isGroup tells bindItem to show the counts instead of a chapter
							// status.
							item.isGroup = true;
							list.add(item);
						}
					} else {
						while (c.moveToNext()) {

							if (c.isClosed()) break;

							item = new DLQueue();
							item._id = c.getInt(0);
							item.host = c.getString(1);
							item.chaptername = c.getString(2);
							item.chapterurl = c.getString(3);
							item.status = c.getInt(4);
							item.memo = c.getString(5);
							item.isGroup = false;
							list.add(item);
						}
					}

				} finally {
					// Runs even if a column read throws, so the cursor is always closed.
					DBUtils.closeQuietly(c);
				}
			}

			// The sleep comes after the cursor is closed and only delays delivery of the list.
			if ( withDelay ){
				SystemClock.sleep(250);
			}

			return list;
		}
	}

	@Override
	protected void reload(final boolean forceChangeAdapter) {
		super.reload(forceChangeAdapter);

		// Sets the recycler up again after the base reload, then restarts loader 0 to refill it.
		setupRecycler();

		getLoaderManager().restartLoader(0, null, this);
	}

	@Subscribe
	public void onClickEvent(final ClickEvent event) {

		// Clicks only navigate in grouped mode; in per-chapter mode a row click does nothing here.
		if ( this.novelUrl != null ){
			return;
		}

		// The position may no longer match a row after a reload; a null item ends handling.
		final DLQueue item = (DLQueue) this.adapter.getItem(event.position);
		if (item == null) {
			return;
		}

		if ( this.fromActivity ){
			// The new instance receives only a name and a URL. Its fromActivity is therefore
			// false, and its non-null URL puts it in per-chapter mode.
			final Bundle args = new Bundle();
			args.putString("tw.mivetra.easyreader.NAME", item.novelname);
			args.putString("tw.mivetra.easyreader.URL", item.novelurl);

			final DLQueueFragNew dlqfn = new DLQueueFragNew();
			dlqfn.setArguments(args);

			// Replacing the fragment with a back stack entry lets Back return to the grouped list.
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, dlqfn)
					.addToBackStack(null)
					.commit();

		} else {
			// Outside the activity, this starts DLQueueActivity with the novel name, URL and site
			// host as extras.
			final Intent intent = new Intent(getContext(), DLQueueActivity.class);
			intent.putExtra("tw.mivetra.easyreader.NAME", item.novelname);
			intent.putExtra("tw.mivetra.easyreader.URL", item.novelurl);
			intent.putExtra("tw.mivetra.easyreader.SITE", item.host);
			startActivity(intent);
		}

	}

	@Subscribe
	public void onPopupEvent(final PopupEvent event) {

		final Context context = getContext();
		final PopupMenu popup = new PopupMenu(new ContextThemeWrapper(context, getPopupTheme()),
				event.view);

		// Grouped rows get novel-wide actions. Per-chapter rows get actions on a single queue
		// entry, filtered by its status.
		if ( this.novelUrl == null ){

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {

					// The row is looked up when the menu item is picked, not when the popup opens.
					final DLQueue queue = (DLQueue) adapter.getItem(event.position);
					if (queue == null) return true;

					int itemId = item.getItemId();
					switch (itemId) {
						case R.id.menu_clear_all:
							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									final DLQueuesHelper helper = new DLQueuesHelper(context);
									helper.clearNovel(queue.novelurl);
								}
							});

							break;
						case R.id.menu_pause_all:

							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									final DLQueuesHelper helper = new DLQueuesHelper(context);
									// Status 2 is paused, matching the per-chapter pause. Unlike
									// the options menu pause, this one does not start
									// DownloadService.
									helper.pauseNovel(queue.novelurl, 2);
								}
							});
							break;
						case R.id.menu_resume_all:

							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									final DLQueuesHelper helper = new DLQueuesHelper(context);
									// Resume and retry both reset the novel's entries to status 0
									// (idle) and then start DownloadService.
									helper.resumeNovel(queue.novelurl, 0);
									DownloadService.start(context);
								}
							});
							break;
						case R.id.menu_retry_all:
							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									final DLQueuesHelper helper = new DLQueuesHelper(context);
									helper.retryNovel(queue.novelurl, 0);
									DownloadService.start(context);
								}
							});

							break;
					}

					return true;
				}
			});

			popup.inflate(R.menu.dl_groupcontextmenu);

		} else {

			// Read once here to choose the visible menu items from its status; a null row shows no
			// popup at all.
			final DLQueue queue = (DLQueue) this.adapter.getItem(event.position);
			if (queue == null) return;

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Looked up again at click time, so the action uses the row now at that
					// position.
					final DLQueue queue = (DLQueue) DLQueueFragNew.this.adapter.getItem(event.position);
					if (queue == null) return false;

					switch (item.getItemId()) {
						case R.id.menu_open_in_browser:
							ToolUtils.openInBrowser(
									context,
									PluginsHelper.getInstance(context).getContentURL(queue.host, queue.chapterurl));
							return true;
						case R.id.menu_remove:

							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									DLQueuesHelper helper = new DLQueuesHelper(context);
									helper.remove(queue._id);
								}
							});

							return true;
						case R.id.menu_pause:

							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									DLQueuesHelper helper = new DLQueuesHelper(context);
									// Status 2 marks this single entry paused.
									helper.setStatus(queue._id, 2);
								}
							});

							return true;
						case R.id.menu_resume:
						// Resume and retry share one path: the entry goes back to status 0 (idle)
						// and DownloadService is started.
						case R.id.menu_retry:

							NovelApp.runInBackground(new Runnable() {
								@Override
								public void run() {
									Context context = getContext();
									DLQueuesHelper helper = new DLQueuesHelper(context);
									helper.setStatus(queue._id, 0);
									DownloadService.start(context);
								}
							});

							return true;
						case R.id.menu_feedback:

							final String title = "Feedback - " + getString(R.string.app_name);
							final String ver = Utils.getVersionName(context);
							final String extra1 = PrefsUtils.getFeedbackFlagA(context);
							final String extra2 = PrefsUtils.getFeedbackFlagT(context);
							final String dbver = PluginsHelper.getInstance(context).getVersion(false);

							final boolean hwa = PrefsHelper.getInstance(context).hwAcceleration();

							final String errorCodeStr = "";

							// The feedback body gathers the app version, the plugin database
							// version, device and Android details, the hardware acceleration and
							// feedback flags, then the novel and chapter names and URLs.
							final String info = "Ver: " + ver + "\n" +
									"Database: " + dbver + "\n" +
									"Product: " + Build.MANUFACTURER + " " + Build.PRODUCT + "\n" +
									"Android: " + Build.VERSION.RELEASE + "\n" +
									"SDK: " + Build.VERSION.SDK_INT + "\n" +
									"Extra: H:" + hwa + "/A:" + extra1 + "/T:" + extra2 + "\n" +
									"\n" +
									getString(R.string.msg_failed_to_download, errorCodeStr) + "\n" +
									novelName + " - " + novelUrl + "\n" +
									queue.chaptername + " - " + queue.chapterurl + "\n";

							AppUtils.sendFeedback(context, title, info);
							return true;
					}

					return false;
				}
			});

			popup.inflate(R.menu.dl_contextmenu);

			Menu menu = popup.getMenu();

			// Only the items listed for each status are made visible. Status 1 (running) matches
			// no case, so it changes none of them.
			switch (queue.status) {
				case -1: // failed
					UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
					UiUtils.setMenuItemVisible(menu, R.id.menu_retry, true);
					break;
				case 0: // idle
					UiUtils.setMenuItemVisible(menu, R.id.menu_pause, true);
					UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
					break;
				case 2: // paused
					UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
					UiUtils.setMenuItemVisible(menu, R.id.menu_resume, true);
					break;
				case 3: // completed
					UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
					break;
			}
		}

		popup.show();

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_recyclerview;
	}

	static class ViewHolder extends MyRecyclerViewHolder<DLQueue> {

		@Bind(R.id.sitename)
		TextView sitename;
		@Bind(R.id.title)
		TextView title;
		@Bind(R.id.msg)
		TextView content;
		@Bind(R.id.progress)
		View progress;
		@Bind(R.id.more_options)
		View more;
		/**
		 * Runnable built around the more button and posted on each bind.
		 */
		TouchDelegateRunnable touchDelegate;

		ViewHolder(final View rootView) {
			super(rootView);

			// more is used right after super, so it must already be bound by that point.
			more.setOnClickListener(this);
			touchDelegate = new TouchDelegateRunnable(more);
		}

		@Override
		protected boolean onViewClick(View v) {
			// Only the more button is handled: it posts a PopupEvent with the adapter position and
			// anchor view. The click is consumed even when shouldIgnoreClick drops it.
			if(v.getId()==R.id.more_options) {
				if (!shouldIgnoreClick()) {
					BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), v));
				}
				return true;
			}

			return false;
		}
	}

	static class MyAdapter extends MyRecyclerAdapter {

		MyAdapter() {
			super(false);
		}

		protected ViewHolder inflateItem(final ViewGroup parent, final int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_dl_queue,
					parent,
					false);
			return new ViewHolder(view);
		}

		protected void bindItem(ViewHolder holder, DLQueue item, int position ) {
			Context context = holder.getContext();

			// Holders are recycled, so the status icon and progress indicator are cleared before
			// each bind, and only the matching status sets them again.
			holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.progress.setVisibility(View.INVISIBLE);

			if ( item.isGroup ){

				holder.sitename.setText(PluginsHelper.getInstance(context).getNovelSiteName(item.host));
				holder.title.setText(item.novelname);
				// running / paused / failed counts
				String s = "<b><font color='#01DF01'>" + item.processing_count + "</font></b>"
						+ " / <b><font color='#FF8000'>" + item.paused_count + "</font></b>"
						+ " / <b><font color='#FF0000'>" + item.failed_count + "</font></b>";

				// The counts string is HTML, with each count bold in its own color; for example, 3
				// / 1 / 0 means 3 processing, 1 paused and 0 failed.
				holder.content.setText(UiUtils.fromHtml(s));

			} else {

				holder.sitename.setVisibility(View.GONE);
				holder.title.setText(item.chaptername);

				switch (item.status) {
					case -1: // failed
						// A failed entry shows its stored memo when there is one, and the generic
						// failed label otherwise.
						if (TextUtils.isEmpty(item.memo)) {
							holder.content.setText(R.string.label_download_failed);
						} else {
							holder.content.setText(item.memo);
						}
						holder.title.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_error, 0, 0, 0);
						break;
					case 0: // idle
						holder.content.setText(R.string.label_download_idle);
						break;
					case 1: // running
						holder.content.setText(R.string.label_download_running);
						holder.progress.setVisibility(View.VISIBLE);
						break;
					case 2: // paused
						holder.content.setText(R.string.label_download_paused);
						holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
						break;
					case 3: // completed
						holder.content.setText(R.string.label_download_completed);
						break;
				}

			}

			// Queued on the row view instead of run now, so the delegate is applied after this
			// bind returns.
			holder.itemView.post(holder.touchDelegate);
		}

		@Override
		protected void bindViewHolder(RecyclerView.ViewHolder holder, Object item, int position) {
			// These adapter hooks cast to the concrete holder and DLQueue types and forward to
			// inflateItem and bindItem.
			bindItem((ViewHolder)holder, (DLQueue)item,position);
		}

		@Override
		protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			return inflateItem(parent,viewType);
		}

	}

}

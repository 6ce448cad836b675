/*
 * Shows download queues in a RecyclerView in one of two modes. With no novel URL in the arguments,
 * each row is a novel with its counts of processing, paused and failed chapters; with a URL, each
 * row is a chapter of that novel with its status. A background loader queries the content provider
 * at view creation, on refresh, on reload and on provider changes, and onLoadFinished hands the
 * list to the adapter. ClickEvent and PopupEvent arrive over the bus: a group tap opens that
 * novel's own list, and popup and options-menu actions change queue rows through DLQueuesHelper on
 * an AsyncTask. Several of those actions then start DownloadService with command value 1. The
 * observer and the bus subscription exist only between onResume and onPause.
 */
package tw.mivetra.easyreader.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.loader.content.Loader;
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

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.DLQueue;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.DownloadService;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.DLQueuesHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * manage all or specific download queues
 *
 */
public class DLQueueFragNew
		extends RecyclerLoaderFragment<List<DLQueue>, DLQueueFragNew.MyAdapter> {

	/**
	 * queryQueues reads these columns by index: 0 id, 1 host, 2 chapter name, 3 chapter URL, 4
	 * status, 5 memo. Reordering them needs the same change there.
	 */
	private interface DLQueuesQuery {
		String[] queueColumns = {
				"_id",
				"host",
				"chaptername",
				"chapterurl",
				"status",
				"memo"
		};
	}

	/**
	 * This projection is used with the group URI. Indices 4 to 6 become processing_count,
	 * paused_count and failed_count, so the order must stay in step with queryQueues.
	 */
	private interface DLGroupQueuesQuery {
		String[] groupColumns = {
				"_id",
				"host",
				"novelname",
				"novelurl",
				"dl_queues_processing",
				"dl_queues_paused",
				"dl_queues_failed"
		};
	}

	/**
	 * One holder type serves both group rows and chapter rows. Here only the overflow button is
	 * given this holder as its click listener.
	 */
	static class ViewHolder extends MyRecyclerViewHolder<DLQueue> {

		@Bind(R.id.sitename)			TextView sitename;
		@Bind(R.id.title)				TextView title;
		@Bind(R.id.msg)					TextView content;
		@Bind(R.id.progress)			View progress;
		@Bind(R.id.more_options)		View more;

		TouchDelegateRunnable touchDelegate;

		ViewHolder(View itemView) {
			super(itemView);
			more.setOnClickListener(this);
			// Kept as a field so that bindQueueItem can post the same runnable on every bind.
			touchDelegate = new TouchDelegateRunnable(more);
		}

		@Override
		protected boolean onViewClick(View v) {
			switch (v.getId()) {
				case R.id.more_options:
					// The tap is consumed even when clicks are disabled; only the PopupEvent is
					// skipped. The event carries the adapter position and the button, which serves
					// as the popup anchor.
					if (!isClickDisabled()) {
						BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), v));
					}
					return true;
			}

			return false;
		}

	}

	/**
	 * Every item set on this adapter is cast to DLQueue on bind, so all items must be DLQueue
	 * objects.
	 */
	static class MyAdapter extends MyRecyclerAdapter {

		@Override
		protected MyRecyclerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			return newViewHolder(parent, viewType);
		}

		@Override
		protected void onBindViewHolder(MyRecyclerViewHolder holder, Object item, int position) {
			bindQueueItem((DLQueueFragNew.ViewHolder) holder, (DLQueue) item, position);
		}

		protected ViewHolder newViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_dl_queue, parent, false);
			return new ViewHolder(view);
		}

		/**
		 * Holders are reused, so the title icon and the progress view are reset before either
		 * branch sets them. A chapter row shows progress only for status 1.
		 */
		protected void bindQueueItem(ViewHolder holder, DLQueue bean, int position) {
			Context context = holder.getContext();
			holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.progress.setVisibility(View.INVISIBLE);
			String sitename = PluginsHelper.getSiteName(context, bean.host);

			// If PluginsHelper finds no site name for the host, the unknown-site label is shown
			// instead.
			if (sitename == null) {
				sitename = context.getString(R.string.label_unknown_site);
			}

			if (bean.isGroup) {
				holder.sitename.setText(sitename);
				holder.title.setText(bean.novelname);

				// Builds the counts as bold colored HTML in the order processing / paused /
				// failed. For example, counts 3, 1 and 0 give "3 / 1 / 0" in green, orange and
				// red.
				String count =
						"<b><font color='#01DF01'>" + bean.processing_count + "</font></b>"
								+ " / "
								+ "<b><font color='#FF8000'>" + bean.paused_count + "</font></b>"
								+ " / "
								+ "<b><font color='#FF0000'>" + bean.failed_count + "</font></b>";
				holder.content.setText(UiUtils.fromHtml(count));
			} else {
				// Chapter rows hide the site name, because every row in this list shares one novel
				// URL.
				holder.sitename.setVisibility(View.GONE);
				holder.title.setText(bean.chaptername);

				switch (bean.status) {
					case 0:
						holder.content.setText(R.string.label_download_idle);
						break;

					case 1:
						holder.content.setText(R.string.label_download_running);
						holder.progress.setVisibility(View.VISIBLE);
						break;

					case 2:
						holder.content.setText(R.string.label_download_paused);
						holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
						break;

					case -1:
						// A failed row shows its stored memo, falling back to the generic failed
						// label when the memo is null or empty.
						if (TextUtils.isEmpty(bean.memo)) {
							holder.content.setText(R.string.label_download_failed);
						} else {
							holder.content.setText(bean.memo);
						}
						holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error, 0, 0, 0);
						break;

					case 3:
						holder.content.setText(R.string.label_download_completed);
						break;

				}

			}

			// Posting to the item view runs the touch delegate later on the main thread, after
			// this bind has returned.
			holder.itemView.post(holder.touchDelegate);
		}
	}

	/**
	 * Null in the all-novels view. When set from the arguments, it serves as the title, the loader
	 * filter and the argument to the helper.
	 */
	private String novelName = null;
	private String novelUrl = null;

	/**
	 * True when the fragment runs inside the download activity. In that case a group tap pushes a
	 * new fragment instead of starting another activity.
	 */
	private boolean fromDlActivity = false;

	@Override
	protected Loader<List<DLQueue>> createLoader(int id, Bundle args) {
		// delayLoad is true only while the adapter has no items; it makes the loader sleep 150 ms
		// before returning.
		return new DataLoader(getContext(), novelUrl, adapter.isEmpty());
	}

	@Override
	protected void onLoadFinished(int id, List<DLQueue> data) {
		// The empty message is decided after the new items are set, so it reflects the new list.
		// updateEmptyState runs in both cases.
		adapter.setItems(data);
		if (adapter.isEmpty()) {
			showEmptyMessage(getString(R.string.msg_no_download_queue), false);
		}
		updateEmptyState();
	}

	@Override
	protected void onRefreshStateChanged(boolean refresh) {
		super.onRefreshStateChanged(refresh);
		// Only the start of a refresh restarts the loader; its end triggers nothing extra here.
		if (refresh) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	protected void onReload(boolean userRequested) {
		super.onReload(userRequested);
		// Clearing the adapter first means the new loader sees an empty adapter, so its result is
		// held back by 150 ms.
		resetAdapter();
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_recyclerview;
	}

	@Override
	protected void createAdapter() {
		adapter = new MyAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a novel name, the general download manager title is shown.
		if (novelName == null) {
			setTitleRes(R.string.title_dl_mgr);
		} else {
			setTitleText(novelName);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		Bundle args = getArguments();
		// With no arguments, all three fields keep their defaults, which produces the grouped list
		// of every novel.
		if (args != null) {
			fromDlActivity = args.getBoolean("tw.mivetra.easyreader.EXTRA_FROM_DL_ACTIVITY");
			novelName = args.getString("tw.mivetra.easyreader.NAME");
			novelUrl = args.getString("tw.mivetra.easyreader.URL");

		}

		setHasOptionsMenu(true);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On every view creation the adapter is cleared and the loader restarted, so the data is
		// queried anew.
		resetAdapter();
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.main_dlqueue, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each bulk action runs DLQueuesHelper off the main thread with novelUrl as its argument,
		// and novelUrl is null in the grouped view. Pause, resume and retry then start
		// DownloadService with command value 1; clear starts nothing.
		switch (item.getItemId()) {
			case R.id.menu_pause_all:
				new AsyncTask<String, Void, Void>() {

					@Override
					protected Void doInBackground(String... args) {
						DLQueuesHelper helper = new DLQueuesHelper(getActivity());
						helper.pauseQueues(args[0]);
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						// onPostExecute runs on the main thread only after doInBackground has
						// finished, so the service starts after the queue rows have changed.
						Intent intent = new Intent(getActivity(), DownloadService.class);
						intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
						getActivity().startService(intent);
					}
				}.execute(novelUrl);
				return true;

			case R.id.menu_resume_all:
				new AsyncTask<String, Void, Void>() {

					@Override
					protected Void doInBackground(String... args) {
						DLQueuesHelper helper = new DLQueuesHelper(getActivity());
						helper.resumeQueues(args[0]);
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						Intent intent = new Intent(getActivity(), DownloadService.class);
						intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
						getActivity().startService(intent);
					}
				}.execute(novelUrl);
				return true;

			case R.id.menu_retry_all:
				new AsyncTask<String, Void, Void>() {

					@Override
					protected Void doInBackground(String... args) {
						DLQueuesHelper helper = new DLQueuesHelper(getActivity());
						helper.retryQueues(args[0]);
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						Intent intent = new Intent(getActivity(), DownloadService.class);
						intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
						getActivity().startService(intent);
					}
				}.execute(novelUrl);
				return true;

			case R.id.menu_clear_all:
				new AsyncTask<String, Void, Void>() {

					@Override
					protected Void doInBackground(String... args) {
						DLQueuesHelper helper = new DLQueuesHelper(getActivity());
						helper.clearQueues(args[0]);
						return null;
					}

				}.execute(novelUrl);
				return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Subscribe
	public void onClickEvent(ClickEvent evt) {
		// group item
		if (novelUrl == null) {
			// Taps are acted on only in the grouped view. The row is looked up at the event's
			// position in the adapter as it stands when the event arrives.
			DLQueue bean = (DLQueue) adapter.getItem(evt.position);
			// Inside the download activity, the novel's list replaces this fragment in
			// fragment_container and is added to the back stack. Elsewhere, a DLQueueActivity is
			// started with the same name and URL.
			if (fromDlActivity) {
				Bundle args = new Bundle();
				args.putString("tw.mivetra.easyreader.NAME", bean.novelname);
				args.putString("tw.mivetra.easyreader.URL", bean.novelurl);

				DLQueueFragNew dlqfn = new DLQueueFragNew();
				dlqfn.setArguments(args);

				getFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, dlqfn)
						.addToBackStack(null)
						.commit();
			} else {
				Intent intent = new Intent(getContext(), DLQueueActivity.class);
				intent.putExtra("tw.mivetra.easyreader.NAME", bean.novelname);
				intent.putExtra("tw.mivetra.easyreader.URL", bean.novelurl);
				startActivity(intent);
			}
		}
	}

	@Subscribe
	public void onPopupEvent(final PopupEvent evt) {
		final Context ctx = getContext();
		// The popup uses the context wrapped with getPopupThemeId and is anchored to the tapped
		// overflow button.
		PopupMenu menu = new PopupMenu(new ContextThemeWrapper(ctx, getPopupThemeId()), evt.anchor);
		if (novelUrl == null) {
			// group item
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					// The row is read when a menu entry is chosen, at the position carried by the
					// event.
					DLQueue bean = (DLQueue) adapter.getItem(evt.position);

					switch (item.getItemId()) {
						case R.id.menu_pause_all:
							new AsyncTask<String, Void, Void>() {

								@Override
								protected Void doInBackground(String... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									// Pausing a novel passes 2 and starts no service. Resume and
									// retry pass 0 and then start DownloadService.
									helper.pauseNovelQueues(args[0], 2);
									return null;
								}

							}.execute(bean.novelurl);
							return true;

						case R.id.menu_resume_all:
							new AsyncTask<String, Void, Void>() {

								@Override
								protected Void doInBackground(String... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									helper.resumeNovelQueues(args[0], 0);
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									Intent intent = new Intent(ctx, DownloadService.class);
									intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
									ctx.startService(intent);
								}
							}.execute(bean.novelurl);
							return true;

						case R.id.menu_retry_all:
							new AsyncTask<String, Void, Void>() {

								@Override
								protected Void doInBackground(String... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									helper.retryNovelQueues(args[0], 0);
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									Intent intent = new Intent(ctx, DownloadService.class);
									intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
									ctx.startService(intent);
								}
							}.execute(bean.novelurl);
							return true;

						case R.id.menu_clear_all:
							new AsyncTask<String, Void, Void>() {

								@Override
								protected Void doInBackground(String... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									helper.removeNovelQueues(args[0]);
									return null;
								}

							}.execute(bean.novelurl);
							return true;
					}
					// The group listener consumes every selection, including ids not listed above.
					return true;

				}
			});

			menu.inflate(R.menu.dl_groupcontextmenu);
		} else {
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					DLQueue bean = (DLQueue) adapter.getItem(evt.position);

					switch (item.getItemId()) {
						case R.id.menu_pause:
							new AsyncTask<Integer, Void, Void>() {

								@Override
								protected Void doInBackground(Integer... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									// A single chapter is paused by setting the status of its row,
									// found by _id, to 2.
									helper.updateStatus(args[0], 2);
									return null;
								}

							}.execute(bean._id);
							return true;

						case R.id.menu_remove:
							new AsyncTask<Integer, Void, Void>() {

								@Override
								protected Void doInBackground(Integer... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									helper.removeQueue(args[0]);
									return null;
								}

							}.execute(bean._id);
							return true;

						// Resume and retry share one path: the status goes back to 0, which
						// bindQueueItem labels idle, and then the service is started.
						case R.id.menu_resume:
						case R.id.menu_retry:
							new AsyncTask<Integer, Void, Void>() {

								@Override
								protected Void doInBackground(Integer... args) {
									DLQueuesHelper helper = new DLQueuesHelper(ctx);
									helper.updateStatus(args[0], 0);
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									Intent intent = new Intent(ctx, DownloadService.class);
									intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
									ctx.startService(intent);
								}
							}.execute(bean._id);
							return true;
					}

					// Ids not handled above return false, unlike in the group listener.
					return false;
				}
			});

            menu.inflate(R.menu.dl_contextmenu);
            Menu m = menu.getMenu();
            DLQueue bean = (DLQueue) adapter.getItem(evt.position);
            // Menu entries are made visible by status: 0 shows pause and remove, -1 shows remove
            // and retry, 2 shows remove and resume, and 3 shows remove only. Status 1 makes none
            // visible here.
            switch (bean.status) {
                case 0:
                    UiUtils.setMenuItemVisible(m, R.id.menu_pause, true);
                    UiUtils.setMenuItemVisible(m, R.id.menu_remove, true);
                    break;

                case -1:
                    UiUtils.setMenuItemVisible(m, R.id.menu_remove, true);
                    UiUtils.setMenuItemVisible(m, R.id.menu_retry, true);
                    break;

                case 2:
                    UiUtils.setMenuItemVisible(m, R.id.menu_remove, true);
                    UiUtils.setMenuItemVisible(m, R.id.menu_resume, true);
                    break;

                case 3:
                    UiUtils.setMenuItemVisible(m, R.id.menu_remove, true);
                    break;
            }
            menu.show();
		}

        menu.show();
	}

    /**
     * Loads DLQueue rows off the main thread. Whether novelUrl is null decides between the grouped
     * query and the per-novel query.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader {

        String novelUrl;
        boolean delayLoad;

        public DataLoader(Context context, String novelUrl, boolean delayLoad) {
            super(context);
            this.novelUrl = novelUrl;
            this.delayLoad = delayLoad;
        }

        @Override
        public Object loadInBackground() {
            return queryQueues();
        }

        public List<DLQueue> queryQueues() {

            List<DLQueue> queues = new ArrayList<>();
            ContentResolver cr = getAppContext().getContentResolver();
            Cursor cursor = null;

            // Both queries sort by _id ascending. The per-novel query filters on novelurl with a
            // bound argument.
            if (novelUrl == null) {
                cursor = cr.query(
                        MyContract.DownloadQueues.buildGroupUri(),
                        DLGroupQueuesQuery.groupColumns,
                        null,
                        null,
                        "_id ASC");
            } else {
                cursor = cr.query(
                        MyContract.DownloadQueues.CONTENT_URI,
                        DLQueuesQuery.queueColumns,
                        "novelurl=?",
                        new String[]{novelUrl},
                        "_id ASC");
            }

            // A null cursor yields an empty list. Otherwise the cursor is closed in the finally
            // block, even if reading a row throws.
            if (cursor != null) {
                cursor.getCount();
                try {
                    if (novelUrl == null) {
                        while (cursor.moveToNext()) {
                            // If the cursor is closed during iteration, reading stops and the rows
                            // read so far are returned.
                            if (cursor.isClosed()) {
                                break;
                            }
                            DLQueue queue = new DLQueue();
                            queue._id = cursor.getInt(0);
                            queue.host = cursor.getString(1);
                            queue.novelname = cursor.getString(2);
                            queue.novelurl = cursor.getString(3);
                            queue.processing_count = cursor.getInt(4);
                            queue.paused_count = cursor.getInt(5);
                            queue.failed_count = cursor.getInt(6);
                            // isGroup decides which branch bindQueueItem takes for this row.
                            queue.isGroup = true;
                            queues.add(queue);
                        }
                    } else {
                        while (cursor.moveToNext()) {
                            if (cursor.isClosed()) {
                                break;
                            }

                            DLQueue queue = new DLQueue();
                            queue._id = cursor.getInt(0);
                            queue.host = cursor.getString(1);
                            queue.chaptername = cursor.getString(2);
                            queue.chapterurl = cursor.getString(3);
                            queue.status = cursor.getInt(4);
                            queue.memo = cursor.getString(5);
                            queue.isGroup = false;
                            queues.add(queue);
                        }
                    }
				}
				finally {
					DBUtils.closeCursor(cursor);
				}
			}

			// This is where the delay set at loader creation is applied: SystemClock.sleep blocks
			// the loader thread for 150 ms.
			if (delayLoad) {
				SystemClock.sleep(150);
			}

			return queues;
		}

	}

    /**
     * The handler uses the main looper, so restartLoader is called on the main thread. A provider
     * change reloads only while the fragment is visible to the user.
     */
    private final ContentObserver queueObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
		public void onChange(boolean selfChange) {
			if (isVisibleToUser()) {
				getLoaderManager().restartLoader(0, null, DLQueueFragNew.this);
			}
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}

	};

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops provider changes and bus events from reaching a
        // paused fragment.
        getContext().getContentResolver().unregisterContentObserver(queueObserver);
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);
        // notifyForDescendants is true, so changes to URIs below the queue content URI also reach
        // the observer.
        getContext().getContentResolver()
                .registerContentObserver(MyContract.DownloadQueues.CONTENT_URI, true, queueObserver);

    }

}

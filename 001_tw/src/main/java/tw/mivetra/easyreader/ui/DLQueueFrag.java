/*
 * Lists download-queue rows from the content provider in one of two modes, chosen in onCreate from
 * the arguments. With no novel URL, loader 1 reads one grouped row per novel with processing,
 * paused and failed counts. With a URL, loader 2 reads that novel's chapter rows with status and
 * memo. The loader id doubles as the adapter mode, so createLoader, bindView, onClick and the row
 * popup menus all branch on the same 1 or 2. Row and options-menu actions run DLQueuesHelper
 * updates in AsyncTasks off the UI thread, and resume or retry actions start DownloadService
 * afterwards. Clicking a grouped row pushes another instance of this fragment for that novel.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.DownloadService;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.DLQueuesHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * shows the download queues, grouped by novel or for a single novel
 */
public class DLQueueFrag extends ListViewFragment<Cursor>
{

    /**
     * Title shown when a single novel's queues are listed; when it is null, onActivityCreated
     * falls back to the download manager title.
     */
    private String novelName = null;

	/**
	 * Read from the arguments in onCreate. Null selects grouped mode (loader 1); a value selects
	 * the per-novel chapter list (loader 2) and is the only selection argument of that query.
	 */
	private String novelUrl = null;

	private MyAdapter adapter;

	/**
	 * Either 1 or 2, fixed in onCreate before onActivityCreated builds the adapter with it as the
	 * mode.
	 */
	private int loaderId;

	/*
	 * the downloading queue table structure
	 */

	private interface DLGroupQueuesQuery {
		/**
		 * Columns are read by index in the adapter: 1 is the host, 2 the novel name, 3 the novel
		 * URL, and 4 to 6 the three counts shown as "a / b / c" in each grouped row.
		 */
		String[] groupProjection = { 
				"_id",
				"host",
				"novelname",
				"novelurl",
				"dl_queues_processing",
				"dl_queues_paused",
                "dl_queues_failed"
		};
	}

	private interface DLQueuesQuery {
		/**
		 * Indexes used by the adapter: 0 is the row id for single-queue actions, 1 the host, 2 the
		 * chapter name, 4 the status and 5 the memo shown for failed rows.
		 */
		String[] queueProjection = { 
				"_id",
				"host",
				"chaptername",
				"chapterurl",
				"status",
                "memo",
		};
	}

	static class ViewHolder {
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
		 * Built once per holder around the more button and posted again on every bind.
		 */
		TouchDelegateRunnable touchDelegate;

		ViewHolder(View view) {
			ButterKnife.bind(this, view);
			touchDelegate = new TouchDelegateRunnable(more);
		}
	}

	/**
	 * One CursorAdapter serves both modes. Mode equals the fragment's loaderId and decides both
	 * the meaning of each column in bindView and which popup menu onClick opens.
	 */
	private static class MyAdapter extends CursorAdapter implements View.OnClickListener {

		private Context context;

		private int mode;

		public MyAdapter(Context context, int mode) {
			// Starts with a null cursor and no auto-requery, so rows appear only once onDataLoaded
			// swaps in the loader's cursor.
			super(context, null, false);
			this.context = context;
			this.mode = mode;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder vh = (ViewHolder) view.getTag();

			// Rows are recycled, so the status icon and progress view are reset before each bind;
			// otherwise a paused or running row's look would carry over to a reused row.
			vh.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			vh.progress.setVisibility(View.INVISIBLE);

			final String host = mode == 1 ? cursor
					.getString(1) : cursor
					.getString(1);
			String hostname = PluginsHelper.getSiteName(context, host);

			if (hostname == null) {
				hostname = context.getString(R.string.label_unknown_site);
			}

			if (mode == 1) {

				vh.sitename.setText(hostname);
				vh.title.setText(cursor
						.getString(2));

				// processing / paused / failed counts
				StringBuilder sb = new StringBuilder(
						"<b><font color='#01DF01'>");
				// With counts 3, 1 and 0, the markup renders as "3 / 1 / 0", each number bold in
				// its own colour, in the order processing, paused, failed.
				sb.append(
						cursor.getInt(4))
						.append("</font></b> / <b><font color='#FF8000'>")
						.append(cursor
                                .getInt(5))
						.append("</font></b> / <b><font color='#FF0000'>")
						.append(cursor
                                .getInt(6))
						.append("</font></b>");
				vh.content.setText(Html.fromHtml(sb.toString()));
			} else {
				// Per-novel rows hide the site name and use the chapter name as the title.
				vh.sitename.setVisibility(View.GONE);
				vh.title.setText(cursor
						.getString(2));
				int status = cursor.getInt(4);
                String memo = cursor.getString(5);
				// Status -1 shows the memo, or the generic failed label when the memo is null,
				// plus an error icon. Status 1 is the only one that shows the progress view, and 2
				// adds a pause icon. A status outside -1 to 3 sets no content text.
				switch (status) {
				case -1:
                    if (memo == null) {
					vh.content.setText(R.string.label_download_failed);
                    } else {
                        vh.content.setText(memo);
                    }
					vh.title.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_error, 0, 0, 0);
					break;
				case 0:
					vh.content.setText(R.string.label_download_idle);
					break;
				case 1:
					vh.content.setText(R.string.label_download_running);
					vh.progress.setVisibility(View.VISIBLE);
					break;
				case 2:
					vh.content.setText(R.string.label_download_paused);
					vh.title.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_pause, 0, 0, 0);
					break;
				case 3:
					vh.content.setText(R.string.label_download_completed);
					break;
				}
			}

			// The cursor position is stored on the button, so the popup menu can re-read this row
			// through getItem when an item is chosen.
			vh.more.setTag(cursor.getPosition());
			vh.more.setOnClickListener(this);

			// post defers the touch delegate runnable to a later pass on the UI thread, after this
			// bind returns.
			view.post(vh.touchDelegate);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = null;
			view = inflater.inflate(R.layout.list_item_dl_queue, parent,
					false);
			// A freshly inflated view carries no tag, so each new row gets its own holder, which
			// later binds reuse through the tag.
			if (view.getTag() == null) {
				ViewHolder vh = new ViewHolder(view);
				view.setTag(vh);
			}
			return view;
		}

		@Override
		public void onClick(View view) {
			if (mode == 1) {
				showGroupMenu(view);
			} else {
				showQueueMenu(view);
			}
		}

		// more menu
		private void showGroupMenu(View anchor) {
			// Position saved in bindView. getItem(position) moves the adapter's cursor to that row
			// when an item is chosen, so column 3 is the clicked group's novel URL.
			final int position = (Integer) anchor.getTag();
			PopupMenu menu = new PopupMenu(context, anchor);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Cursor cursor = (Cursor) getItem(position);
					final String url = cursor.getString(3);
					switch (item.getItemId()) {
					case R.id.menu_pause_all: {
						AsyncTask<String, Void, Void> pause = new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								DLQueuesHelper helper = new DLQueuesHelper(context);
								// Marks all of this novel's queues with status 2; unlike resume
								// and retry, it does not start the download service.
								helper.pauseNovelQueues(params[0], 2);
								return null;
							}
						};
						pause.execute(url);
						break;
					}
					case R.id.menu_resume_all: {
						AsyncTask<String, Void, Void> resume = new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								DLQueuesHelper helper = new DLQueuesHelper(context);
								helper.resumeNovelQueues(params[0], 0);
								return null;
							}
							@Override
							protected void onPostExecute(Void aVoid) {
								// Runs on the UI thread after the status-0 update has finished, so
								// DownloadService is started with command extra 1 only once the
								// rows are reset.
								Intent i = new Intent(context, DownloadService.class);
								i.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
								context.startService(i);
							}
						};
						resume.execute(url);
						break;
					}
					case R.id.menu_retry_all: {
						AsyncTask<String, Void, Void> retry = new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								DLQueuesHelper helper = new DLQueuesHelper(context);
								helper.retryNovelQueues(params[0], 0);
								return null;
							}
							@Override
							protected void onPostExecute(Void aVoid) {
								Intent i = new Intent(context, DownloadService.class);
								i.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
								context.startService(i);
							}
						};
						retry.execute(url);
						break;
					}
					case R.id.menu_clear_all: {
						AsyncTask<String, Void, Void> remove = new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								DLQueuesHelper helper = new DLQueuesHelper(context);
								// Removes every queue row of this novel; the list changes only
								// when the loader delivers a new cursor.
								helper.removeNovelQueues(params[0]);
								return null;
							}
						};
						remove.execute(url);
						break;
					}
					}
					// Every choice counts as handled, including an item id that matches no case.
					return true;
				}
			});
			menu.inflate(R.menu.dl_groupcontextmenu);
			menu.show();
		}

		private void showQueueMenu(View anchor) {
			final int position = (Integer) anchor.getTag();
			PopupMenu menu = new PopupMenu(context, anchor);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Cursor cursor = (Cursor) getItem(position);
					// Column 0 is the queue row's _id, passed to the single-row helper calls
					// below.
					final int id = cursor.getInt(0);
					boolean handled = false;
					switch (item.getItemId()) {
					case R.id.menu_pause: {
						AsyncTask<Integer, Void, Void> pause = new AsyncTask<Integer, Void, Void>() {
							@Override
							protected Void doInBackground(Integer... params) {
								DLQueuesHelper helper = new DLQueuesHelper(context);
								helper.setQueueStatus(params[0], 2);
								return null;
							}
						};
						pause.execute(id);
						handled = true;
						break;
					}
					// Resume and retry share one action: the row's status goes back to 0, then
					// DownloadService is started.
					case R.id.menu_resume:
					case R.id.menu_retry: {
						AsyncTask<Integer, Void, Void> retry = new AsyncTask<Integer, Void, Void>() {
							@Override
							protected Void doInBackground(Integer... params) {
								DLQueuesHelper helper1 = new DLQueuesHelper(context);
								helper1.setQueueStatus(params[0], 0);
								return null;
							}
							@Override
							protected void onPostExecute(Void aVoid) {
								Intent i = new Intent(context, DownloadService.class);
								i.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
								context.startService(i);
							}
						};
						retry.execute(id);
						handled = true;
						break;
					}
					case R.id.menu_remove:
						AsyncTask<Integer, Void, Void> remove = new AsyncTask<Integer, Void, Void>() {
							@Override
							protected Void doInBackground(Integer... params) {
								DLQueuesHelper helper = new DLQueuesHelper(context);
								helper.removeQueue(params[0]);
								return null;
							}
						};
						remove.execute(id);
						handled = true;
						break;
					}
					return handled;
				}
			});
			menu.inflate(R.menu.dl_contextmenu);
			final Menu menu2 = menu.getMenu();
			// Items are shown from the row's status at the moment the menu opens. Failed rows
			// offer remove and retry, idle rows pause and remove, paused rows remove and resume,
			// and completed rows remove only. Status 1 matches no case, so the items stay as
			// inflated.
			Cursor c = (Cursor) getItem(position);
			int status = c.getInt(4);
			switch (status) {
			case -1:
				// failed
				UiUtils.setMenuItemVisible(menu2, R.id.menu_remove, true);
				UiUtils.setMenuItemVisible(menu2, R.id.menu_retry, true);
				break;
			case 0:
				// idle
				UiUtils.setMenuItemVisible(menu2, R.id.menu_pause, true);
				UiUtils.setMenuItemVisible(menu2, R.id.menu_remove, true);
				break;
			case 2:
				// paused
				UiUtils.setMenuItemVisible(menu2, R.id.menu_remove, true);
				UiUtils.setMenuItemVisible(menu2, R.id.menu_resume, true);
				break;
			case 3:
				// completed
				UiUtils.setMenuItemVisible(menu2, R.id.menu_remove, true);
				break;
			}
			menu.show();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_dlqueue;
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	public void onRefresh() {
		// Clears the list, shows progress and hides the empty view, then restarts the loader with
		// the same id so the current cursor is dropped and queried again.
		showProgress();
		resetList();
		setListShown(false);
		hideEmptyView();
		this.getLoaderManager().restartLoader(loaderId, null, this);
	}

	@Override
	protected int getListMode() {
		return 1;
	}

	// fragment lifecycle methods

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity activity = this.getActivity();

		if (novelName == null) {
			activity.setTitle(R.string.title_dl_mgr);
		} else {
			activity.setTitle(novelName);
		}

		// The adapter's mode is loaderId, already set in onCreate, which runs before
		// onActivityCreated.
		adapter = new MyAdapter(activity, loaderId);
		setAdapter(adapter);

		showProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			novelName = args.getString("tw.mivetra.easyreader.NAME");
			novelUrl = args.getString("tw.mivetra.easyreader.URL");
		}

		// loader 1 lists the novels, loader 2 the chapters of one novel
		if (novelUrl == null) {
			loaderId = 1;
		} else {
			loaderId = 2;
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.msg_no_download_queue);
	}

	// options menu

	/*
	 * add options item to menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_dlqueue, menu);
	}

	/*
	 * menu item click
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Options-menu actions pass novelUrl to the helper, which is null in grouped mode. Resume,
		// pause and retry each start DownloadService once the update finishes; clear does not.
		case R.id.menu_resume_all: {
			AsyncTask<String, Void, Void> resume = new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					DLQueuesHelper helper = new DLQueuesHelper(getActivity());
					helper.resumeQueues(params[0]);
					return null;
				}
				@Override
				protected void onPostExecute(Void aVoid) {
					Intent i = new Intent(getActivity(), DownloadService.class);
					i.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
					getActivity().startService(i);
				}
			};
			resume.execute(novelUrl);
			handled = true;
			break;
		}
		case R.id.menu_pause_all: {
			AsyncTask<String, Void, Void> pause = new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					DLQueuesHelper helper = new DLQueuesHelper(getActivity());
					helper.pauseQueues(params[0]);
					return null;
				}
				@Override
				protected void onPostExecute(Void aVoid) {
					Intent i = new Intent(getActivity(), DownloadService.class);
					i.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
					getActivity().startService(i);
				}
			};
			pause.execute(novelUrl);
			handled = true;
			break;
		}
		case R.id.menu_retry_all: {
			AsyncTask<String, Void, Void> retry = new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					DLQueuesHelper helper = new DLQueuesHelper(getActivity());
					helper.retryQueues(params[0]);
					return null;
				}
				@Override
				protected void onPostExecute(Void aVoid) {
					Intent i = new Intent(getActivity(), DownloadService.class);
					i.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
					getActivity().startService(i);
				}
			};
			retry.execute(novelUrl);
			handled = true;
			break;
		}
		case R.id.menu_clear_all: {
			AsyncTask<String, Void, Void> remove = new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					DLQueuesHelper helper = new DLQueuesHelper(getActivity());
					helper.clearQueues(params[0]);
					return null;
				}
			};
			remove.execute(novelUrl);
			handled = true;
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/*
	 * on click of the list item: open the queues of the clicked novel
	 */
	@Override
	protected void onItemClick(View v, int pos) {
        // Only grouped rows open a detail list; in per-novel mode a click does nothing.
        if (novelUrl == null) {
            Cursor cursor = (Cursor) adapter.getItem(pos);
            String novelname = cursor.getString(2);
            String novelurl = cursor.getString(3);

            Bundle bundle = new Bundle();
            bundle.putString("tw.mivetra.easyreader.NAME", novelname);
            bundle.putString("tw.mivetra.easyreader.URL", novelurl);

            // The new instance gets this novel's name and URL, so its onCreate picks loader 2. It
            // is added to the back stack, so Back returns to the grouped list.
            DLQueueFrag frag = new DLQueueFrag();
            frag.setArguments(bundle);

			getFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.fragment_container, frag)
					.commit();
        }
	}

	@Override
	protected void loadData(boolean loadmore) {
		// initLoader reuses an existing loader and its last cursor for this id, while
		// restartLoader always starts a fresh query.
		if (loadmore) {
			this.getLoaderManager().restartLoader(loaderId, null, this);
		} else {
			showProgress();
			setListShown(false);
			hideEmptyView();
			this.getLoaderManager().initLoader(loaderId, null, this);
		}
	}

	@Override
	protected Loader<Cursor> createLoader(int loaderId, Bundle bundle) {
        // The grouped query reads every row of the group URI. The per-novel query keeps only rows
        // whose novelurl equals novelUrl. Both are ordered by _id ascending.
        return  loaderId == 1 ?
                new CursorLoader(getActivity(),
                        MyContract.DownloadQueues.buildGroupUri(),
                        DLGroupQueuesQuery.groupProjection,
                        null, null,
                        "_id ASC")
                :
                new CursorLoader(getActivity(),
					MyContract.DownloadQueues.CONTENT_URI,
                        DLQueuesQuery.queueProjection,
                        "novelurl=?",
					new String[] { novelUrl },
                        "_id ASC");
	}

	/**
	 * loading complete, hand the cursor to the adapter
	 */
	@Override
	protected void onDataLoaded(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the CursorLoader that produced it manages
		// its lifetime.
		adapter.swapCursor(data);
	}

}

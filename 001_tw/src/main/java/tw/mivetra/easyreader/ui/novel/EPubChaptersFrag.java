/*
 * Shows the chapter list of an EPub and keeps it in step with the host activity, which must
 * implement OnEPubListener or onAttach throws. createViewModel reads the folder and path from
 * onCreate's arguments and the host's chapters, so it needs both callbacks to have run first. Load
 * results observed from the view model fill the adapter, scroll to and select the host's current
 * page, and, when freshly loaded, hand chapters and floors back to the host. Bus commands update
 * the clock and battery and drive refresh, search and find; clearing read logs goes through a
 * confirm dialog answered over the bus.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentChaptersBinding;
import tw.mivetra.easyreader.databinding.ListItemEpubChapterBinding;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * EPub chapters frag
 *
 */
public class EPubChaptersFrag extends BaseChaptersFrag<EPubChaptersFragVM> {
	
	/**
	 * Every instance of this class shares this key; BusEventListener compares each dialog result's
	 * event with it.
	 */
	static final String clearReadLogsEvent = 
			EPubChaptersFrag.class.getSimpleName() + "EV_CLEAR_READLOGS";

	private OnEPubListener listener = null;

	private MyAdapter adapter;

	private String name;
	private String folder;
	private String path;
	
	private boolean firstLoad = true;
	
	private void onLoadResult(final LoadDataResult result) {
		// Only the first delivery scrolls with wasFirstLoad set. A current page of -1 means nothing is
		// selected, so selection is skipped.
		boolean wasFirstLoad = firstLoad;
		firstLoad = false;

		setRefreshingState(false);
		// a failed load publishes null: its error shows and the list stays as it was
		if (result == null) {
			return;
		}

		adapter.setItems(result.chapters);
		int current = listener.getCurrentPage();
		scrollToPosition(current, wasFirstLoad);
		if (current != -1) {
			getViewModel().selectChapter(current);
		}
		
		// A cached result holds the chapters the host already supplied through getChapters, so
		// only a fresh load is pushed back together with its floors.
		if (!result.fromCache) {
			listener.setPages(result.chapters, result.floors);
		}
		
	}
	
	@Override
	protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.menu_clear_readlog) {
			String msg = getString(R.string.msg_remove_selected_chapters_readlogs, getViewModel().getSelectedCount().getValue());
			// The dialog carries clearReadLogsEvent; its answer arrives on the bus and is handled
			// in BusEventListener, not here.
			ConfirmDialog.Builder b = new ConfirmDialog.Builder(clearReadLogsEvent);
			b.setMessage(msg);
			ConfirmDialog d = ConfirmDialog.newInstance(b.build());
			d.showWithTag(getChildFragmentManager());			
			return true;
		}
		return false;
	}
	
	@Override
	protected void onActionModeDestroyed(ActionMode mode) {
		// Leaving action mode scrolls back to the host's current page without first-load treatment
		// and reselects it, unless it is -1.
		int current = listener.getCurrentPage();
		scrollToPosition(current, false);
		if (current != -1) {
			getViewModel().selectChapter(current);
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = requireArguments();
		name = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
		folder = args.getString("tw.mivetra.easyreader.args.EXTRA_FOLDER");
		path = args.getString("tw.mivetra.easyreader.args.EXTRA_PATH");
	}

	/**
	 * Text size is applied once, when the row is inflated, from the list menu text size in prefs;
	 * reused rows keep it.
	 */
	static class ViewHolder {
		ListItemEpubChapterBinding binding;
		ViewHolder(ListItemEpubChapterBinding binding) {
			this.binding = binding;
			binding.titleView.setTextSize(UiUtils.getOffsetWidth16(PrefsHelper.getInstance(binding.getRoot().getContext()).getListMenuTextSize()));
		}
	}

	/**
	 * Caches the item count so that a null list reads as empty; ids are positions, declared
	 * stable.
	 */
	private static class MyAdapter extends BaseAdapter {

		List items;
		int count = 0;

		private final LifecycleOwner lifecycleOwner;
		private final EPubChaptersFragVM viewModel;

		public MyAdapter(LifecycleOwner owner, EPubChaptersFragVM viewModel) {
			this.lifecycleOwner = owner;
			this.viewModel = viewModel;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setItems(List items) {
			this.count = 0;
			this.items = items;
			if (items != null) {
				this.count = items.size();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public EPubChapter getItem(int position) {
			if (position >= count){
				return null;
			}
			return (EPubChapter) items.get(position);
		}

		public List getItems() {
			return items;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EPubChapter item = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			ViewHolder holder;

			// A row is inflated once, with the lifecycle owner and view model so its layout can
			// observe LiveData; later calls reuse it through the tag.
			if (view == null) {
				ListItemEpubChapterBinding binding = ListItemEpubChapterBinding.inflate(inflater, parent, false);
				binding.setLifecycleOwner(lifecycleOwner);
				binding.setViewModel(this.viewModel);
				holder = new ViewHolder(binding);
				view = binding.getRoot();
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.binding.setChapter(item);
			// Executing the bindings now makes a reused row show the new chapter at once instead
			// of on the next frame.
			holder.binding.executePendingBindings();

			return view;
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getViewModel().setTitle(getString(R.string.label_toc_w_args, ""));
		getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
		// onLoadResult and the search command use this adapter, so they rely on the view having
		// been created.
		setListAdapter(adapter = new MyAdapter(getViewLifecycleOwner(), getViewModel()));
	}

	/**
	 * Outcome of one chapter load, built by the view model; chapters starts as an empty list the
	 * loader appends to, while floors stays null unless the loader fills it.
	 */
	static class LoadDataResult {
		// 是否從暫存中取得
		boolean fromCache = false;
		boolean error = false;
		String errorMessage = null;
		List chapters = new ArrayList<>();
		List floors = null;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		
		BusHelper.getInstance().register(this);
		
		if (context instanceof OnEPubListener) {
			listener = (OnEPubListener) context;
		} else {
			throw new RuntimeException("Activity is not instance of OnEPubChaptersListener");
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		BusHelper.getInstance().unregister(this);
		super.onDetach();
	}

	@Subscribe
	public void onRecvNovelCmdBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
		// Clock and battery updates apply whenever the view binding exists; the commands below
		// also need the fragment to be user-visible and the command marked consumed.
		if (getBinding() != null) {
			if (cmd.action == R.id.novel_cmd_update_clock) {
				getBinding().clock.setText(cmd.clockText);
			} else if (cmd.action == R.id.novel_cmd_update_battery) {
				getBinding().battery.setText(cmd.batteryText);
			}
		}

		if (getUserVisibleHint() && cmd.consumed) {
			if (cmd.action == R.id.nav_menu_refresh) {
				// A refresh is dropped while isActionMode reports true.
				if (getViewModel().isActionMode()) {
					return;
				}
				setRefreshingState(true);
				onRefresh();
			} else if (cmd.action == R.id.nav_menu_search) {
				getViewModel().searchChapters(adapter.getItems(), cmd.searchText);
			} else if (cmd.action == R.id.novel_cmd_find_next || cmd.action == R.id.novel_cmd_find_prev) {
				boolean next = (cmd.action == R.id.novel_cmd_find_next);
				getViewModel().moveSelection(next);
			}
		}
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();
		getViewModel().getResult().observe(getViewLifecycleOwner(), result -> onLoadResult((LoadDataResult) result));
		getViewModel().getActionEvent().observe(getViewLifecycleOwner(), chapter -> openChapter((EPubChapter) chapter));
	}

	private void openChapter(EPubChapter chapter) {
		// The index is the chapter's position in the view model's list, -1 if it is not there, and
		// goes to the host as is.
		int index = getViewModel().indexOfChapter(chapter);
		listener.onPageSelected(index);
	}

	@Override
	protected boolean onPrepareActions(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_txt_chapters, menu);
		return true;
	}

	@Override
	protected void onRefresh() {
		// The host's EPub is stopped before reloading; done is false, so the view model does not
		// set busy over the current list.
		listener.onEPubStop();
		getViewModel().reload(true, false);
	}

	@Override
	protected boolean shouldShowBanner() {
		return true;
	}

	@Override
	protected EPubChaptersFragVM createViewModel() {
		// When the host already has chapters, the view model serves them as a cached result
		// instead of loading.
		return new EPubChaptersFragVM(requireActivity().getApplication(), folder, path, listener.getChapters(),
				MyDatabase.getInstance(getContext()), PrefsHelper.getInstance(getContext()), LangUtils.getInstance(getContext()));
	}

	private class BusEventListener {
		@Subscribe
		public void onEvent(ConfirmDialog.Result r) {
			// Results from other dialogs are ignored, and only a positive answer removes the read
			// logs.
			if (clearReadLogsEvent.equals(r.getEvent())) {
				if (r.isPositive()) {
					getViewModel().confirmRemoveReadLogs();
				}
			}
		}
	}
}

/*
 * Shows a download queue as a list whose rows come from a DLMgrViewModel, and turns that model's
 * events into menus and navigation. The view model's queue LiveData feeds the adapter, while its
 * open-activity, open-fragment and "more" events open a DLQueueActivity, push a nested copy of
 * this fragment, or show a popup menu for a group or an item. Menu picks call back into the same
 * view model: pause, resume, retry or clear for all entries or for one group's URL, and pause,
 * resume or remove for one item. The name and URL arguments read in onCreate must be set before
 * the view model is first built, since the URL goes into its constructor.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.databinding.FragDlmgrBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.widget.RecyclerViewFrag;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class DLQueueFragNew2 extends RecyclerViewFrag<FragDlmgrBinding> {

	/**
	 * Both stay null when the fragment has no arguments. The feedback mail embeds them as the
	 * literal text "null".
	 */
	private String fragName = null, fragUrl = null;
	private DLMgrViewModel queueViewModel;

	@Override
	protected int getLayoutId() {
		return R.layout.frag_dlmgr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before any call to getQueueViewModel, because fragUrl is passed into the
		// DLMgrViewModel constructor.
		Bundle args = getArguments();
		if (args != null) {
			fragName = args.getString("tw.mivetra.easyreader.NAME");
			fragUrl = args.getString("tw.mivetra.easyreader.URL");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.main_dlqueue, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_clear_all:
				// The options menu passes null to each bulk action. The group popup passes that
				// group's URL instead.
				getQueueViewModel().clearAll(null);
				return true;
			case R.id.menu_pause_all:
				getQueueViewModel().pauseAll(null);
				return true;
			case R.id.menu_resume_all:
				getQueueViewModel().resumeAll(null);
				return true;
			case R.id.menu_retry_all:
				getQueueViewModel().retryAll(null);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		// observeViewModel uses getViewLifecycleOwner, so it can only run once the view exists.
		// Its observers are dropped when the view is destroyed.
		binding.setViewModel(getQueueViewModel());
		observeViewModel();
    }

	@Override
	protected void initViews() {
		DLQueueAdapter adapter = new DLQueueAdapter(getQueueViewModel());
		binding.setAdapter(adapter);
	}

	private void showItemMenu(View view, final DLQueueData data) {
		final Context context = getContext();
		// Wrapping the context with getThemeResId() styles the popup with this fragment's theme
		// rather than the activity's.
		PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, getThemeResId()), view);
		popupMenu.inflate(R.menu.dl_contextmenu);
		Menu menu = popupMenu.getMenu();
		// the visible actions depend on the download status
		switch (data.getStatus()) {
			case -1:
				UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
				UiUtils.setMenuItemVisible(menu, R.id.menu_retry, true);
				break;
			case 0:
				UiUtils.setMenuItemVisible(menu, R.id.menu_pause, true);
				UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
				break;
			case 2:
				UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
				UiUtils.setMenuItemVisible(menu, R.id.menu_resume, true);
				break;
			case 3:
				UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);
				break;
		}

		popupMenu.setOnMenuItemClickListener(item -> onItemMenuItemClick(data, context, item));
		popupMenu.show();
	}

	private boolean onItemMenuItemClick(DLQueueData data, Context context, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_pause:
				getQueueViewModel().pause(data);
				return true;
			case R.id.menu_resume:
			// Retry and resume share the same view model call.
			case R.id.menu_retry:
				getQueueViewModel().resume(data);
				return true;
			case R.id.menu_remove:
				getQueueViewModel().remove(data);
				return true;
			case R.id.menu_open_in_browser: {
				String url = PluginsHelper.getInstance(context).getContentURL(data.getSite(), data.getChapterUrl());
				// A false return from openInBrowser means nothing could open the URL, so a toast
				// reports that instead.
				if (!ToolUtils.openInBrowser(context, url)) {
					UiUtils.showToast(context, R.string.toast_msg_activity_not_found);
				}
			}
			return true;
			case R.id.menu_feedback: {
				final PluginsHelper.GetVersionResult res = PluginsHelper.getInstance(context).getVersion();
				// The body combines the app version, the plugin database version and error code,
				// device and Android details, three preference flags, this queue's name and URL,
				// and the chapter that was tapped.
				AppUtils.sendFeedback(context, "Feedback - " + getString(R.string.app_name),
						"Ver: " + AppUtils.getVersionName(context) + "\n" +
								"Database: " + res.msg + "(err:" + res.err + ")\n" +
								"Product: " + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT + "\n" +
								"Android: " + Build.VERSION.RELEASE + "\n"  +
								"SDK: " + Build.VERSION.SDK_INT + "\n" +
								"Extra: H:" + PrefsHelper.getInstance(context).hwAcceleration() + "/A:" + PrefsUtils.isAppCompatible(context) + "/T:" + PrefsUtils.isActivateTts(context) + "\n\n" +
								getString(R.string.msg_failed_to_download) + "\n" + fragName + " - " + fragUrl + "\n" +
								data.getChapterName() + " - " + data.getChapterUrl() + "\n");

			}
			return true;
		}
		return false;
	}


	private void showGroupMenu(View view, final DLQueueData data) {
		final Context context = getContext();
		PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, getThemeResId()), view);
		popupMenu.inflate(R.menu.dl_groupcontextmenu);
		// Unlike the item menu, this one has no visibility switching. Every inflated entry applies
		// to the group's URL.
		popupMenu.setOnMenuItemClickListener(item -> onGroupMenuItemClick(data, item));
		popupMenu.show();
	}

	private boolean onGroupMenuItemClick(DLQueueData data, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_pause_all:
				getQueueViewModel().pauseAll(data.getUrl());
				break;
			case R.id.menu_resume_all:
				getQueueViewModel().resumeAll(data.getUrl());
				break;
			case R.id.menu_retry_all:
				getQueueViewModel().retryAll(data.getUrl());
				break;
			case R.id.menu_clear_all:
				getQueueViewModel().clearAll(data.getUrl());
				break;
			default:
		}
		// Returns true for every item, even unknown ids, so the click always counts as handled.
		return true;
	}

	private void onQueueListChanged(List<DLQueueData> list) {
		if (list == null) {
			return;
		}

		// A null list is skipped above, so the adapter keeps its last list. After submitting,
		// onListUpdated lets the base class react to the new contents.
		binding.getAdapter().submitList(list);
		onListUpdated();
	}

	private  void openQueueActivity(DLQueueData data) {
		if (data == null) {
			return;
		}
		Intent intent = new Intent(getContext(), DLQueueActivity.class);
		intent.putExtra("tw.mivetra.easyreader.NAME", data.getName());
		intent.putExtra("tw.mivetra.easyreader.URL", data.getUrl());
		intent.putExtra("tw.mivetra.easyreader.SITE", data.getSite());
		startActivity(intent);
	}

	private void openQueueFragment(DLQueueData data) {
		if (data == null) {
			return;
		}

		// Only name and URL are passed. The nested fragment builds its own view model with that
		// URL, while the activity route also sends the site.
		Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.NAME", data.getName());
		args.putString("tw.mivetra.easyreader.URL", data.getUrl());

		Fragment fragment = new DLQueueFragNew2();
		fragment.setArguments(args);

		FragmentManager fm = getParentFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.replace(R.id.fragment_container, fragment);
		// Adding to the back stack lets Back return to the enclosing list.
		trans.addToBackStack(null);
		trans.commit();
	}

	private void onGroupMoreEvent(DLMgrViewModel.MoreEvent event) {
		if (event == null) {
			return;
		}
		showGroupMenu(event.view, event.data);
	}

	private void onItemMoreEvent(DLMgrViewModel.MoreEvent event) {
		if (event == null) {
			return;
		}
		showItemMenu(event.view, event.data);
	}

	/**
	 * The locally built DLMgrViewModel is only handed to the factory. ViewModelProvider returns
	 * the instance already stored for this fragment if there is one, so callers must use this
	 * method rather than the field.
	 */
	private DLMgrViewModel getQueueViewModel() {
		if (queueViewModel == null) {
			Bundle args = getArguments();
			boolean fca = false;
			if (args != null) {
				// The from-activity flag defaults to false when the argument is missing.
				fca = args.getBoolean("tw.mivetra.easyreader.EXTRA_FROM_ACTIVITY", false);
			}
			queueViewModel = new DLMgrViewModel(getContext(), fragUrl, fca);
		}

		return new ViewModelProvider(this, new ViewModelProviderFactory(queueViewModel)).get(DLMgrViewModel.class);
	}

	private void observeViewModel() {
		DLMgrViewModel vm = getQueueViewModel();
		vm.getQueueList().observe(getViewLifecycleOwner(), this::onQueueListChanged);
		vm.getOpenActivityEvent().observe(getViewLifecycleOwner(), this::openQueueActivity);
		vm.getOpenFragmentEvent().observe(getViewLifecycleOwner(), this::openQueueFragment);
		vm.getGroupMoreEvent().observe(getViewLifecycleOwner(), this::onGroupMoreEvent);
		vm.getItemMoreEvent().observe(getViewLifecycleOwner(), this::onItemMoreEvent);
	}

}

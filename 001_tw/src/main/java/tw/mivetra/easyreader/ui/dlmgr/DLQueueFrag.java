/*
 * Lists download queue entries from a DLMgrViewModel and turns user actions into view model calls.
 * The view model's queue list feeds the adapter. Its events open a detail activity, push a nested
 * queue fragment, or pop up per-item and per-group menus. Toolbar actions pass null, group actions
 * pass one entry's url, and item actions pass a single entry. The name and url read in onCreate
 * must be in place before the first getViewModel call, because that call builds the view model
 * with url.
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
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.databinding.FragDlmgrBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.widget.RecyclerViewFragOld;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class DLQueueFrag extends RecyclerViewFragOld<FragDlmgrBinding> {

    /**
     * Built once on first use and then handed to the provider factory.
     */
    private DLMgrViewModel viewModel;
    /**
     * Queue name and url come from the fragment arguments. Both stay null without arguments, and
     * then appear as "null" in the feedback text.
     */
    private String name = null;
    private String url = null;


    @Override
    protected int getLayoutResId() {
        return R.layout.frag_dlmgr;
    }

    @Override
    protected void initViews() {
        // The adapter gets the same view model that observeViewModel watches.
        DLQueueAdapter adapter = new DLQueueAdapter(getViewModel());

        binding.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            name = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
            url = args.getString("tw.mivetra.easyreader.extras.EXTRA_URL");
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_dlqueue, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear_all:
                // Toolbar actions pass null, while the group menu passes an entry's url; that
                // argument is the only difference between the two paths.
                getViewModel().clearAll(null);
                return true;
            case R.id.menu_pause_all:
                getViewModel().pauseAll(null);
                return true;
            case R.id.menu_resume_all:
                getViewModel().resumeAll(null);
                return true;
            case R.id.menu_retry_all:
                getViewModel().retryAll(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The binding gets the view model before the observers are attached.
        binding.setViewModel(getViewModel());
        observeViewModel();
    }


    private void showItemMenu(View v, DLQueueData data) {
        Context ctx = getContext();
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(ctx, getPopupTheme()), v);
        popup.inflate(R.menu.dl_contextmenu);

        Menu menu = popup.getMenu();

        // show only the actions that fit the item's download state
        switch (data.getState()) {
            // A state of 1 or any value not listed changes no visibility and leaves the menu as
            // inflated. Open-in-browser and feedback are never toggled here.
            case 0:
                UiUtils.setMenuItemVisible(menu,R.id.menu_pause, true);
                UiUtils.setMenuItemVisible(menu,R.id.menu_remove, true);
                break;
            case -1:
                UiUtils.setMenuItemVisible(menu,R.id.menu_remove, true);
                UiUtils.setMenuItemVisible(menu,R.id.menu_retry, true);
                break;
            // Entries in state -1 offer retry and entries in state 2 offer resume. The listener
            // below sends both to viewModel.resume.
            case 2:
                UiUtils.setMenuItemVisible(menu,R.id.menu_remove, true);
                UiUtils.setMenuItemVisible(menu,R.id.menu_resume, true);
                break;
            case 3:
                UiUtils.setMenuItemVisible(menu,R.id.menu_remove, true);
                break;
        }

        // Returns false for ids it does not handle, so the popup passes them on.
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_pause) {
                getViewModel().pause(data);
                return true;
            } else if (id == R.id.menu_resume
                    || id == R.id.menu_retry) {
                getViewModel().resume(data);
                return true;
            } else if (id == R.id.menu_remove) {
                getViewModel().remove(data);
                return true;
            } else if (id == R.id.menu_open_in_browser) {
                PluginsHelper plugin = PluginsHelper.getInstance(ctx);
                // The plugin turns the site and chapter url into the address to open. If no
                // activity can handle that address, a toast is shown instead.
                String openURL = plugin.getContentURL(data.getSite(), data.getChapterUrl());
                if (!ToolUtils.openUrl(ctx, openURL)) {
                    UiUtils.showToast(ctx, R.string.toast_msg_activity_not_found);
                }
                return true;
            } else if (id == R.id.menu_feedback) {
                PluginsHelper plugin = PluginsHelper.getInstance(ctx);
                // The result supplies the database message and error code for the report body.
                PluginsHelper.GetVersionResult pluginResult = plugin.getVersion();
                String menuFeedbackEmailSubject = "Feedback - " + getString(R.string.app_name);
                // The body lists, line by line: version name and code, "Database:
                // <msg>(err:<code>)", the Android release and SDK level, the three extra feedback
                // values joined by "/", the failure message, this queue's name and url, and the
                // entry's chapter name and url.
                String menuFeedbackEmailText = "Ver: " + AppUtils.getVersionName(ctx) +
                        " (" + AppUtils.getVersionCode(ctx) + ")\n" +
                        "Database: " + pluginResult.msg +
                        "(err:" + pluginResult.err + ")" +
                        "\nAndroid: " + Build.VERSION.RELEASE +
                        "\nSDK: " + Build.VERSION.SDK_INT +
                        "\nExtra: H:" + PrefsHelper.getInstance(ctx).getFeedbackInfoH() + "/"
                        + "A:" + PrefsUtils.getFeedbackInfoA(ctx) + "/"
                        + "T:" + PrefsUtils.getFeedbackInfoT(ctx)
                        + "\n\n" + getString(R.string.msg_failed_to_download) + "\n"
                        + name + " - " + url + "\n"
                        + data.getChapterName() + " - " + data.getChapterUrl()
                        + "\n";

                AppUtils.sendFeedback(ctx,
                        menuFeedbackEmailSubject,
                        menuFeedbackEmailText);
                return true;
            }

            return false;
        });
        popup.show();

    }

    /**
     * Group actions pass the entry's url, so they target that one queue.
     */
    private void showGroupMenu(View v, DLQueueData data) {
        Context ctx = getContext();
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(ctx, getPopupTheme()), v);
        popup.inflate(R.menu.dl_groupcontextmenu);

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_pause_all) {
                getViewModel().pauseAll(data.getUrl());
            } else if (id == R.id.menu_retry_all) {
                getViewModel().retryAll(data.getUrl());
            } else if (id == R.id.menu_resume_all) {
                getViewModel().resumeAll(data.getUrl());
            } else if (id == R.id.menu_clear_all) {
                getViewModel().clearAll(data.getUrl());
            }
            // Returns true for every item, including ids not matched above.
            return true;
        });
        popup.show();

    }

    /**
     * Builds the view model once, using url and the from-activity flag, which is false when the
     * flag or the arguments are missing. ViewModelProvider keeps the first DLMgrViewModel stored
     * for this fragment and returns it on later calls. The factory is consulted only while this
     * fragment's store holds none.
     */
    private DLMgrViewModel getViewModel() {
        if (viewModel == null) {
            Bundle args = getArguments();
            boolean fromMain = args != null ? args.getBoolean("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", false): false;
            viewModel = new DLMgrViewModel(getContext(), url, fromMain);
        }
        return new ViewModelProvider(this, new ViewModelProviderFactory(viewModel)).get(DLMgrViewModel.class);
    }

    /**
     * Null events are ignored. The activity receives the entry's name, url and site.
     */
    private void openDetail(DLQueueData data) {
        if (data == null) {
            return;
        }
        // open the downloading queue screen
        Intent i = new Intent(getContext(), DLQueueActivity.class);
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", data.getName());
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", data.getUrl());
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", data.getSite());
        startActivity(i);
    }

    /**
     * Shows the entry's queue as a new DLQueueFrag in the same container. The new fragment gets
     * name and url but no from-activity flag, so its view model is built with that flag false. The
     * back-stack entry lets Back return to this list.
     */
    private void openNestedQueue(DLQueueData data) {
        if (data == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("tw.mivetra.easyreader.extras.EXTRA_NAME", data.getName());
        args.putString("tw.mivetra.easyreader.extras.EXTRA_URL", data.getUrl());
        Fragment frag = new DLQueueFrag(); // inner DLQueueFrag
        frag.setArguments(args);
        getParentFragmentManager().beginTransaction()
                .o(R.id.fragment_container, frag)
                .addToBackStack(null)
                .h();
    }

    /**
     * Observers are tied to the view lifecycle owner, so they detach when the view is destroyed
     * and are added again on the next onViewCreated without piling up.
     */
    private void observeViewModel() {
        DLMgrViewModel viewModel = getViewModel();

        viewModel.getQueueList().observe(getViewLifecycleOwner(), queueList -> onQueueChanged(queueList));
        viewModel.getOpenQueueEvent().observe(getViewLifecycleOwner(), data -> openDetail(data));
        viewModel.getOpenSubQueueEvent().observe(getViewLifecycleOwner(), data -> openNestedQueue(data));
        viewModel.getGroupMoreEvent().observe(getViewLifecycleOwner(), data -> onShowGroupMenu(data));
        viewModel.getItemMoreEvent().observe(getViewLifecycleOwner(), data -> onShowItemMenu(data));
    }

    /**
     * A null list is skipped. Otherwise the adapter gets the list and then checkScrollToEnd runs.
     */
    private void onQueueChanged(List<DLQueueData> queueList) {
        if (queueList == null) {
            return;
        }
        binding.getAdapter().submitList(queueList);
        checkScrollToEnd();
    }

    /**
     * The event carries the anchor view for the popup and the entry it acts on. A null event is
     * ignored.
     */
    private void onShowItemMenu(DLMgrViewModel.MoreEvent m) {
        if (m == null) {
            return;
        }
        showItemMenu(m.view, m.data);
    }

    private void onShowGroupMenu(DLMgrViewModel.MoreEvent m) {
        if (m == null) {
            return;
        }
        showGroupMenu(m.view, m.data);
    }

}

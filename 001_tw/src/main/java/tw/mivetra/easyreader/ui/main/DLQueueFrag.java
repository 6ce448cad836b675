/*
 * Shows the download queue in a recycler list and turns user actions into calls on DLMgrViewModel.
 * Arguments written by createInstance feed the view model, and its LiveData streams drive the
 * fragment: the item list refills the adapter, and an opened item either pushes a nested
 * DLQueueFrag or starts DLQueueActivity. A selected item opens DLMgrBSDialog, and the action id
 * chosen there comes back through getActionEvent to be applied to the view model's pending item.
 * The options menu makes the same four calls with null in place of an item, and a change event
 * starts DownloadWork.
 */
package tw.mivetra.easyreader.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.safedk.android.utils.Logger;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.databinding.FragDlmgrBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.fragment.RecyclerViewFragment;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.work.DownloadWork;

public class DLQueueFrag extends
        RecyclerViewFragment<DLQueueAdapter, DLMgrViewModel, FragDlmgrBinding> {

    /**
     * The top-level instance has no host or link keys in its arguments and its from-activity flag
     * is false.
     */
    public static DLQueueFrag newInstance() {
        return createInstance(null, null, false);
    }

    /**
     * Stores host under the name key and link under the URL key, and sets the from-activity flag
     * to true.
     */
    public static DLQueueFrag newInstanceForNovel(String host, String link) {
        return createInstance(host, link, true);
    }

    /**
     * Only non-null strings are put, so an absent key marks the top-level list, while the boolean
     * is always written.
     */
    private static DLQueueFrag createInstance(String host, String link, boolean fromActivity) {
        Bundle args = new Bundle();
        if (host != null) args.putString("ARGUMENT_NOVEL_NAME", host);
        if (link != null) args.putString("ARGUMENT_NOVEL_URL", link);
        args.putBoolean("ARGUMENT_FROM_ACTIVITY", fromActivity);
        DLQueueFrag fragment = new DLQueueFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected DLQueueAdapter createAdapter() {
        // The adapter gets the view model, plus the negation of the view model's from-activity
        // flag as its second argument.
        return new DLQueueAdapter(getViewModel(),!getViewModel().isFromActivity());
    }

    @Override
    protected DLMgrViewModel createViewModel() {
        // Built directly from the application and requireArguments(), which throws if the fragment
        // was created without arguments instead of through createInstance.
        return new DLMgrViewModel(requireActivity().getApplication(), requireArguments());
    }

    @Override
    protected void onBindingCreated(FragDlmgrBinding binding){
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu below is never inflated and onOptionsItemSelected never runs.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_dlqueue, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu entry passes null instead of a queue item; an unmatched id returns false so
        // other handlers can take it.
        if (id == R.id.menu_pause_all) {
            getViewModel().pauseItemAsync(null);
            return true;
        } else if (id == R.id.menu_resume_all) {
            getViewModel().resumeItemAsync(null);
            return true;
        } else if (id == R.id.menu_retry_all) {
            getViewModel().retryItemAsync(null);
            return true;
        } else if (id == R.id.menu_clear_all) {
            getViewModel().removeItemAsync(null);
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Invokes the inherited load hook as soon as the view exists.
        onLoadMoreHook();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // 關閉殘留的BS
        BottomSheetDialogFragment bs = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        if (bs != null) bs.dismiss();
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Every observer is tied to the view lifecycle, so it detaches when the view is destroyed
        // and is registered again for each new view instead of piling up.
        getViewModel().getItems().observe(getViewLifecycleOwner(), this::submitList);
        getViewModel().getActiveItemEvent().observe(getViewLifecycleOwner(), this::openQueueItem);
        getViewModel().getSelectedItemEvent().observe(getViewLifecycleOwner(), this::showItemMenu);
        getViewModel().getChangedEvent().observe(getViewLifecycleOwner(), this::startDownloads);
        getViewModel().getActionEvent().observe(getViewLifecycleOwner(), this::handleMenuAction);
    }

    private void submitList(List<DLQueueData> data) {
        getAdapter().setItems(data);
    }

    /**
     * Open Queue Item event
     *
     * @param data
     */
    private void openQueueItem(final DLQueueData data) {
        // In the from-activity instance the tapped item opens another DLQueueFrag in
        // fragment_container, passing the item's chapter name and host as its two arguments; the
        // back stack entry lets Back return to this list.
        if (getViewModel().isFromActivity()) {
            final DLQueueFrag frag = DLQueueFrag.newInstanceForNovel(data
                    .getChapterName(), data.getHost());

            getParentFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, frag)
                    .addToBackStack(null)
                    .commit();
        } else {
            // Otherwise DLQueueActivity is started with the item's file name, chapter name and
            // host.
            Intent intent = DLQueueActivity.createIntent(getContext(),
                    data.getFileName(), data.getChapterName(), data.getHost());
            startFragmentActivity(this, intent);
        }
    }

    private void showItemMenu(DLQueueData data) {
        final DLMgrBSDialog bs = DLMgrBSDialog.newInstance(data);
        // Shown through the child fragment manager under BSDialog.TAG, the tag that
        // onViewStateRestored searches for.
        bs.show(getChildFragmentManager(), BSDialog.TAG);
    }

    private void handleMenuAction(int id) {
        // Acts on the item the view model kept from the earlier selection; ids 1 to 4 pause,
        // resume, retry or remove that single item.
        final DLQueueData data = getViewModel().getPendingData();
        if (id == 1) {
            getViewModel().pauseItemAsync(data);
        } else if (id == 2) {
            getViewModel().resumeItemAsync(data);
        } else if (id == 3) {
            getViewModel().retryItemAsync(data);
        } else if (id == 4) {
            getViewModel().removeItemAsync(data);
        } else if (id == 5) {
            String url;
            // For id 5, a finished item opens the chapters URL built from its file name and host,
            // and an unfinished one opens the content URL built from its file name and item URL; a
            // toast appears when openUrl returns false.
            if (data.isDone()) {
                url = PluginsHelper.getInstance(getContext()).getChaptersUrl(data.getFileName(), data.getHost());
            } else {
                url = PluginsHelper.getInstance(getContext()).getRealContentUrl(data.getFileName(), data.getUrl());
            }
            if(!ToolUtils.openUrl(getContext(), url)) {
                getViewModel().showToast(R.string.toast_msg_activity_not_found);
            }
        } else if (id == 6) {
            // Any id outside 1 to 6 is ignored.
            sendFeedback(getContext(), data);
        }
    }

    private void sendFeedback(Context context, DLQueueData d) {
        String name = getString(R.string.app_name);
        String version = AppUtils.getVersionName(context);
        int code = AppUtils.getVersionCode(context);
        PluginsHelper.GetVersionResult res = PluginsHelper.getInstance(context).getVersion();
        // For example, version name 2.1 with code 210 gives a first line of "Ver: 2.1 (210)". The
        // lines after it give the plugin database message and error, the Android release and SDK,
        // and two preference flags, then the failure message and the item's chapter name, host,
        // title and URL.
        String tip = "Ver: " + version + " (" + code + ")\n" +
                "Database: " + res.msg + "(err:"+res.err+")\n" +
                "Android: " + Build.VERSION.RELEASE + "\n" +
                "SDK: " + Build.VERSION.SDK_INT + "\n" +
                "Extra: H:" + PrefsHelper.getInstance(context).isHwAcceleration() +
                "/A:" + PrefsHelper.getInstance(context).isAppCompatible() + "\n\n" +
                getString(R.string.msg_failed_to_download) + "\n" +
                d.getChapterName() + " - " + d.getHost() + "\n" +
                d.getTitle() + " - " + d.getUrl() + "\n";
        AppUtils.sendFeedbackEmail(context, "Feedback - " + name, tip);
    }

    /**
     * Start downloads explicitly.
     */
    private void startDownloads(Void v) {
        // The Void payload is ignored; every change event simply calls DownloadWork.start.
        DownloadWork.start(getContext());
    }

    /**
     * 等同於 {@link Fragment#startActivity(Intent)}，並記錄呼叫
     *
     * @param fragment
     * @param intent
     */
    public static void startFragmentActivity(final Fragment fragment, final Intent intent) {
        // The call is logged before the null check, so a null intent is still recorded but nothing
        // is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        fragment.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_dlmgr;
    }
}

/*
 * Shows the table of contents of a paged text novel as a list of chapter rows and header separator
 * rows, backed by a PagedTxtChaptersFragVM. The host activity must implement OnTxtListener. It
 * supplies the chapters when the view model is built and reports the current page. It also
 * receives the loaded pages and the page of a tapped chapter. Load results come through
 * getLoadDataResult, fill the adapter and scroll the list to the host's current page. Bus commands
 * from the activity update the clock and battery text and trigger refresh, search and find next or
 * previous. A confirm dialog result clears the read logs of the selected chapters, and changes to
 * encoding preferences reload the list while it is visible.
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

import java.util.List;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentChaptersBinding;
import tw.mivetra.easyreader.databinding.ListItemChapterSepBinding;
import tw.mivetra.easyreader.databinding.ListItemTxtChapterBinding;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

public class PagedTxtChaptersFrag extends BaseChaptersFrag<PagedTxtChaptersFragVM> {

    /**
     * Event key attached to the confirm dialog, so BusEventListener can tell its own result apart
     * from results of other dialogs posted on the same bus.
     */
    static final String clearReadlogsEvent = PagedTxtChaptersFrag.class.getSimpleName() + "EV_CLEAR_READLOGS";

    private MyAdapter adapter;

    private OnTxtListener listener = null;

    /**
     * Starts true and is cleared on the first load result, so only the first call to
     * scrollToPosition from onDataLoaded receives true.
     */
    private boolean firstLoad = true;

    /**
     * Filled by the view model for each load. A non-null error means the chapters are not applied,
     * and saved false means the chapters must also be handed to the host as its pages.
     */
    static class LoadDataResult {
        boolean saved = false;
        boolean refreshed = false;
        List<PagedTxtChapter> chapters;
        String error = null;
    }

    /**
     * Listens for ConfirmDialog results; it is wrapped in a BusEventObserver bound to the view
     * lifecycle rather than registered directly.
     */
    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Both the matching event key and a positive answer are required, so a cancelled
            // dialog or another dialog's result leaves the read logs untouched.
            if (clearReadlogsEvent.equals(result.getEvent()) && result.isPositive()) {
                getViewModel().clearSelectedReadLogs();
            }
        }

    }

    static class ViewHolder {

        ListItemTxtChapterBinding binding;

        ViewHolder(ListItemTxtChapterBinding binding) {
            this.binding = binding;

            // The text size is read from preferences once, when the row view is created; recycled
            // rows keep that size, so a preference change only reaches newly inflated rows.
            binding.title.setTextSize(UiUtils.getOffsetWidth16(
                    PrefsHelper.getInstance(binding.getRoot().getContext()).getListMenuTextSize()));
        }
    }

    static class SepViewHolder {
        ListItemChapterSepBinding binding;

        SepViewHolder(ListItemChapterSepBinding binding) {
            this.binding = binding;

            binding.textView.setTextSize(UiUtils.getOffsetWidth14(
                    PrefsHelper.getInstance(binding.getRoot().getContext()).getListMenuTextSize()));
        }

        void bind(PagedTxtChapter chapter) {
            binding.setText(chapter.name);
        }
    }

    private String novelFolder;
    private String novelPath;
    private String novelName;

    private void onPrefChanged(String key) {
        // Only keys with the encoding prefix matter, and only a visible fragment reloads, so
        // hidden pages of a pager do not start their own reloads.
        if (key.startsWith("pref_other_txt_or_epub_encoding_prefix_") && getUserVisibleHint()) {
            setRefreshingState(true);
            onRefresh();
        }
    }

    private void onDataLoaded(LoadDataResult result) {
        // The flag is copied before being cleared so that this result, even an error, is treated
        // as the first load and later results are not.
        boolean firstLoad = this.firstLoad;
        this.firstLoad = false;
        setRefreshingState(false);
        if (result.error != null) {
            // the list's bound text shows the view model's error; the pages loaded stay
            return;
        }
        adapter.setChapters(result.chapters);
        // Uses the host's page rather than the view model's; -1 means no current page, in which
        // case the view model's current page is left as it was.
        int sel = listener.getCurrentPage();
        // adjust the current page and selection
        scrollToPosition(sel, firstLoad);
        if (sel != -1) {
            getViewModel().setCurrentPage(sel);
        }
        // When the result was not saved, the chapters are new to the host, which then adopts them
        // as its page list.
        if (!result.saved) {
            listener.setPages(result.chapters);
        }
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_readlog) {
            // The confirmation text includes the number of selected chapters, read from the view
            // model's selected-count LiveData.
            String msg = getString(R.string.msg_remove_selected_chapters_readlogs, getViewModel().getSelectedCount().getValue());
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(clearReadlogsEvent);
            builder.setMessage(msg);
            ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
            dlg.showWithTag(getChildFragmentManager());

            return true;
        }

        return false;
    }

    @Override
    protected void onActionModeDestroyed(ActionMode mode) {
        // Leaving selection mode resyncs the list to the host's current page, passing false so it
        // scrolls as a non-first load.
        int sel = listener.getCurrentPage();
        // adjust the current page and selection
        scrollToPosition(sel, false);
        if (sel != -1) {
            getViewModel().setCurrentPage(sel);
        }
    }

    @Override
    protected void onRefresh() {
        // The host stops its text activity before the view model reloads the chapters.
        listener.onTxtStop();
        getViewModel().loadData(true, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers the fragment itself for onRecvNovelCmdBusCmd from attach until detach, which
        // can include times with no view, hence the binding check there.
        BusHelper.getInstance().register(this);

        // A host without OnTxtListener cannot be used; attaching fails immediately instead of
        // later at the first listener call.
        if (context instanceof OnTxtListener) {
            listener = (OnTxtListener) context;
        } else {
            throw new RuntimeException("Activity is not instance of OnTxtChaptersListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without arguments; a missing key only leaves the
        // matching field null.
        Bundle args = requireArguments();
        novelName = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        novelFolder = args.getString("tw.mivetra.easyreader.args.EXTRA_FOLDER");
        novelPath = args.getString("tw.mivetra.easyreader.args.EXTRA_PATH");
    }

    @Override
    public void onDetach() {
        // The listener is valid only between onAttach and onDetach; it is cleared before
        // unregistering from the bus.
        listener = null;
        BusHelper.getInstance().unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onRecvNovelCmdBusCmd(BaseNovelActivity.NovelBusCmd event) {
        // Clock and battery updates are applied only while the view exists, regardless of
        // visibility.
        if (getBinding() != null) {
            if (event.action == R.id.novel_cmd_update_clock) {
                getBinding().clock.setText(event.clockText);
            } else if (event.action == R.id.novel_cmd_update_battery) {
                getBinding().battery.setText(event.batteryText);
            }
        }

        // Commands act only on the visible fragment and only when the event is marked consumed; a
        // refresh is ignored while a load is running to avoid overlapping loads.
        if (getUserVisibleHint() && event.consumed) {
            if (event.action == R.id.nav_menu_refresh) {
                if (getViewModel().isLoading()) {
                    return;
                }
                setRefreshingState(true);
                onRefresh();
            } else if (event.action == R.id.nav_menu_search) {
                // Searches the chapters currently shown by the adapter, not a fresh copy from the
                // view model.
                getViewModel().search(adapter.getChapters(), event.searchText);
            } else if (event.action == R.id.novel_cmd_find_next || event.action == R.id.novel_cmd_find_prev) {
                boolean isNext = event.action == R.id.novel_cmd_find_next;
                getViewModel().findMatch(isNext);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers are tied to the view lifecycle, so bus and preference listening end when
        // the view is destroyed.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME
                , new BusEventListener()));
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(
                PrefsHelper.getInstance(requireContext()).getSitesPrefs(), this::onPrefChanged));
        // The label's argument is filled with an empty string here.
        getBinding().tocLabel.setText(getString(R.string.label_toc_w_args, ""));
        adapter = new MyAdapter(getViewLifecycleOwner(), getViewModel());
        setListAdapter(adapter);
    }

    @Override
    protected PagedTxtChaptersFragVM createViewModel() {
        // Reads novelFolder and novelPath from onCreate and the chapters from the listener, so it
        // must run after both onCreate and onAttach.
        return new PagedTxtChaptersFragVM(requireActivity().getApplication(), novelFolder
                , novelPath, listener.getChapters(), MyDatabase.getInstance(getContext())
                , PrefsHelper.getInstance(getContext()), LangUtils.getInstance(getContext()));
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        getViewModel().getLoadDataResult().observe(getViewLifecycleOwner(), this::onDataLoaded);
        getViewModel().getOpenChapterEvent().observe(getViewLifecycleOwner(), this::openChapter);
    }

    private void openChapter(PagedTxtChapter chapter) {
        // The view model maps the chapter to a page index, and the host then opens that page.
        int page = getViewModel().getPageIndex(chapter);
        listener.onPageSelected(page);
    }

    /**
     * Two-type list adapter: chapters flagged as headers become disabled separator rows, all
     * others become chapter rows bound to the view model.
     */
    private static class MyAdapter extends BaseAdapter {

        final int TYPE_TEXT = 0;
        final int TYPE_SEPARATOR = 1;
        private final PagedTxtChaptersFragVM viewModel;
        private final LifecycleOwner owner;
        /**
         * Kept apart from the list so that a null list yields a count of 0 and no rows.
         */
        int count;
        List<PagedTxtChapter> chapters;

        public MyAdapter(LifecycleOwner owner, PagedTxtChaptersFragVM viewModel) {
            this.owner = owner;
            this.viewModel = viewModel;
            this.count = 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public PagedTxtChapter getItem(int position) {
            // Positions at or past count return null instead of reaching the list.
            if (position >= count)
                return null;
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so ids change whenever the chapter list changes.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public void setChapters(List<PagedTxtChapter> chapters) {
            count = 0;
            this.chapters = chapters;
            if (chapters != null) {
                count = chapters.size();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The header flag alone decides the row type, and with it both the layout and whether
            // the row is clickable.
            if (getItem(position).header) {
                return TYPE_SEPARATOR;
            } else {
                return TYPE_TEXT;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            PagedTxtChapter chapter = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (type) {
                case TYPE_TEXT:
                    ViewHolder holder;
                    // Because getViewTypeCount returns 2, a recycled view always matches this row
                    // type, so the tag can be cast to the matching holder.
                    if (convertView == null) {
                        ListItemTxtChapterBinding binding = ListItemTxtChapterBinding.inflate(inflater, parent, false);
                        // The owner and view model let the row's binding expressions read view
                        // model LiveData and update with the view lifecycle.
                        binding.setLifecycleOwner(owner);
                        binding.setViewModel(viewModel);
                        holder = new ViewHolder(binding);
                        convertView = binding.getRoot();
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    holder.binding.setChapter(chapter);
                    break;
                case TYPE_SEPARATOR:
                    SepViewHolder sepViewHolder;
                    if (convertView == null) {
                        ListItemChapterSepBinding binding = ListItemChapterSepBinding.inflate(inflater, parent, false);
                        sepViewHolder = new SepViewHolder(binding);
                        convertView = binding.getRoot();
                        convertView.setTag(sepViewHolder);
                    } else {
                        sepViewHolder = (SepViewHolder) convertView.getTag();
                    }

                    sepViewHolder.bind(chapter);
                    break;
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Separator rows cannot be clicked or selected, so only chapter rows open pages.
            return getItemViewType(position) != TYPE_SEPARATOR;
        }

        List<PagedTxtChapter> getChapters() {
            return chapters;
        }

        @Override
        public int getCount() {
            return count;
        }


    }

    @Override
    protected boolean onPrepareActions(ActionMode mode, Menu menu) {
        // Adds the text-specific selection actions, including the clear read log item handled in
        // onOtherActionItemClicked.
        mode.getMenuInflater().inflate(R.menu.actionbar_txt_chapters, menu);
        return true;
    }

    @Override
    protected boolean shouldShowBanner() {
        return true;
    }

}

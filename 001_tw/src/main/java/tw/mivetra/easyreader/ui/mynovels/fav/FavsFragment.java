/*
 * Shows the user's favorite novels in one list that mixes category rows and favorite rows; the
 * screen can be limited to one category, to a search keyword, or both. A view model built from the
 * fragment arguments supplies the list, the sort caption, the query and click events, and
 * observeViewModel sends each of these to one handler. onFavsLoaded refills the adapter and
 * reselects any favorites that were selected before the reload. Popup menus, the options menu and
 * the selection action mode open dialogs, and their results come back over the shared event bus to
 * BusEventListener, which tells them apart by tag and forwards changes to the view model. Public
 * static helpers format category labels, chapters, sort details and covers into given views.
 */
package tw.mivetra.easyreader.ui.mynovels.fav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.databinding.FragmentFavsBinding;
import tw.mivetra.easyreader.databinding.ItemFavBinding;
import tw.mivetra.easyreader.databinding.ItemFavCatBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.BaseNovelListFrag;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.deeplink.WebNovelParseActivity;
import tw.mivetra.easyreader.ui.mynovels.MyNovels;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.sites.NovelSiteSearchActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapterOld;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolderOld;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PicassoHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class FavsFragment extends BaseNovelListFrag<List<FavObj>, FavsFragment.MyAdapter> implements MySearchable,
        MyNovels {

    private static final String TAG = FavsFragment.class.getSimpleName();
    /**
     * Dialog results from every screen arrive on one shared bus, so each dialog opened here is
     * tagged with one of these strings, prefixed by the class's simple name. BusEventListener acts
     * only on results whose tag it recognises.
     */
    private static final String EVENT_ADD_FAVCAT = TAG+"EV_ADD_FAVCAT";
    private static final String EVENT_EDIT_FAVCAT = TAG+"EV_EDIT_FAVCAT";
    private static final String EVENT_SORT = TAG+"EV_SORT";
    private static final String EVENT_ORDER = TAG+"EV_ORDER";
    private static final String EVENT_REMOVE_FAVCAT = TAG+"EV_REMOVE_FAVCAT";
    private static final String EVENT_HAS_ARCHIVE = TAG+"EV_HAS_ARCHIVE";
    private static final String EVENT_DEEPLINK = TAG+"EV_DEEPLINK";

    private FragmentFavsBinding binding;
    /**
     * Favorite ids to reselect after the list reloads or the state is saved. The read-done and
     * reading-yet actions set it, and it can also be restored from saved state. onFavsLoaded
     * clears it once applied, and each action click clears it first.
     */
    private ArrayList<Integer> selectedIds = null;
    /**
     * Category this screen is limited to, decoded from the arguments in onCreate. Null means every
     * favorite and category is listed, which also sets the scope of the update check, the empty
     * message and which menu items appear.
     */
    private FavCat favCat = null;
    /**
     * Latest search keyword, taken from the arguments or from onSearch. openFavCat hands it to the
     * category screen, and onViewCreated reapplies it when searching.
     */
    private String query = null;
    private boolean canExpandCollapse = false;

    @Override
    protected Loader<List<FavObj>> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    protected void onLoadResult(int id, List<FavObj> result) {

    }

    /**
     * Opens the category picker for the given favorite ids. The ids travel in the dialog's bundle
     * so the FavCatDialog result handler can move them. The current category, if any, is both
     * passed along and preselected.
     */
    private void showAddToFavCatDialog(ArrayList<Integer> ids) {
        Bundle b = new Bundle();
        b.putIntegerArrayList("BUNDLE_IDS", ids);

        if (favCat != null) {
            b.putString("tw.mivetra.easyreader.extras.EXTRA_FAV_CAT_ID", favCat.catId);
        }

        String defCatId = null;

        if (favCat != null) {
            defCatId = favCat.catId;
        }

        FavCatDialog.Builder b1 = new FavCatDialog.Builder(defCatId, b);
        FavCatDialog.newInstance(b1.build()).N(getParentFragmentManager(), null);
    }

    /**
     * Asks for a web address to parse, and the dialog refuses empty input. The text comes back as
     * an EVENT_DEEPLINK edit result, which handleDeeplinkUrl checks.
     */
    private void showDeeplinkDialog() {
        EditDialog.Builder b = new EditDialog.Builder(EVENT_DEEPLINK);
        b.setHint(getString(R.string.label_hint_url)).setAllowEmpty(false);
        EditDialog.newInstance(b.build())
                .showDialog(getParentFragmentManager());
    }

    private void handleDeeplinkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            UiUtils.showToast(getContext(), R.string.msg_fail_to_parse_url_data);
        } else {
            String url2 = url.toLowerCase();

            if (!url2.startsWith("http://") && !url2.startsWith("https://")) {
                UiUtils.showToastText(getContext(), getString(R.string.msg_invalid_url, url));
            } else {
                Intent i = new Intent(getContext(), WebNovelParseActivity.class);
                i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", url);
                startActivity(i);
            }
        }
    }

    /**
     * Handles a category's popup menu and returns true for the three items it knows. Edit carries
     * the old name and id as the dialog's user object, so the result handler can skip a rename
     * that changes nothing. Remove asks for confirmation, with a count of one in the message.
     */
    private boolean onFavCatMenuItem(FavCat cat, MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.menu_edit) {
            Bundle extra = new Bundle();
            extra.putString(BUNDLE_NAME, cat.name);
            extra.putString(BUNDLE_ID, cat.catId);

            EditDialog.Builder b = new EditDialog.Builder(EVENT_EDIT_FAVCAT);
            b.setText(cat.name);
            b.setHint(getString(R.string.label_hint_fav_category));
            b.setUserObj(extra);
            EditDialog.newInstance(b.build())
                    .showDialog(getParentFragmentManager());

            handled = true;
        } else if (id == R.id.menu_remove) {
            Bundle extra = new Bundle();
            extra.putString(BUNDLE_ID, cat.catId);

            final String msg = getString(R.string.msg_remove_selected_fav_cats, 1);
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(EVENT_REMOVE_FAVCAT);
            b.setMessage(msg);
            b.setUserObj(extra);
            ConfirmDialog.newInstance(b.build())
                    .showDialog(getParentFragmentManager());
            handled = true;
        } else if (id == R.id.menu_check_update) {
            // The toast is shown only when checkCat returns false; a true return shows nothing
            // here.
            if (!CheckNovelUpdateService.checkCat(getContext(), cat.catId)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Sends a favorite's popup menu item to the matching base-class action. It builds a FavData
     * for unfaving, and a bundle with the name and url for the extra options list.
     */
    private boolean onFavMenuItem(final Favorite fav, MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.menu_intro) {
            showIntro(fav.host, fav.name, fav.url);
            handled = true;
        } else if (id == R.id.menu_unfaved) {
            hintUnfaved(new FavData(fav.id, fav.host, fav.name, fav.url));
            handled = true;
        } else if (id == R.id.menu_search_others) {
            searchOthers(fav.host, fav.name);
            handled = true;
        } else if (id == R.id.menu_download) {
            downloadNovel(fav.host, fav.name, fav.url, fav.id);
            handled = true;
        } else if (id == R.id.menu_check_update) {
            if (!CheckNovelUpdateService.checkFav(getContext(), fav.id)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
            handled = true;
        } else if (id == R.id.menu_edit) {
            editNovel(fav.host, fav.name, fav.url);
            handled = true;
        } else if (id == R.id.menu_archive) {
            archiveNovel(fav.host, fav.name, fav.url);
        } else if (id == R.id.menu_more) {
            String[] options = getResources().getStringArray(R.array.novel_more_options);
            Bundle extra = new Bundle();
            extra.putString("_name", fav.name);
            extra.putString("_url", fav.url);
            showMoreOptions(options, extra);
            handled = true;
        }

        return handled;
    }

    /**
     * Only the two sort preferences matter here, and any other key is ignored. A change to either
     * asks the view model to refresh its sort information.
     */
    private void onPrefChanged(String key) {
        switch (key) {
            case "prefs_fav_sort":
            case "prefs_fav_sort_order":
                getViewModel().updateSortInfo();
                break;
        }
    }

    /**
     * Handles every favorites list the view model publishes. The adapter is refilled first, even
     * with null. A null list then stops before the content and empty messages are shown, so only
     * the progress indicator is hidden.
     */
    private void onFavsLoaded(List<FavObj> data) {
        setPullRefreshEnabled(!getViewModel().isSearch());
        hideProgress();
        adapter.replaceItems(data, true);

        if (data == null) {
            return;
        }

        showContent();

        // empty
        if (adapter.isDataEmpty()) {
            // The empty message depends on the mode. A search says nothing matched. The full list
            // says there are no favorites and passes true. A category screen says the category is
            // empty.
            if (getViewModel().isSearch()) {
                showEmptyMsg(getString(R.string.msg_no_novel_related), false);
            } else if (favCat == null) {
                showEmptyMsg(getString(R.string.msg_no_favs), true);
            } else {
                showEmptyMsg(getString(R.string.msg_no_favs_in_cat), false);
            }
        } else {
            // The selection is carried over only while action mode is still open and the
            // auto-finish preference is off. Ids map back to positions by scanning the new rows.
            // For example, selectedIds [7, 12] against rows [category, fav 12, fav 3, fav 7] gives
            // positions [1, 3]. Category rows are skipped, and ids no longer listed simply drop
            // out.
            if (isActionModeStarted() && !PrefsUtils.isAutoFinishActionMode(getContext())) {
                if (selectedIds != null && !selectedIds.isEmpty()) {
                    ArrayList<Integer> positions = new ArrayList<>(selectedIds.size());
                    SparseBooleanArray idxes = new SparseBooleanArray(selectedIds.size());
                    for (Integer id: selectedIds) {
                        idxes.put(id, true);
                    }

                    // Cleared before the selection is applied, so a saved selection is restored
                    // once and later reloads do not reselect it.
                    selectedIds = null;
                    Favorite f;
                    FavObj fo;
                    final int SIZE = adapter.getDataCount();

                    for (int i=0; i<SIZE; i++) {
                        fo = adapter.getItem(i);

                        if (fo == null || fo.isCat()) {
                            continue;
                        }

                        f = (Favorite) fo;
                        if (idxes.get(f.id)) {
                            positions.add(i);
                        }
                    }

                    if (!positions.isEmpty()) {
                        adapter.setSelectedPositions(positions);
                    }
                }
            }
        }

        // The scroll position is restored only when the fragment came back from saved state.
        if (hasSavedState()) {
            restoreScrollPosition();
        }
    }

    private void onReloadRequested(Void v) {
        scrollToTop();
    }

    private void onSummaryChanged(String query) {
        adapter.setSummaryText(query);
    }

    /**
     * Opens a separate screen for one category. It carries the current keyword and search flag, so
     * the category view keeps the same filter.
     */
    private void openFavCat(FavCat cat) {
        if (cat == null) {
            return;
        }

        Intent i = FavsActivity.createIntent(getContext(), cat, query, getViewModel().isSearch());
        startActivity(i);
    }

    private void onDoneRequested(Void v) {
        refreshList();
    }

    private void setHeaderText(String st) {
        binding.sortOrderInfo.setText(st);
    }

    /**
     * Plain list instance for the given tab index, not searching and with no extra arguments.
     */
    public static FavsFragment newInstance(int myNovelsIdx) {
        return createFragment(myNovelsIdx, false, null);
    }

    /**
     * The tab index and the search flag are written before extra is merged in, so a key of the
     * same name in extra replaces them.
     */
    private static FavsFragment createFragment(int myNovelsIdx, boolean searching, Bundle extra) {
        FavsFragment f = new FavsFragment();
        Bundle b = new Bundle();
        b.putInt("ARGUMENT_MY_NOVELS_IDX", myNovelsIdx);
        b.putBoolean("ARGUMENT_IS_SEARCH", searching);

        if (extra != null) {
            b.putAll(extra);
        }

        f.setArguments(b);
        return f;
    }

    /**
     * Search instances use -1 as the tab index, and the caller's bundle supplies the remaining
     * arguments.
     */
    public static FavsFragment newSearchInstance(Bundle b) {
        return createFragment(-1, true, b);
    }

    private static final String ARGUMENT_FAVCAT = "ARGUMENT_FAVCAT";
    private static final String ARGUMENT_QUERY = "ARGUMENT_QUERY";

    /**
     * The category is stored as JSON, and onCreate decodes it again with FavCat.get. cat must not
     * be null, and no tab index is written.
     */
    public static FavsFragment newCatInstance(FavCat cat, String query, boolean isSearch) {
        FavsFragment f = new FavsFragment();
        Bundle b = new Bundle();
        b.putString(ARGUMENT_FAVCAT, cat.toJson());
        b.putString(ARGUMENT_QUERY, query);
        b.putBoolean("ARGUMENT_IS_SEARCH", isSearch);
        f.setArguments(b);
        return f;
    }

    /**
     * Each call builds a fresh candidate view model from the context and arguments and hands it to
     * ViewModelProvider through a factory. It may be called only while the fragment is attached
     * and has arguments, because requireContext and requireArguments throw otherwise.
     */
    private FavsFragmentViewModel getViewModel() {
        Context ctx = requireContext();
        Bundle args = requireArguments();
        FavsFragmentViewModel vm = new FavsFragmentViewModel(ctx, args);
        ViewModelProvider.Factory factory = new ViewModelProviderFactory(vm);
        return new ViewModelProvider(this, factory).a(FavsFragmentViewModel.class);
    }

    /**
     * Builds a category row label: the name, or the uncategorized label for the special id, then
     * the count and, when categories are expandable, an expand marker. Example: "Fantasy" with 5
     * favorites, expanded and expandable, gives "Fantasy (5) -"; collapsed it gives "Fantasy (5)
     * +"; with hideCount it is just "Fantasy ". cat.catId must not be null.
     */
    public static void setFavCatLabel(TextView view, FavCat cat, int favsSize, boolean expanded, boolean hideCount) {
        String label;
        // this category id stands for the uncategorized favorites
        if (cat.catId.equals("19790320")) {
            label = view.getContext().getString(R.string.item_favcat_label_uncategorized) + " ";
        } else {
            label = cat.name + " ";
        }

        if (!hideCount) {
            label = label + "(" + favsSize + ") ";
            if (PrefsUtils.isFavCatExpandable(view.getContext())) {
                label = label + (expanded ? "-" : "+");
            }
        }
        view.setText(label);
    }

    /**
     * Shows the last-read chapter, prefixed with the page index unless the plugin reports page 1.
     * For example, page 3 of "Ch 10" shows "3/Ch 10". When the chapter name is null, the view's
     * text is not touched.
     */
    public static void setLastChapter(TextView view, String host, String chapterName, String url) {
        Context ctx = view.getContext();
        if (chapterName != null) {
            int pageIdx = PluginsHelper.getInstance(ctx).getContentURLPageIdx(host, url);
            view.setText(pageIdx != 1 ? pageIdx + "/" + chapterName : chapterName);
        }
    }

    /**
     * Shows the value behind the chosen sort option. Option 3 shows the added time, option 4 the
     * click count and option 6 recentTimestamp. The last two are set only for positive values, and
     * every other option leaves the text as it was.
     */
    public static void setSortInfo(TextView view, Favorite fav, int sortOption) {
        Context ctx = view.getContext();
        if (sortOption == 3) {
            view.setText(TimeUtils.formatTime(ctx, fav.addedTime));
        } else if (sortOption == 4) {
            if (fav.clickCount > 0) {
                view.setText(ctx.getString(R.string.label_click_count, fav.clickCount));
            }
        } else if (sortOption == 6) {
            if (fav.recentTimestamp > 0) {
                view.setText(TimeUtils.formatTime(ctx, fav.recentTimestamp));
            }
        }
    }

    /**
     * When covers are turned off, the image is hidden and nothing is loaded. Otherwise a cover
     * file on disk with non-zero length is loaded. A missing or empty file shows the placeholder
     * and, when fetchIfMissing is set, asks GetNovelCoverService to fetch one.
     */
    public static void setCover(ImageView view, Favorite fav, boolean fetchIfMissing) {
        Context ctx = view.getContext();
        if (!PrefsUtils.isShowCover(ctx)) {
            view.setVisibility(View.GONE);
            return;
        }

        File file = IOUtils.getCoverFile(ctx, fav.host, fav.url, false);
        if (file != null && file.length() != 0 && file.exists()) {
            PicassoHelper.getInstance(ctx).loadCover(file, view);
        } else {
            PicassoHelper.getInstance(ctx).loadPlaceholder(view);
            if (fetchIfMissing) {
                GetNovelCoverService.fetchCover(ctx, fav.host, fav.name, fav.url);
            }
        }
    }

    /**
     * Adapter that mixes category rows and favorite rows in one list. Only favorite rows can be
     * selected, and row types not set by the base class are decided per item.
     */
    static class MyAdapter extends MyRecyclerAdapterOld<FavObj, MyRecyclerViewHolderOld<FavObj>> {

        /**
         * Row type codes that getItemViewType returns for favorites (3) and categories (4) when
         * the base class reports no type of its own.
         */
        final int TYPE_FAV = 3;
        final int TYPE_CAT = TYPE_FAV+1;
        String summaryText = null;
        /**
         * Keys that have already animated. onBindViewHolder passes favorite ids, so each favorite
         * fades in at most once for the life of this adapter.
         */
        SparseBooleanArray animatedPositions = new SparseBooleanArray();

        MyAdapter() {
            super(false);
        }

        /**
         * Marks the key as seen before the preferences are consulted. A row bound while covers or
         * animations are off therefore never animates later, even if they are turned on. Returns
         * true only on the first bind of a key with both preferences on.
         */
        private boolean shouldAnimate(Context ctx, int position) {
            boolean alpha = PrefsUtils.isShowCover(ctx)  && PrefsHelper.getInstance(ctx).isItemAnimationEnabled();
            boolean hasAnimated = animatedPositions.get(position, false);
            animatedPositions.put(position, true);
            return alpha && !hasAnimated;
        }

        @Override
        protected boolean isSelectable(int position) {
            // Category rows, and any row with a base-class type, return false.
            return getItemViewType(position) == TYPE_FAV;
        }

        @Override
        protected void onBindViewHolder(final MyRecyclerViewHolderOld<FavObj> holder, FavObj item, final int position) {
            Context ctx = holder.getContext2();

            if (item == null) {
                return;
            }

            final int type = getItemViewType(position);

            if (type == TYPE_FAV) {
                ViewHolder vh = (ViewHolder) holder;
                vh.binding.moreOptions.post(vh.touchDelegate);

                FavNote f = (FavNote) item;
                ItemFavBinding binding = (ItemFavBinding) DataBindingUtil.d(holder.g);
                binding.setItem(f);
                binding.setNote(f.noteId > 0);
                binding.setSummaryText(summaryText);
                binding.setSortOption(PrefsHelper.getInstance(ctx).getFavSort());
                binding.setAnimation(shouldAnimate(ctx, f.id));

                String rootdir = PrefsHelper.getInstance(ctx).getRootDir();

                if (f.noveldir == null) {
                    f.noveldir = IOUtils.getNovelDir(ctx, rootdir, f.host, f.name, f.url);
                }

                boolean hasArchive = ZipUtils.hasArchive(f.noveldir);
                f.archived = hasArchive;
                binding.setArchived(hasArchive);
                binding.C();
            } else if (type == TYPE_CAT) {
                FavCatViewHolder vh = (FavCatViewHolder) holder;
                vh.binding.moreOptions.post(vh.touchDelegate);
                FavCat cat = (FavCat) item;
                ItemFavCatBinding binding = (ItemFavCatBinding) DataBindingUtil.d(holder.g);
                binding.setItem(cat);
                // For a category row the count comes from cat.favs, which must not be null here.
                binding.setFavsSize(cat.favs.size());
                binding.setExpanded(cat.isExpanded);
                binding.setHideCount(false);
                binding.C();
            }
        }

        @Override
        protected MyRecyclerViewHolderOld<FavObj> createItemViewHolder(ViewGroup parent, int viewType) {
            MyRecyclerViewHolderOld h;
            if (viewType == TYPE_FAV) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                ItemFavBinding binding = (ItemFavBinding) DataBindingUtil.inflate(inflater, R.layout.item_fav, parent, false);
                h = new ViewHolder(binding);
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                ItemFavCatBinding binding = (ItemFavCatBinding) DataBindingUtil.inflate(inflater, R.layout.item_fav_cat, parent, false);
                h = new FavCatViewHolder(binding);
            }
            return h;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = super.getItemViewType(position);
            if (viewType != 0) {
                return viewType;
            }

            FavObj obj = getItem(position);
            if (obj != null && obj.isCat()) {
                return TYPE_CAT;
            } else {
                return TYPE_FAV;
            }
        }

        public void setSummaryText(String summaryText) {
            this.summaryText = summaryText;
        }
    }

    /**
     * Holder for a favorite row. Text sizes follow the font size preference once, at creation. The
     * more-options button and the cover send their clicks to this holder.
     */
    static class ViewHolder extends MyRecyclerViewHolderOld<FavObj> {

        ItemFavBinding binding;
        TouchDelegateRunnable touchDelegate;

        public ViewHolder(ItemFavBinding binding) {
            super(binding.O());

            this.binding = binding;

            Context ctx = getContext2();

            int level = PrefsUtils.getFontSizeLevel(ctx);
            binding.titleText.setTextSize(UiUtils.getTitleTextSize(level));
            binding.subtitleText.setTextSize(UiUtils.getSubtitleTextSize(level));
            binding.infoText.setTextSize(UiUtils.getInfoTextSize(level));
            binding.labelText.setTextSize(UiUtils.getLabelTextSize(level));
            binding.smallText.setTextSize(UiUtils.getSmallTextSize(level));
            binding.extraText.setTextSize(UiUtils.getExtraTextSize(level));

            binding.moreOptions.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(binding.moreOptions);
            binding.cover.setOnClickListener(this);
        }

        @Override
        protected boolean isLongClickEnabled() {
            return true;
        }

        @Override
        protected boolean isClickIgnored(View v) {
            if (v.getId() == R.id.more_options) {
                if (!isSelectable()) {
                    BusHelper.getInstance().post(new PopupEvent(m(), v));
                }
                return true;
            } else if (v.getId() == R.id.cover) {
                boolean activated = g.isActivated();
                g.setActivated(!activated);
                BusHelper.getInstance().post(isSelectable() ? new ClickEvent(m(), !activated) : new LongClickEvent(m(), !activated));
                return true;
            }

            return false;
        }

    }

    /**
     * Holder for a category row. It can never be selected, and its more-options button behaves as
     * it does on favorite rows.
     */
    static class FavCatViewHolder extends MyRecyclerViewHolderOld<FavObj> {

        ItemFavCatBinding binding;
        TouchDelegateRunnable touchDelegate;

        FavCatViewHolder(ItemFavCatBinding binding) {
            super(binding.O());

            this.binding = binding;

            Context ctx = getContext2();

            int level = PrefsUtils.getFontSizeLevel(ctx);
            binding.labelText.setTextSize(UiUtils.getLabelTextSize(level));
            binding.moreOptions.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(binding.moreOptions);
        }

        @Override
        protected boolean canSelectItem(int position, FavObj item) {
            return false;
        }

        @Override
        protected boolean isClickIgnored(View v) {
            if (v.getId() == R.id.more_options) {
                if (!isSelectable()) {
                    BusHelper.getInstance().post(new PopupEvent(m(), v));
                }
                return true;
            }

            return false;
        }
    }

    @Override
    protected boolean allowsPullRefresh() {
        return true;
    }

    /**
     * When a non-search screen becomes visible and its user-visible hint is set, it tells the view
     * model that preferences may have changed.
     */
    @Override
    protected void onFragmentVisible(boolean visible) {
        super.onFragmentVisible(visible);

        if (visible) {
            if (!getViewModel().isSearch()) {
                if (getUserVisibleHint()) {
                    getViewModel().onPrefsChanged();
                }
            }
        }
    }

    @Override
    protected void onRefreshUpdates(boolean fromRefresh) {
        super.onRefreshUpdates(false);

        stopRefreshing();

        if (adapter.isDataEmpty()) {
            return;
        }

        if (favCat == null) {
            if (!CheckNovelUpdateService.checkAll(getContext(), true)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
        } else {
            if (!CheckNovelUpdateService.checkCat(getContext(), favCat.catId)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
        }
    }

    @Override
    public void onSearch(String keyword, boolean closing) {
        if (closing) {
            return;
        }

        query = keyword;
        getViewModel().setKeyword(keyword);
    }

    @Override
    public boolean isIndexVisible(int index) {
        return getViewModel().isMyNovelsIdx(index);
    }

    @Override
    public void onDeselected() {
        finishSelection();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            finishActionMode();
        }
    }

    @Override
    protected void createAdapter() {
        adapter = new MyAdapter();
        adapter.setOnItemSelectedListener(this);
    }

    @Override
    protected void refreshArchivedState() {
        ArrayList<FavObj> items = adapter.getItems();
        final int SIZE = items.size();

        int fromIdx = getFirstVisiblePosition();
        if (fromIdx - 1 < 0) {
            fromIdx = 0;
        }
        int toIdx = getLastVisiblePosition();
        if (toIdx + 1 >= SIZE) {
            toIdx = SIZE-1;
        }

        FavObj item;
        for (int i = fromIdx; i <= toIdx; i++) {
            item = items.get(i);

            if (item == null || item.isCat()) {
                continue;
            }

            Favorite f = (Favorite) item;
            // Rows that were never bound have no cached noveldir and are skipped.
            if (f.noveldir != null) {
                boolean archived = ZipUtils.hasArchive(f.noveldir);
                if (f.archived != archived) {
                    adapter.l(i);
                }
            }
        }
    }

    @Override
    public void onSearchClick(View v) {
        Intent i = new Intent(getContext(), NovelSiteSearchActivity.class);
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SEARCH_ALL", true);
        startActivity(i);
    }

    @Override
    public void onItemClick(ClickEvent e) {
        FavObj item = adapter.getItem(e.a);
        if (item == null) {
            return;
        }

        Context ctx = getContext();

        if (item.isCat()) {
            FavCat cat = (FavCat) item;
            getViewModel().toggleCat(cat);
            return;
        }

        Favorite f = (Favorite) item;
        final String rootdir = PrefsHelper.getInstance(ctx).getRootDir();
        String dir = IOUtils.getNovelDir(ctx, rootdir, f.host, f.name, f.url);

        if (ZipUtils.hasArchive(dir)) {
            Bundle b = new Bundle();
            b.putString("_host", f.host);
            b.putString("_name", f.name);
            b.putString("_url", f.url);
            b.putString("_archive", dir);
            ConfirmDialog.Builder b1 = new ConfirmDialog.Builder(EVENT_HAS_ARCHIVE);
            String msg = getString(R.string.confirm_msg_extract_archive, f.name);
            b1.setMessage(msg);
            b1.setPositiveButton(R.string.btn_continue);
            b1.setUserObj(b);
            ConfirmDialog.newInstance(b1.build())
                    .showDialog(getParentFragmentManager());
        } else {
            openNovel(f.host, f.name, f.url);
        }
    }

    @Override
    protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_favs, menu);
        return true;
    }

    @Override
    protected void removeFavByUrl(String host, String url) {
        if (isViewDestroyed()) {
            return;
        }

        if (adapter == null || adapter.isDataEmpty()) {
            return;
        }

        Favorite f = new Favorite();
        f.url = url;

        final int idx = adapter.indexOf(f);
        if (idx >= 0) {
            ArrayList<FavObj> items = new ArrayList<>(adapter.getItems());
            items.remove(idx);
            adapter.replaceItems(items, true);
        }
    }

    @Override
    public void showItemPopup(PopupEvent e) {
        FavObj item = adapter.getItem(e.a);
        if (item == null) {
            return;
        }
        PopupMenu pm = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), e.b);

        if (item.isCat()) {
            final FavCat cat = (FavCat) item;
            pm.setOnMenuItemClickListener(item2 -> onFavCatMenuItem(cat, item2));
            pm.inflate(R.menu.contextmenu_fav_cat);

            if (TextUtils.isEmpty(cat.name)) {
                pm.getMenu().findItem(R.id.menu_edit).setVisible(false);
                pm.getMenu().findItem(R.id.menu_remove).setVisible(false);
            }

            if (cat.favs == null || cat.favs.isEmpty() || getViewModel().isSearch()) {
                pm.getMenu().findItem(R.id.menu_check_update).setVisible(false);
            }
        } else {
            final Favorite f = (Favorite) item;
            pm.setOnMenuItemClickListener(item2 -> onFavMenuItem(f, item2));
            pm.inflate(R.menu.item_fav_context);

            Menu menu = pm.getMenu();
            UiUtils.setMenuItemVisible(menu, R.id.menu_intro, PluginsHelper.getInstance(getContext()).hasIntro(f.host));
            UiUtils.setMenuItemVisible(menu, R.id.menu_download, PluginsHelper.getInstance(getContext()).canDownload(f.host, f.url));
        }

        pm.show();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final int id = item.getItemId();
        final Context ctx = getContext();
        selectedIds = null;

        if (id == R.id.menu_add_to_fav_cat) {
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<Integer> ids = new ArrayList<>(positions.size());

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;
                ids.add(f.id);
            }

            if (ids.isEmpty()) {
                mode.finish();
                return true;
            }

            showAddToFavCatDialog(ids);
        } else if (id == R.id.menu_unfaved) {
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<FavData> fnis = new ArrayList<>(positions.size());

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;
                FavData fni = new FavData(f.id, f.host, f.name, f.url);
                fnis.add(fni);
            }

            if (fnis.isEmpty()) {
                mode.finish();
                return true;
            }

            hintUnfaved(fnis.toArray(new FavData[0]));
        } else if (id == R.id.menu_clear_last_chapter) {
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<Integer> ids = new ArrayList<>(positions.size());

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;
                ids.add(f.id);
            }

            if (ids.isEmpty()) {
                mode.finish();
                return true;
            }

            clearLastChapters(ids);
        } else if (id == R.id.menu_archive || id == R.id.menu_remove_cached) {
            final String rootdir = PrefsHelper.getInstance(ctx).getRootDir();

            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<String> novelDirs = new ArrayList<>(positions.size());

            // An empty root directory returns here without finishing action mode.
            if (TextUtils.isEmpty(rootdir)) {
                return true;
            }

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;

                String dir = IOUtils.getNovelDir(ctx, rootdir, f.host, f.name, f.url);
                // Favorites whose directory cannot be resolved are left out.
                if (dir == null) {
                    continue;
                }

                novelDirs.add(dir);
            }

            if (novelDirs.isEmpty()) {
                mode.finish();
                return true;
            }

            if (id == R.id.menu_remove_cached) {
                removeCachedNovels(novelDirs);
            } else {
                archiveNovels(novelDirs.toArray(new String[0]));
            }
        } else if (id == R.id.menu_clear_readlog) {
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<String> urls = new ArrayList<>(positions.size());

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;
                urls.add(f.url);
            }

            if (urls.isEmpty()) {
                mode.finish();
                return true;
            }

            clearReadLogs(urls);
        } else if (id == R.id.menu_subscribe || id == R.id.menu_unsubscribe) {
            // Only favorites whose subscription state differs from the chosen action are sent. For
            // example, if three favorites are selected, two of them subscribed, and unsubscribe is
            // chosen, the two subscribed ids are sent.
            boolean subscribe = id == R.id.menu_subscribe;
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<Integer> ids = new ArrayList<>(positions.size());

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;
                boolean sub = f.isSubscribed();
                if (sub != subscribe) {
                    ids.add(f.id);
                }
            }

            if (ids.isEmpty()) {
                mode.finish();
                return true;
            }

            if (subscribe) {
                subscribeNovels(ids);
            } else {
                unsubscribeNovels(ids);
            }

        } else if (id == R.id.menu_read_done || id == R.id.menu_reading_yet) {
            // Same filter, on completion state, but the ids go into selectedIds so the selection
            // can be restored when the updated list arrives.
            boolean done = id == R.id.menu_read_done;
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            selectedIds = new ArrayList<>(positions.size());

            for (Integer idx: positions) {
                FavObj item2 = adapter.getItem(idx);
                if (item2 == null || item2.isCat()) {
                    continue;
                }
                Favorite f = (Favorite) item2;
                boolean completed = f.isCompleted();
                if (completed != done) {
                    selectedIds.add(f.id);
                }
            }

            if (selectedIds.isEmpty()) {
                mode.finish();
                return true;
            }

            if (done) {
                markReadDone(selectedIds);
            } else {
                markReadingYet(selectedIds);
            }
        } else {
            // Any other item goes to the base class, and its result is returned as is.
            return super.onActionItemClicked(mode, item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = requireArguments();
        query = b.getString(ARGUMENT_QUERY);
        final String json = b.getString(ARGUMENT_FAVCAT);
        if (json != null) {
            favCat = FavCat.get(json);
        }
        canExpandCollapse = PrefsUtils.isFavCatExpandable(getContext());

        if (!getViewModel().isSearch()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_favs, menu);

        boolean canExpand = PrefsUtils.isFavCatExpandable(getContext());

        if (favCat != null) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_new, false);
            canExpand = false;
        }

        UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, canExpand);
        UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, canExpand);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentFavsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is released together with the view; setHeaderText uses it.
        binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_new) {
            EditDialog.Builder b = new EditDialog.Builder(EVENT_ADD_FAVCAT);
            b.setHint(getString(R.string.label_hint_fav_category));
            EditDialog.newInstance(b.build())
                    .showDialog(getParentFragmentManager());
            return true;
        } else if (id == R.id.menu_sort) {
            // Sorting is a two-step choice. This dialog picks the sort field, with the current one
            // preselected, and its result opens the order dialog in BusEventListener.
            int old = PrefsHelper.getInstance(getContext()).getFavSort();
            ChoiceDialog.Builder b = new ChoiceDialog.Builder(EVENT_SORT,  getResources().getStringArray(R.array.fav_sorting_options));
            b.setSelected(old);
            ChoiceDialog.newInstance(b.build())
                    .showDialog(getParentFragmentManager());
            return true;
        } else if (id == R.id.menu_filter) {
            // The filter opens SearchActivity with mode 2. When this screen is limited to one
            // category, the category JSON is added under ARGUMENT_FAVCAT.
            Intent i;
            if (favCat == null) {
                i = SearchActivity.createIntent(getContext(), 2, null);
            } else {
                Bundle extra = new Bundle();
                extra.putString(ARGUMENT_FAVCAT, favCat.toJson());
                i = SearchActivity.createIntent(getContext(), 2, extra);
            }
            startActivity(i);
            return true;
        } else if (id == R.id.menu_deeplink) {
            showDeeplinkDialog();
            return true;
        } else if (id == R.id.menu_expand_all) {
            getViewModel().expandAll();
            return true;
        } else if (id == R.id.menu_collapse_all) {
            getViewModel().collapseAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int noLastCount = 0;
        int notSubscribed = 0;
        int notCompleted = 0;

        ArrayList<Integer> positions = adapter.getSelectedPositions();

        for (Integer idx: positions) {
            FavObj item2 = adapter.getItem(idx);
            if (item2 == null || item2.isCat()) {
                continue;
            }
            Favorite f = (Favorite) item2;

            if (f.lastChapterName != null) {
                noLastCount++;
            }

            if (f.isSubscribed()) {
                notSubscribed++;
            }

            if (!f.isCompleted()) {
                notCompleted++;
            }
        }

        UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, noLastCount > 0);
        boolean hasSub = notSubscribed == 0;
        UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, hasSub);
        UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, !hasSub);
        UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, notCompleted > 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, notCompleted == 0);

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (isActionModeStarted()) {
            if (selectedIds != null && !selectedIds.isEmpty()) {
                outState.putIntegerArrayList("_ids", selectedIds);
            }
        }


        // The view model writes its own state into the same bundle, and onViewStateRestored hands
        // that bundle back to it.
        getViewModel().onSave(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dialog results reach BusEventListener through a BusEventObserver built for ON_RESUME.
        // Preference edits reach onPrefChanged through a SharedPreferencesObserver. Both are bound
        // to the view's lifecycle owner.
        getViewLifecycleOwner().getLifecycle().a(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
        getViewLifecycleOwner().getLifecycle().a(new SharedPreferencesObserver(PreferenceManager.b(requireContext()), this::onPrefChanged));

        // Reset first, so a view recreated without saved state does not reuse an old selection.
        selectedIds = null;
        if (hasSavedState()) {
            selectedIds = savedInstanceState.getIntegerArrayList("_ids");
        }

        observeViewModel();

        // A search screen has no pull refresh and reapplies the stored keyword. A normal list
        // shows loading only when it is visible to the user.
        if (getViewModel().isSearch()) {
            setPullRefreshEnabled(false);

            if (!TextUtils.isEmpty(query)) {
                getViewModel().setKeyword(query);
            }
        } else {
            if (getUserVisibleHint()) {
                showLoading();
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        getViewModel().onRestore(savedInstanceState);
    }

    private void observeViewModel() {
        // Each view-model stream is observed with the view lifecycle owner and sent to one
        // handler: favorites to onFavsLoaded, scroll resets to scrollToTop, the query to the
        // adapter's summary text, category clicks to openFavCat, sync changes to a list refresh,
        // and the sort caption to the header.
        getViewModel().getFavsLive().i(getViewLifecycleOwner(), this::onFavsLoaded);
        getViewModel().getScrollResetEvent().i(getViewLifecycleOwner(), this::onReloadRequested);
        getViewModel().getQueryLive().i(getViewLifecycleOwner(), this::onSummaryChanged);
        getViewModel().getCatClickEvent().i(getViewLifecycleOwner(), this::openFavCat);
        getViewModel().getSyncChangedEvent().i(getViewLifecycleOwner(), this::onDoneRequested);
        getViewModel().getSortInfoLive().i(getViewLifecycleOwner(), this::setHeaderText);
    }

    private static final String BUNDLE_ID = "BUNDLE_ID";
    private static final String BUNDLE_NAME = "BUNDLE_NAME";

    /**
     * Receives dialog results posted on the bus, sorts them by event tag, and forwards changes to
     * the view model.
     */
    private class BusEventListener {

        @Subscribe
        public void onEvent(EditDialog.Result result) {
            if (EVENT_ADD_FAVCAT.equals(result.getEvent())) {
                getViewModel().addCat(result.getText());
            } else if (EVENT_EDIT_FAVCAT.equals(result.getEvent())) {
                final String newName = result.getText();
                // The old name and id come from the bundle set in onFavCatMenuItem. An unchanged
                // name is skipped, and newName must not be null.
                Bundle oldObj = (Bundle) result.getUserObj();
                String oldName = oldObj.getString(BUNDLE_NAME);
                String catId = oldObj.getString(BUNDLE_ID);
                if (!newName.equals(oldName)) {
                    getViewModel().renameCat(catId, newName);
                }
            } else if (EVENT_DEEPLINK.equals(result.getEvent())) {
                handleDeeplinkUrl(result.getText());
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (EVENT_SORT.equals(result.getEvent())) {
                // First step of sorting: the chosen field travels in the order dialog's bundle,
                // and that dialog preselects the current order.
                int sort = result.getSelected();
                ChoiceDialog.Builder b = new ChoiceDialog.Builder(EVENT_ORDER, getResources().getStringArray(R.array.sorting_order_options));
                b.setSelected(PrefsHelper.getInstance(getContext()).getFavSortOrder());
                Bundle extra = new Bundle();
                extra.putInt("BUNDLE_SORT", sort);
                b.setUserObj(extra);
                ChoiceDialog.newInstance(b.build())
                        .showDialog(getParentFragmentManager());
            } else if (EVENT_ORDER.equals(result.getEvent())) {
                int order = result.getSelected();
                Bundle extra = (Bundle) result.getUserObj();
                int sort = extra.getInt("BUNDLE_SORT");
                // Choosing the same field and order as now changes nothing. Otherwise the
                // preference is saved, loading is shown and the view model's keyword is reset.
                if (sort == PrefsHelper.getInstance(getContext()).getFavSort() && order == PrefsHelper.getInstance(getContext()).getFavSortOrder()) {
                    return;
                }

                PrefsHelper.getInstance(getContext()).setFavSort(sort, order);
                showLoading();
                getViewModel().resetKeyword();
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            if (EVENT_REMOVE_FAVCAT.equals(result.getEvent())) {
                if (result.isPositive()) {
                    Bundle b = (Bundle) result.getUserObj();
                    final String favCatId = b.getString(BUNDLE_ID);
                    getViewModel().removeCat(favCatId);
                    String msg = getString(R.string.msg_remove_selected_fav_cats_done, 1);
                    UiUtils.showSnackbar(getView(), msg);
                }
            } else if (EVENT_HAS_ARCHIVE.equals(result.getEvent())) {
                Bundle b = (Bundle) result.getUserObj();

                // Positive extracts the archive, negative opens the novel without extracting it,
                // and any other result does nothing.
                if (result.isPositive()) {
                    final String novelDir = b.getString("_archive");
                    final String title = b.getString("_name");
                    extractArchive(novelDir, title);
                } else if (result.isNegative()) {
                    final String host = b.getString("_host");
                    final String title = b.getString("_name");
                    final String url = b.getString("_url");
                    openNovel(host, title, url);
                }
            }
        }

        @Subscribe
        public void onEvent(FavCatDialog.Result result) {
            final String catName = result.getCatName();
            final String newCatId = result.getCatId();
            Bundle b = (Bundle) result.getUserObj();
            ArrayList<Integer> ids = b.getIntegerArrayList("BUNDLE_IDS");
            getViewModel().moveFavsToCategory(newCatId, ids);

            String msg = getString(R.string.msg_add_to_fav_cat_done, catName);
            UiUtils.showSnackbar(getView(), msg);
            finishSelection();
        }
    }
}

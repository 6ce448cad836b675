/*
 * Base fragment for novel lists that turns the view model's one-shot events into UI actions. It
 * opens a novel in WebNovelActivity, starts the cover service, queues cache clearing, and runs the
 * add-favorite and remove-favorite dialogs inherited from the parent class. observeViewModel
 * registers every handler against the view lifecycle owner, so handlers run only while the view is
 * active. A favorite change is a round trip: the view model emits an event, this fragment shows a
 * chooser or a confirmation, and the callback (onFavCatChosen or onRemoveConfirmed) calls back
 * into the view model.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.mynovels.NoteEditActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.fragment.AbsNovelsFragment;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.work.ClearCacheWork;

public abstract class BaseNovelsFrag<T extends BaseNovelsVM,V extends ViewDataBinding>
        extends AbsNovelsFragment<NovelsAdapter,T,V> {

    @Override
    protected void onFavCatChosen(String cat) {
        // The view model decides what gets added: the action-mode selection or its stored
        // selectedNovel. An unset category has already been mapped by then.
        getViewModel().addToFavorites(cat);
    }

    @Override
    protected void onRemoveConfirmed() {
        getViewModel().removeFromFavorites();
    }

    /**
     * Open events can carry null or a novel without a URL; both are dropped silently instead of
     * building an intent that cannot be loaded.
     */
    private void openNovelIfUrl(Novel novel) {
        if (novel != null && novel.url != null) {
            openNovel(novel);
        }
    }

    /**
     * 直接在網頁開啟
     */
    protected final void openNovelInWeb(Novel novel) {
        Intent intent = WebNovelActivity.newIntent(getContext(), novel.host, novel.name, novel.url, true);
        // canStartIntent guards startActivity so that an intent no activity can handle does not
        // throw.
        if (canStartIntent(intent)) {
            startActivity(intent);
        }
    }

    protected void openNovel(Novel novel) {
        final Intent intent = WebNovelActivity.newIntentForNovel(getContext(), novel);
        if (canStartIntent(intent)) {
            startActivity(intent);
        }
    }

    protected final void openLinkOrWarn(String url) {
        // ToolUtils.openUrl reports failure by returning false, for example when no activity
        // handles the link. The user then sees a snackbar instead of a crash.
        if (!ToolUtils.openUrl(getContext(), url)) {
            UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_base_novels_snack_bar_msg_activity_not_found));
        }
    }

    protected final void shareNovel(Novel novel) {
        // The stored URL goes through the plugin helper before it is shared, so the shared link is
        // whatever getNovelUrl derives from it, not necessarily the raw field.
        final String url = PluginsHelper.getInstance(getContext()).getNovelUrl(novel.url);
        AppUtils.shareText(getContext(), novel.name, url);
    }

    @Override
    protected void observeViewModel() {
        // super runs first so that the parent's observers are in place before this class adds its
        // own.
        super.observeViewModel();

        final T vm = getViewModel();

        // reload covers or not
        vm.getCoverUpdatedEvent().observe(getViewLifecycleOwner(), o -> {
            startCoverService(o);
        });

        // 清除過度的章節檔x
        vm.getDownloadedEvent().observe(getViewLifecycleOwner(), o -> {
            startClearCache(o);
        });

        // 開啟小說
        vm.getOpenEvent().observe(getViewLifecycleOwner(), novel -> {
            openNovelIfUrl(novel);
        });

        // An add-favorite event opens the category chooser; the chosen category comes back through
        // onFavCatChosen and then vm.addToFavorites.
        vm.getAddFavoriteEvent().observe(getViewLifecycleOwner(), o -> {
            onAddFavoriteRequested(o);
        });

        // A remove-favorite event asks for removal confirmation; confirming runs onRemoveConfirmed and then
        // vm.removeFromFavorites.
        vm.getRemoveFavoriteEvent().observe(getViewLifecycleOwner(), o -> {
            onRemoveFavoriteRequested(o);
        });

    }

    /**
     * The Void parameter only matches the event's observer signature and is ignored.
     */
    private void startCoverService(Void v) {
        GetNovelCoverService.start(getContext());
    }

    private void startClearCache(Void v) {
        // requireContext throws if the fragment is detached. This is acceptable here because
        // LiveData only delivers while the view lifecycle is active.
        ClearCacheWork.enqueue(requireContext());
    }

    private void onAddFavoriteRequested(Void v) {
        chooseFavCat();
    }

    private void onRemoveFavoriteRequested(Void v) {
        confirmRemoveFromFav(1);
    }

    protected final void openNoteEditor(Novel novel) {
        // Unlike the open methods, this starts the activity without the canStartIntent check.
        Intent intent = NoteEditActivity.newIntent(getContext(), novel.host, novel.name, novel.url, false);
        startActivity(intent);
    }

}

/*
 * Base for novel-list fragments that adds favourite handling on top of action-mode lists.
 * chooseFavCat and confirmRemoveFromFav either show a dialog or call the subclass hook directly,
 * depending on preferences. Dialog answers come back through a child fragment result (category
 * choice) or the event bus (removal confirmation) and end in onFavCatChosen or onRemoveConfirmed.
 * The favourite category count is kept current from the database, so the chooser is skipped when
 * no categories exist. canStartIntent lets an attached OnIAdListener take over an intent, and the
 * dismiss event later starts the intent it carries.
 */
package tw.mivetra.easyreader.ui.share.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.FavCatsDialog;
import tw.mivetra.easyreader.ui.share.event.IAdDismissEvent;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public abstract class AbsNovelsFragment<A extends BaseRecyclerAdapter<?, ?>,
        T extends ActionModeViewModel<?>, V extends ViewDataBinding>
        extends ActionModeFragment<A, T, V> {

    /**
     * Keys and event names are prefixed with the concrete class's simple name, so subclasses with
     * different simple names never match each other's results or dialog events.
     */
    private final String tag = getClass().getSimpleName();
    private final String generalResultKey = tag + "_FRAGMENT_RESULT_KEY_GENERAL";
    private final String chooseFavCatEvent = tag + "_EV_CHOOSE_FAV_CAT";
    private final String removeFromFavEvent = tag + "_EV_REMOVE_SELECTED_FROM_FAV";
    private OnIAdListener adListener;
    /**
     * Stays zero until the database LiveData delivers a count; while it is zero, chooseFavCat
     * skips the dialog.
     */
    private int favCatCount = 0;

    // override me
    protected abstract void onRemoveConfirmed();

    // override me
    protected abstract void onFavCatChosen(String favCatId);

    /**
     * Receives child fragment results under generalResultKey and handles only the choose-category
     * event. The chosen id is passed on, and it is null if the bundle lacks it.
     */
    private void onFragmentResult(String requestKey, Bundle result) {
        String event = result.getString("tw.mivetra.easyreader.args.BUNDLE_EVENT");
        if (chooseFavCatEvent.equals(event)) {
            onFavCatChosen(result.getString("tw.mivetra.easyreader.args.BUNDLE_FAV_CAT_ID"));
        }
    }

    /**
     * Returns false when the attached OnIAdListener accepted the intent (tryShowAd returned true),
     * meaning the caller should not start it now. With no listener attached, it always returns
     * true.
     */
    protected final boolean canStartIntent(Intent intent) {
        if (adListener != null) {
            return !adListener.tryShowAd(intent);
        }
        return true;
    }

    protected void startIntent(Intent intent) {
        startFragmentActivity(this, intent);
    }

    /**
     * Shows the chooser only when the preference allows it and at least one category exists;
     * otherwise the default category id is used at once. The dialog answers on generalResultKey
     * through the child fragment manager, which is where onFragmentResult listens.
     */
    protected final void chooseFavCat() {
        if (PrefsHelper.getInstance(getContext()).isChooseFavCatEnabled() && favCatCount > 0) {
            FavCatsDialog.newInstance(null, chooseFavCatEvent, generalResultKey, true)
                    .showWithTag(getChildFragmentManager());
        } else {
            onFavCatChosen(PrefsHelper.getInstance(getContext()).getDefaultFavCatId());
        }
    }

    /**
     * With confirmation enabled, shows a dialog on the parent fragment manager whose message
     * includes the selected count. Its answer arrives as a bus event tagged removeFromFavEvent;
     * without confirmation, removal proceeds immediately.
     */
    protected final void confirmRemoveFromFav(int actionModeSelectedCount) {
        if (PrefsHelper.getInstance(getContext()).isConfirmRemoveFromFavEnabled()) {
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(removeFromFavEvent);
            b.setMessage(getString(R.string.frag_abs_novel_confirm_msg_remove_from_fav_include_cache, actionModeSelectedCount));
            ConfirmDialog.newInstance(b.build()).showWithTag(getParentFragmentManager());
        } else {
            onRemoveConfirmed();
        }
    }

    /**
     * Handed to a BusEventObserver with ON_RESUME in onViewCreated; being an inner class, it
     * reaches this fragment's event names and hooks.
     */
    @SuppressWarnings("unused")
    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Negative answers and events from other dialogs are ignored.
            if (removeFromFavEvent.equals(result.getEvent()) && result.isPositive()) {
                onRemoveConfirmed();
            }
        }

        @Subscribe
        public void onEvent(IAdDismissEvent event) {
            // With the default startIntent, a null user object ends in startFragmentActivity and
            // is ignored.
            startIntent((Intent) event.getUserObj());
        }
    }

    public static void startFragmentActivity(Fragment src, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        // A null intent is silently skipped rather than passed to startActivity.
        if (intent == null) {
            return;
        }
        src.startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without this interface on the host, adListener stays null and canStartIntent always
        // allows starting.
        if (context instanceof OnIAdListener) {
            adListener = (OnIAdListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment never routes intents to its old host.
        adListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bus listener, the fragment result listener and the count observer are all bound to
        // the view lifecycle, so they are attached again each time the view is recreated.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(
                Lifecycle.Event.ON_RESUME,
                new BusEventListener()
        ));
        getChildFragmentManager().setFragmentResultListener(generalResultKey, getViewLifecycleOwner(),
                this::onFragmentResult);

        MyDatabase.getInstance(getContext()).favCatDao().getCount().observe(getViewLifecycleOwner(), this::onFavCountChanged);
    }

    private void onFavCountChanged(Integer count) {
        this.favCatCount = count;
    }
}

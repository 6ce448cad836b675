/*
 * When the user picks the text encoding menu item, a ChoiceDialog is shown. Its result comes back
 * over the event bus, tagged with ENCODING_EVENT_TAG, and is saved for the current file path. The
 * bus listener is tied to the activity lifecycle through BusEventObserver, keyed to ON_START. The
 * intent extras are read in onCreate.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * Text or EPUB file reader. Takes the name, path and deep-link flag from the intent extras, and lets the
 * user pick a text encoding that is saved per file path.
 */
public abstract class BaseTxtNovelActivity<T extends BaseNovelActVM, V extends ViewDataBinding> extends NovelAdActivity<T, V> {

    protected String path;
    private String name;
    private boolean deepLink;

    /**
     * The tag separates this dialog's results from other ChoiceDialog results sent over the same
     * bus.
     */
    private final static String ENCODING_EVENT_TAG = BaseTxtNovelActivity.class.getSimpleName() + "EV_TEXT_ENCODING";

    private class BusEventListener {

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            // Results from other dialogs are ignored; path is read when the event arrives.
            if (ENCODING_EVENT_TAG.equals(result.getEvent())) {
                PrefsHelper.getInstance(BaseTxtNovelActivity.this).setEncodingPrefix(path, result.getChoice());
            }
        }
    }

    @Override
    protected void onNavItemAction(int itemId) {
        // -1 means no item; it returns without reaching the superclass handler.
        if (itemId == -1) {
            return;
        }

        if (itemId == R.id.nav_menu_text_encoding) {
            showEncodingDialog();
            return;
        }

        super.onNavItemAction(itemId);
    }

    protected final void showEncodingDialog() {
        String[] encodeList = getResources().getStringArray(R.array.encoding_options);
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(ENCODING_EVENT_TAG, encodeList);
        // Preselects the encoding currently saved for this file path.
        builder.setInitOption(PrefsHelper.getInstance(this).getEncodingPrefix(path));

        ChoiceDialog dialog = ChoiceDialog.newInstance(builder.build());
        dialog.showWithTag(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate; path is read only when an event is handled, so its being
        // assigned after this line does not matter.
        getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_START, new BusEventListener()));

        Intent propArgs = getIntent();
        name = propArgs.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NAME");
        path = propArgs.getStringExtra("tw.mivetra.easyreader.args.EXTRA_PATH");
        deepLink = propArgs.getBooleanExtra("tw.mivetra.easyreader.args.EXTRA_DEEP_LINK", false);
    }

    @Override
    protected boolean isFullscreenSupported() {
        // Fullscreen is supported only when the intent carried the deep-link flag.
        return deepLink;
    }

    protected String getName() {
        return name;
    }

}

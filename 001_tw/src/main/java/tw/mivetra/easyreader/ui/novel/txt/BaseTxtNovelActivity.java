/*
 * Base activity for plain-text novels. onCreate reads the novel's name, path and deep-link flag
 * from the launching Intent. The text-encoding menu item opens a single-choice dialog, and the
 * dialog's result comes back over the event bus. The inner listener acts only on results tagged
 * with this class's encoding event name and stores the chosen index as the text-encoding
 * preference.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.novel.NovelAdActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public abstract class BaseTxtNovelActivity extends NovelAdActivity {

    private static final String logTag = BaseTxtNovelActivity.class.getSimpleName();
    /**
     * Tag shared by the dialog builder and the listener; results with any other tag are ignored.
     */
    private static final String encodingEventName = logTag + "EV_TEXT_ENCODING";

    private String novelName;
    private boolean deepLink;
    protected String novelPath;

    @Override
    protected boolean isDeepLink() {
        return deepLink;
    }

    protected String getNovelName() {
        return novelName;
    }

    protected final void showEncodingDialog() {
        final String[] items = getResources().getStringArray(R.array.encoding_options);
        final ChoiceDialog.Builder builder = new ChoiceDialog.Builder(encodingEventName, items);
        // Preselects the stored encoding so the dialog opens on the active choice.
        builder.setChecked(PrefsHelper.getInstance(this).getTextEncoding());
        ChoiceDialog.newInstance(builder.build()).show(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener goes to a BusEventObserver built with ON_START, and the encoding result
        // from showEncodingDialog arrives only through this listener.
        this.getLifecycle().a(new BusEventObserver<>(Lifecycle.Event.ON_START, new BusEventListener()));

        final Intent extras = getIntent();
        novelName = extras.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_NAME");
        novelPath = extras.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_PATH");
        deepLink = extras.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", false);
    }

    @Override
    protected void onNavMenuItem(int id) {
        // An id of -1 is swallowed here instead of reaching the superclass.
        if (id == -1) {
            return;
        }

        if (id == R.id.nav_menu_text_encoding) {
            showEncodingDialog();
            return;
        }
        super.onNavMenuItem(id);
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(ChoiceDialog.Result rst) {
            if (encodingEventName.equals(rst.getEvent())) {
                PrefsHelper.getInstance(BaseTxtNovelActivity.this).setTextEncoding(rst.getChoice());
            }
        }
    }

}

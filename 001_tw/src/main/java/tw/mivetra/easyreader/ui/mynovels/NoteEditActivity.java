/*
 * Edits a novel's note through a single fragment built from the launch extras. Back presses and
 * the toolbar's up arrow go to that fragment first when it implements OnBackPressedListener, and
 * the activity closes only when the fragment returns false. onCreate copies the fromActivity extra
 * into a field. That field decides whether the slide transitions run on opening and on finishing.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.OnBackPressedListener;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;

/**
 * Hosts a single NoteEditFragment; the intent extras are its arguments. The toolbar shows the
 * novel name as title and the site's name as subtitle.
 */
public class NoteEditActivity extends SimpleActivity<ActBasicBinding> {

    /**
     * Kept in a field because onPause needs it long after onCreate. It is false when the extra is
     * missing.
     */
    private boolean fromActivity;

    /**
     * Pass fromActivity as true to skip the slide-in and slide-out transitions.
     */
    public static Intent newIntent(Context context, String host, String novelName, String url, boolean fromActivity) {
        Intent i = new Intent(context, NoteEditActivity.class);
        i.putExtra("tw.mivetra.easyreader.args.EXTRA_SITE", host);
        i.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", novelName);
        i.putExtra("tw.mivetra.easyreader.args.EXTRA_URL", url);
        i.putExtra("tw.mivetra.easyreader.args.EXTRA_FROM_ACTIVITY", fromActivity);
        return i;
    }

    /**
     * Launch intent for an existing note.
     */
    public static Intent createIntent(Context context, String host, String novelName, String url, long noteId) {
        // An existing note always opens with the slide transitions, since fromActivity is fixed to
        // false here. The note id is added on top; newIntent alone carries no id.
        Intent i = newIntent(context, host, novelName, url, false);
        i.putExtra("tw.mivetra.easyreader.args.EXTRA_NOTE_ID", noteId);
        return i;
    }

    /**
     * Gives the fragment the first chance to handle back, e.g. by showing the discard dialog.
     */
    private boolean dispatchBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Returns false when the container is empty or holds a fragment without the listener. The
        // default back handling then runs.
        return fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (dispatchBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        fromActivity = intent.getBooleanExtra("tw.mivetra.easyreader.args.EXTRA_FROM_ACTIVITY", false);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = new NoteEditFragment();
            // The fragment receives every extra, including the note id when createIntent added
            // one.
            fragment.setArguments(intent.getExtras());
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
            if (!fromActivity) {
                overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
            }
        }

        // Set on every creation, outside the fragment check, so title and subtitle come back after
        // recreation too.
        setTitle(intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NAME"));
        setSubtitle(PluginsHelper.getInstance(this).getNovelSiteName(
                intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_SITE"), false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through the same discard check as the back key.
        if (item.getItemId() == android.R.id.home && dispatchBackPressed()) {
            return true;
        }
        // When the fragment declines, the up arrow falls to the base menu handling rather than to
        // onBackPressed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit slide plays only when the activity is going away, not when it is merely paused
        // under another screen.
        if (isFinishing() && !fromActivity) {
            overridePendingTransition(0, R.anim.slide_left_to_right);
        }
    }
}

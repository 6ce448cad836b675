/*
 * Hosts the note editor. It builds NoteEditFragVM from the app singletons and the fragment
 * arguments, binds it to the layout, and turns the view model's one-shot events into UI actions:
 * the cover choice dialog, the image picker, the email chooser, the discard confirm dialog,
 * setting the activity result and finishing. Dialog and cover-service results arrive over the
 * event bus in BusEventListener and are forwarded by event key. Save and share come from the
 * options menu, and the back key asks the view model whether there are unsaved edits.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentEditNoteBinding;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.OnBackPressedListener;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.util.FileManagerUtil;
import tw.mivetra.easyreader.util.PicassoHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class NoteEditFragment extends BaseFrag<NoteEditFragVM, FragmentEditNoteBinding>
        implements OnBackPressedListener {

    /**
     * These keys tag the dialogs this screen opens, so bus results are acted on only when their
     * event string matches.
     */
    static final String coverEventKey = NoteEditFragment.class.getSimpleName() + "EV_COVER";
    static final String discardEventKey = NoteEditFragment.class.getSimpleName() + "EV_DISCARD_CHANGE";
    /**
     * Registered while the fragment is constructed, as the Activity Result API requires before the
     * fragment is created; picker results go to onFilePicked.
     */
    private final ActivityResultLauncher resultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onFilePicked);

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_note;
    }

    @Override
    protected void onBindingCreated(FragmentEditNoteBinding binding) {
        binding.setViewModel(getViewModel());
    }

    @Override
    protected NoteEditFragVM createViewModel() {
        final Application app = requireActivity().getApplication();
        final MyDatabase database = MyDatabase.getInstance(getContext());
        final SyncHelper helper = SyncHelper.getInstance(getContext());
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(getContext());
        return new NoteEditFragVM(app, database, helper, prefsHelper, requireArguments());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_edit_note, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The keyboard is hidden first, since save ends with the saved event that finishes the
        // activity.
        if (itemId == R.id.menu_save) {
            hideKeyboard();
            getViewModel().save();
            return true;
        }
        else if(itemId == R.id.menu_share) {
            getViewModel().share();
            return true;
        }
        return false;
    }

    /**
     * Uses the focused view's window token, and does nothing when there is no activity or no
     * focused view.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if(activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if(coverEventKey.equals(result.getEvent())) {
                getViewModel().onCoverChoice(result.getChoice());
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Only a positive answer to the discard dialog finishes the activity; the edits are
            // then dropped unsaved.
            if(discardEventKey.equals(result.getEvent()) && result.isPositive()) {
                requireActivity().finish();
            }
        }

        @Subscribe
        public void onEvent(GetNovelCoverService.Result result) {
            // Any cover service result clears busy; no event key is checked here.
            getViewModel().hideBusy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver(Lifecycle.Event.ON_RESUME, new
                BusEventListener()));
    }

    /**
     * Cancelled or failed picks are ignored; on RESULT_OK the data Uri goes to the view model.
     */
    private void onFilePicked(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            getViewModel().onCoverPicked(data.getData());
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // Each one-shot event is observed with the view lifecycle owner, so callbacks stop once
        // the view is destroyed.
        getViewModel().getCoverChoice().observe(getViewLifecycleOwner(), s -> showSnackbar((String) s));

        getViewModel().getPickCover().observe(getViewLifecycleOwner(), n -> openFilePicker((Void) n));

        getViewModel().getCoverPath().observe(getViewLifecycleOwner(), (path) -> onCoverSaved((String)path));

        getViewModel().getFavoriteChanged().observe(getViewLifecycleOwner(), v -> finishWithName((Void) v));

        getViewModel().getShareIntent().observe(getViewLifecycleOwner(), i -> sendEmail((Intent) i));

        getViewModel().getDiscardDialog().observe(getViewLifecycleOwner(), (bundle) -> showDiscardDialog((Bundle)bundle));

        getViewModel().getSaved().observe(getViewLifecycleOwner(), (v) -> closeScreen((Void)v));
    }

    /**
     * Null arguments are ignored, so no empty dialog is shown.
     */
    private void showDiscardDialog(Bundle args) {
        if(args != null) {
            ConfirmDialog.newInstance(args).showWithTag(getParentFragmentManager());
        }
    }

    private void closeScreen(Void v) {
        requireActivity().finish();
    }

    private void openFilePicker(Void n) {
        Intent intent = FileManagerUtil.openImage();
        resultLauncher.launch(intent);
    }

    /**
     * Invalidates the cached image for this path so the changed cover reloads. It then sets
     * RESULT_OK with the original arguments so the caller can refresh.
     */
    private void onCoverSaved(String path) {
        PicassoHelper.getInstance(getContext()).invalidateFile(new File(path));
        Intent result = new Intent();
        result.putExtras(requireArguments());
        getActivity().setResult(Activity.RESULT_OK, result);
    }

    /**
     * Only sets the activity result; the activity is finished later by the saved event. EXTRA_NAME
     * is replaced by the edited name only when that field is non-blank, and otherwise the original
     * name from the arguments is kept.
     */
    private void finishWithName(Void v) {
        String favName = getBinding().mEditName.getText().toString();
        Intent result = new Intent();
        result.putExtras(requireArguments());
        if(favName.trim().length() > 0) {
            result.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", getBinding().mEditName.getText().toString());
        }
        getActivity().setResult(Activity.RESULT_OK, result);
    }

    /**
     * Wraps the share intent in a chooser; when no app can handle it, a no-email-client toast is
     * shown instead.
     */
    private void sendEmail(Intent intent) {
        try {
            safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(this,Intent.createChooser(intent,
                    getString(R.string.dialog_title_email)));
        } catch (ActivityNotFoundException ex) {
            getViewModel().showToast(R.string.msg_no_email_client);
        }
    }

    /**
     * Logs the call through Logger, returns without doing anything for a null intent, and
     * otherwise calls fragment.startActivity.
     */
    public static void safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(Fragment fragment, Intent intent)
       {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
    
        if (intent == null) {
            return;
        }
    
        fragment.startActivity(intent);
    }

    /**
     * Despite its name, it opens a ChoiceDialog tagged with the given key. The item order fixes
     * the indices onCoverChoice receives: 0 for "select file" and 1 for "reset".
     */
    private void showSnackbar(String tag) {
        ArrayList items = new ArrayList(2);
        items.add(getString(R.string.menu_select_file));
        items.add(getString(R.string.menu_reset));
        ChoiceDialog dialog = ChoiceDialog.newInstance(new ChoiceDialog.Builder(tag,
                (String[]) items.toArray(new String[0])).build());
        dialog.showWithTag(getParentFragmentManager());
    }

    /**
     * Returns true only when the view model found unsaved edits; in that case it has already
     * posted the discard confirm dialog.
     */
    @Override
    public boolean onBackPressed() {
        hideKeyboard();
        return getViewModel().hasUnsavedChanges();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options-menu callbacks for save and share are never invoked.
        setHasOptionsMenu(true);
    }
}

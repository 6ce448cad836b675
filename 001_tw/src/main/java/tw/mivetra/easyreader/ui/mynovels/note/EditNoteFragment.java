/*
 * Shows the note-editing form bound to EditNoteFragmentViewModel and turns that view model's
 * one-shot events into UI actions. These actions are the cover choice dialog, the file picker, the
 * email chooser, the discard prompt, setting the activity result, and finishing. Replies from the
 * choice and confirm dialogs and from the cover service arrive over an Otto bus. They reach a
 * listener tied to the view lifecycle and are matched by the event tags declared here. Save and
 * share come from the options menu, and back presses come from the host activity through
 * handleBackPressed.
 */
package tw.mivetra.easyreader.ui.mynovels.note;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragmentEditNoteBinding;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.share.OnBackPressedListener;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.PicassoHelper;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class EditNoteFragment extends BaseFrag<EditNoteFragmentViewModel> implements OnBackPressedListener
{
	private static final String TAG = EditNoteFragment.class.getSimpleName();
	private FragmentEditNoteBinding binding;

	/**
	 * Tags passed into the dialogs so the bus listener can pick out replies meant for this screen.
	 * The view model uses them when it builds the dialogs.
	 */
	static final String eventCover = TAG + "EV_COVER";
	static final String eventDiscardChange = TAG + "EV_DISCARD_CHANGE";

	private final ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::onFilePicked
	);

	/**
	 * Attached through a BusEventObserver keyed to ON_RESUME of the view lifecycle, as set up in
	 * setupBindings.
	 */
	private class BusEventListener
	{
		@Subscribe
		public void onEvent(ChoiceDialog.Result result)
		{
			// Each handler first checks the event tag, because dialog results reach every
			// subscriber. Choice index 0 picks a file and 1 resets, following the order in
			// showChoiceDialog.
			if (eventCover.equals(result.getEvent())) {
				getViewModel().onChoice(result.getChoice());
			}
		}

		@Subscribe
		public void onEvent(ConfirmDialog.Result result)
		{
			if (eventDiscardChange.equals(result.getEvent())) {
				// Only a positive answer closes the activity. A negative answer leaves the edits
				// in place.
				if (result.isPositive()) {
					requireActivity().finish();
				}
			}
		}

		@Subscribe
		public void onEvent(GetNovelCoverService.Result event)
		{
			// The event's contents are not inspected. Receiving it is enough to clear the cover
			// busy flag.
			getViewModel().onCoverTaskDone();
		}
	}

	private void hideKeyboard()
	{
		Activity activity = getActivity();
		if (activity != null) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Any result code other than RESULT_OK is ignored. On success, the picked URI goes to the view
	 * model, which copies it into the cover file.
	 */
	private void onFilePicked(final ActivityResult result)
	{
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			getViewModel().onCoverPicked(data.getData());
		}
	}

	private void launchFilePicker(Void v)
	{
		Intent intent = FileManangerUtil.createPickFileIntent();
		pickFileLauncher.launch(intent);
	}

	/**
	 * Drops Picasso's cached image for the cover path so the new or reset cover is reloaded. Then
	 * sets RESULT_OK with the original arguments. It does not finish the activity.
	 */
	private void finishWithCover(String cover)
	{
		PicassoHelper.getInstance(getContext()).invalidate(new File(cover));
		Intent data = new Intent();
		data.putExtras(requireArguments());
		getActivity().setResult(Activity.RESULT_OK, data);
	}

	private void finishWithName(Void v)
	{
		String changedName = binding.nameInput.getText().toString();
		Intent intent = new Intent();
		intent.putExtras(requireArguments());

		// A blank typed name keeps the original EXTRA_NAME from the arguments in the result.
		// Otherwise the typed name overrides it.
		if (changedName.trim().length() > 0) {
			intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", binding.nameInput.getText().toString());
		}

		getActivity().setResult(Activity.RESULT_OK, intent);
	}

	private void sendEmail(Intent intent)
	{
		try {
			// The chooser lets the user pick the email app. When no activity can handle the
			// intent, a message is shown instead.
			startActivity(Intent.createChooser(intent, getString(R.string.dialog_title_email)));
		} catch (ActivityNotFoundException ex) {
			getViewModel().showMessage(R.string.msg_no_email_client);
		}
	}

	private void showDiscardDialog(Bundle args)
	{
		// A null bundle shows no dialog.
		if (args != null) {
			ConfirmDialog dlg = ConfirmDialog.newInstance(args);
			dlg.show(getParentFragmentManager());
		}
	}

	private void finishActivity(Void v)
	{
		requireActivity().finish();
	}

	@Override
	protected void setupBindings(View view, Bundle savedInstanceState)
	{
		getViewLifecycleOwner().getLifecycle().addObserver(
				new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
		binding.setViewModel(getViewModel());
	}

	@Override
	protected void observeViewModel()
	{
		super.observeViewModel();
		// Each observer is bound to the view lifecycle owner, so events arrive only while the view
		// exists and observers do not pile up when the view is recreated.
		getViewModel().getChoiceEvent().observe(getViewLifecycleOwner(), this::showChoiceDialog);
		getViewModel().getPickFileEvent().observe(getViewLifecycleOwner(), this::launchFilePicker);
		getViewModel().getCoverSavedEvent().observe(getViewLifecycleOwner(), this::finishWithCover);
		getViewModel().getUpdatedEvent().observe(getViewLifecycleOwner(), this::finishWithName);
		getViewModel().getShareEvent().observe(getViewLifecycleOwner(), this::sendEmail);
		getViewModel().getConfirmEvent().observe(getViewLifecycleOwner(), this::showDiscardDialog);
		getViewModel().getFinishEvent().observe(getViewLifecycleOwner(), this::finishActivity);
	}

	@Override
	protected EditNoteFragmentViewModel createViewModel()
	{
		return new EditNoteFragmentViewModel(requireContext(), requireArguments());
	}

	@Override
	public boolean handleBackPressed()
	{
		hideKeyboard();
		// True means unsaved changes exist. In that case the view model has already posted the
		// confirm dialog, and the activity must stay open.
		return getViewModel().checkDiscardChanges();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Required so that onCreateOptionsMenu is called and the save and share items appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_edit_note, menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			hideKeyboard();
			// The keyboard is hidden before saving. save then posts its own finish event, so no
			// further handling is needed here.
			getViewModel().save();
			return true;
		} else if (item.getItemId() == R.id.menu_share) {
			getViewModel().share();
			return true;
		}

		return false;
	}

	@Override
	protected ViewDataBinding createBinding(LayoutInflater inflater, ViewGroup container)
	{
		// Inflated once and reused, so repeated calls return the same binding instance that
		// setupBindings configures.
		if (binding == null) {
			binding = FragmentEditNoteBinding.inflate(inflater, container, false);
		}
		return binding;
	}

	private void showChoiceDialog(String text)
	{
		// The order of these entries fixes the indices handled by onChoice: 0 selects a file, 1
		// resets.
		List<String> choices = new ArrayList<>(2);
		choices.add(getString(R.string.menu_select_file));
		choices.add(getString(R.string.menu_reset));
		final ChoiceDialog.Builder bld = new ChoiceDialog.Builder(
				text,
				choices.toArray(new String[0])
		);
		ChoiceDialog dlg = ChoiceDialog.newInstance(bld.build());
		dlg.show(getParentFragmentManager());
	}
}

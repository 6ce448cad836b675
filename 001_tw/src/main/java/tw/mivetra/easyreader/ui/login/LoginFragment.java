/*
 * Collects account, password and an optional security-question answer for one host, hands them to
 * LoginTaskFragment, and reacts to the login result it publishes on the event bus. The host is
 * read from the fragment arguments in onCreate and is then used by the view setup, the click
 * handler and the result handler. A failed result shows a snackbar offering web login and logs the
 * host out. A success returns RESULT_OK with the host to the calling activity and closes it.
 */
package tw.mivetra.easyreader.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragmentLoginBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.tasks.LoginTaskFragment;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.share.fragment.SimpleFrag;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class LoginFragment extends SimpleFrag<FragmentLoginBinding> implements View.OnClickListener {

	private String host;

	/**
	 * Opens the site's mobile login page in WebContentActivity and closes the current activity.
	 * The activity is finished even when no intent was produced and nothing was started.
	 */
	private final View.OnClickListener webLoginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String url = PluginsHelper.getInstance(getContext()).getMobileLoginURL(host);
			startActivityIfPresent(LoginFragment.this, WebContentActivity.newIntent(getContext(), host, url));
			requireActivity().finish();
		}
	};

	private final AdapterView.OnItemSelectedListener safeQuestionListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			// Position 0 of the question list means no question is chosen, so the answer field is
			// hidden; any other choice shows it.
			if (position == 0) {
				getBinding().safeAnswerLayout.setVisibility(View.GONE);
			} else {
				getBinding().safeAnswerLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent) {

		}
	};

	// Starts the activity only when an intent was created.
	private static void startActivityIfPresent(Fragment fragment, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		fragment.startActivity(intent);
	}

	/**
	 * The keyboard is hidden only when some view holds focus, because that view's window token is
	 * needed for the call.
	 */
	private void hideKeyboard() {
		View view = requireActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The host travels in the arguments Bundle so it survives fragment recreation, and onCreate
	 * reads it back under the same key.
	 */
	public static LoginFragment newInstance(String host) {
		Bundle args = new Bundle();
		args.putString("ARGUMENT_HOST", host);
		LoginFragment f = new LoginFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_login;
	}

	@Override
	protected void onBindingCreated(FragmentLoginBinding binding) {
		binding.loginButton.setOnClickListener(this);
		String url = PluginsHelper.getInstance(getContext()).getMobileLoginURL(host);
		binding.registerText.setMovementMethod(LinkMovementMethod.getInstance());
		binding.registerText.setText(ToolUtils.toSpanned(getString(R.string.label_register, url)));
		// Sites without a security question hide both the spinner and the answer field. The
		// adapter is still attached, so the selection stays at position 0 and onClick sends an
		// empty answer.
		if (!PluginsHelper.getInstance(getContext()).hasSafeQuestion(host)) {
			binding.safeQuestionSpinner.setVisibility(View.GONE);
			binding.safeAnswerLayout.setVisibility(View.GONE);
		}
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(), R.array.safe_question, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.safeQuestionSpinner.setAdapter(adapter);
		binding.safeQuestionSpinner.setOnItemSelectedListener(safeQuestionListener);
	}

	@Override
	public void onClick(View view) {
		String username = getBinding().accountInput.getText().toString().trim();
		String password = getBinding().passwordInput.getText().toString().trim();
		// If the account or password is empty after trimming, the click ends silently with no
		// message.
		if (username.trim().length() == 0 || password.trim().length() == 0) {
			return;
		}
		hideKeyboard();
		String safeAnswer = "";

		int position = getBinding().safeQuestionSpinner.getSelectedItemPosition();
		if (position != 0) {
			safeAnswer = getBinding().safeAnswerInput.getText().toString().trim();
		}

		// The parameter order is fixed: account, password, answer, then the question index as
		// text. For example, question 2 answered "cat" gives ["user","pw","cat","2"]. The answer
		// is sent as "" when position is 0.
		List<String> params = new ArrayList<>();
		params.add(username);
		params.add(password);
		params.add(safeAnswer);
		params.add(Integer.toString(position));

		Bundle extras = new Bundle();
		extras.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
		extras.putStringArray("tw.mivetra.easyreader.args.EXTRA_PARAMS", params.toArray(new String[0]));

		LoginTaskFragment.create(getParentFragmentManager(), extras);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = requireArguments().getString("ARGUMENT_HOST");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The bus subscriber is tied to the view's lifecycle rather than the fragment's, with
		// ON_RESUME as the event given to BusEventObserver.
		getViewLifecycleOwner().getLifecycle().addObserver(
				new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
	}

	private class BusEventListener {

		@Subscribe
		public void onEvent(LoginTaskFragment.Result result) {
			if (result.hasError()) {
				// The message is chosen in this order: verification needed, then unexpected
				// failure, then the server's errmsg. The generic failure text is used only when
				// errmsg is null.
				String message;
				if (result.isVerify()) {
					// login needs verification
					message = getString(R.string.msg_fail_to_login_need_verify);
				} else if (result.isUnexpected()) {
					message = getString(R.string.msg_fail_to_login_unexpected);
				} else {
					message = result.getErrmsg();
					if (result.getErrmsg() == null) {
						message = getString(R.string.msg_fail_to_login);
					}
				}
				UiUtils.showSnackbarWithAction(getBinding().getRoot(), message,
						getString(R.string.action_web_login),
						webLoginClickListener);

				// if set, clear it here
				PluginsHelper.getInstance(getContext()).logout(host);
			} else {
				UiUtils.showToastText(getContext(), getString(R.string.msg_login_success));
				// The result Intent carries the host under the same extra key that was passed to
				// LoginTaskFragment, so the caller can tell which site logged in.
				Intent data = new Intent();
				data.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", host);
				requireActivity().setResult(Activity.RESULT_OK, data);
				// auto back to previous page
				requireActivity().finish();
			}
		}
	}
}

/*
 * Login form for one site: username, password and, when the site supports it, a safety question
 * with its answer. Tapping the button collects the trimmed inputs into a string array and starts
 * LoginTaskFragment. The result comes back over the Otto bus, which is registered only from
 * onResume to onPause. On success the activity finishes with RESULT_OK and the site; on failure a
 * snackbar offers web login. The mLogin* fields mirror the form so the Icepick helper can save and
 * restore it.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.tasks.LoginTaskFragment;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class LoginFrag extends BaseFragment implements View.OnClickListener {

	@Bind(R.id.login_username)
	EditText mUsername;

	@Bind(R.id.login_pass)
	EditText mPassword;

	@Bind(R.id.question)
	Spinner mQuestion;

	@Bind(R.id.answer_panel)
	View mAnswerPanel;

	@Bind(R.id.login_answer)
	EditText mAnswer;

	@Bind(R.id.register)
	TextView mRegister;

	@Bind(R.id.btn_login)
	Button mBtn;

	/**
	 * The mLogin* fields are filled from the views in onClick and onSaveInstanceState, and put
	 * back into the views in onViewCreated.
	 */
	String mLoginUser;

	String mLoginPass;

	/**
	 * Spinner position; 0 means no question and hides the answer panel.
	 */
	int mLoginQ;

	String mLoginAnswer;

	boolean mLogged = false;

	private String site;

	private void hideKeyboard() {
		Activity act = getActivity();

		// With no focused view there is no window token, so nothing is hidden.
		View view = act.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

    @Override
	public void onClick(View v) {

        // do nothing when either is missing
        {
            mLoginUser = mUsername.getText().toString().trim();
            mLoginPass = mPassword.getText().toString().trim();

            // An empty username or password, after trimming, returns silently with no message.
            if ( mLoginUser.trim().length() == 0 || mLoginPass.trim().length() == 0 ) {
                return;
            }
        }

        hideKeyboard();

        mLoginAnswer = mAnswer.getText().toString().trim();
        mLoginQ = mQuestion.getSelectedItemPosition();

		// Fixed order: user, password, answer, then the question index as a decimal string.
		List<String> params = new ArrayList<String>();
		params.add(mLoginUser);
		params.add(mLoginPass);
		params.add(mLoginAnswer);
		params.add(Integer.toString(mLoginQ));

        Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.SITE", site);
		args.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", params.toArray(new String[params.size()]));

		// Started only while attached, since getParentFragmentManager needs a host.
		if (isAdded()) {
			LoginTaskFragment.create(getParentFragmentManager(), args);
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the SITE argument, which LoginActivity always supplies.
		site = getArguments().getString("tw.mivetra.easyreader.SITE");
	}

	/**
     * on login result
     */
    @Subscribe
    public void onLoginResult(LoginTaskFragment.Result result) {
		Activity activity = getActivity();

        // login success
        if (!result.r.err && !result.r.unexpected && !result.r.verify) {
            UiUtils.showToastText(activity, getString(R.string.msg_login_success));

            // send back the result
            Intent data = new Intent();
			data.putExtra("tw.mivetra.easyreader.SITE", site);

            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
			View view = getView();

			String msg;
            // Message priority: verify, then unexpected, then the server's errmsg, then a generic
            // text when errmsg is null.
            if (result.r.verify) {
                msg = getString(R.string.msg_fail_to_login_need_verify);
            } else if (result.r.unexpected) {
                msg = getString(R.string.msg_fail_to_login_unexpected);
            } else {
                msg = result.r.errmsg;
                if (msg == null) {
                    msg = getString(R.string.msg_fail_to_login);
                }
            }

            UiUtils.showSnackbarWithAction(view, msg, getString(R.string.action_web_login), webLoginListener);

            // Logs out the site on every failed attempt.
            PluginsHelper.getInstance(activity).logout(site);
        }
    }

    /**
     * Same jump as LoginActivity.startWebLogin, reached from the snackbar action.
     */
    private final View.OnClickListener webLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Activity activity = getActivity();

            String loginURL = PluginsHelper.getInstance(activity).getMobileLoginURL(site);

            Intent intent = new Intent(activity, WebContentActivity.class);
			intent.putExtra("tw.mivetra.easyreader.SITE", site);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_LOGIN", true);
            intent.putExtra("tw.mivetra.easyreader.URL", loginURL);

            startActivity(intent);

            activity.finish();
        }
    };

    @Override
	public void onPause() {
        // Unregistered before super so no result is delivered while paused.
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
	public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);
    }

    @Override
	protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        // Copies the current view values so they are up to date when the superclass saves state.
        mLoginUser = mUsername.getText().toString().trim();
        mLoginPass = mPassword.getText().toString().trim();
        mLoginAnswer = mAnswer.getText().toString().trim();
        mLoginQ = mQuestion.getSelectedItemPosition();
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

		mBtn.setOnClickListener(this);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.safe_question, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mQuestion.setAdapter(adapter);
		mQuestion.setOnItemSelectedListener(safeQuestionListener);

		// On recreation the restored mLogin* values are written back; -1 skips setting the
		// spinner.
		if (savedInstanceState != null) {
			mUsername.setText(mLoginUser);
			mPassword.setText(mLoginPass);

			if (mLoginQ != -1) {
				mQuestion.setSelection(mLoginQ);
			}

			mAnswer.setText(mLoginAnswer);
		}

		String loginURL = PluginsHelper.getInstance(getActivity()).getMobileLoginURL(site);

		mRegister.setMovementMethod(LinkMovementMethod.getInstance());
		// The register label embeds the mobile login URL as an HTML link, made clickable by the
		// movement method.
		mRegister.setText(ToolUtils.fromHtml(getString(R.string.label_register, loginURL)));

		// Sites without a safety question hide both the spinner and the answer panel.
		if (!PluginsHelper.getInstance(getContext()).hasSafeQuestion(site)) {
			mQuestion.setVisibility(View.GONE);
			mAnswerPanel.setVisibility(View.GONE);
		}
	}

	private final AdapterView.OnItemSelectedListener safeQuestionListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				mAnswerPanel.setVisibility(View.GONE);
			} else {
				mAnswerPanel.setVisibility(View.VISIBLE);
			}

			// Example: after restore mLoginQ is 2, so when the spinner reports 2 the answer is
			// kept; picking 3 clears it.
			if (position != mLoginQ) {
				mAnswer.setText("");
			}
			mLoginQ = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			;
		}
	};

}

/*
 * Takes a link passed in the launching intent and resolves it through the plugin helper into a
 * site, a novel URL and a novel name on a background loader. onLoadFinished then either opens the
 * novel screen, or shows one retry action for a locked, verify or login result and keeps the
 * activity open. onClick drives each retry: login and verify hand off to another screen and
 * finish, while the locked case restarts the loader with the typed text. The retry branches read
 * the fields deepLinkUrl, inputText and deepLinkResult, which the loader callbacks and the click
 * and activity-result handlers share.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.Bind;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.GetNovelNameResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.BaseActivity;
import tw.mivetra.easyreader.ui.LoginActivity;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class WebNovelParseActivity extends BaseActivity
		implements LoaderManager.LoaderCallbacks<WebNovelParseActivity.DeepLinkResult>, View.OnClickListener {
	protected static final Logger logger = LoggerFactory.getLogger(WebNovelParseActivity.class.getSimpleName());

	@Bind(R.id.progress)
	View mView = null;
	@Bind(R.id.action_panel)
	View mActionView = null;
	@Bind(R.id.edit_text)
	EditText mEditText = null;
	@Bind(R.id.button)
	Button mBtn = null;
	@Bind(R.id.button_web)
	Button mBtnWeb = null;

	/**
	 * Starts as the intent URL and may be replaced by the link's "url" query parameter. It is read
	 * by every loader and is passed on as the chapter URL.
	 */
	private String deepLinkUrl = null;
	/**
	 * Stays null until the first load finishes, so clicks and web results that arrive before that
	 * are ignored.
	 */
	private DeepLinkResult deepLinkResult;
	/**
	 * Text typed for a locked novel. It is null on the first load and is set only just before the
	 * loader is restarted.
	 */
	private String inputText = null;
	private ActivityResultLauncher<Intent> webContentLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The zero animations here, together with the one in onPause, make this screen appear and
		// vanish without a transition.
		overridePendingTransition(0, 0);

		// The launcher has to be registered during onCreate, before the activity is started. It is
		// used only by the button_web path.
		webContentLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> onWebContentResult(result)
		);

		mBtn.setOnClickListener(this);
		mBtnWeb.setOnClickListener(this);

		final String url = getIntent().getStringExtra("tw.mivetra.easyreader.URL");
		if (url == null) {
			UiUtils.showToastRes(this, R.string.msg_fail_to_parse_url_data);
			finish();
			return;
		}

		// This check runs before any loader starts, so the background lookup is never attempted
		// while offline.
		if (!ToolUtils.isNetworkAvailable(this)) {
			UiUtils.showToastRes(this, R.string.msg_no_avail_network);
			finish();
			return;
		}
		logger.debug("initial deeplink: {}", url);
		deepLinkUrl = url;

		// unsupported links may carry the real target in their "url" query parameter
		if (!PluginsHelper.getInstance(this).isSupported(deepLinkUrl)) {
			String tmpUrl = Uri.parse(url).getQueryParameter("url");
			// The query value is null when the link has no "url" parameter; an empty value is
			// treated the same way.
			if (TextUtils.isEmpty(tmpUrl)) {
				UiUtils.showToast(this, getString(R.string.msg_site_not_supported, deepLinkUrl));
				finish();
				return;
			}

			String lowerUrl = tmpUrl.toLowerCase();
			if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
				UiUtils.showToast(this, getString(R.string.msg_invalid_url, tmpUrl));
				finish();
				return;
			}

			deepLinkUrl = tmpUrl;
			// The unwrapped URL must itself be supported by a plugin. If it is not, the activity
			// finishes here.
			if (!PluginsHelper.getInstance(this).isSupported(deepLinkUrl)) {
				UiUtils.showToast(this, getString(R.string.msg_site_not_supported, deepLinkUrl));
				finish();
				return;
			}
		}

		// Loader id 0 is the only id used. The first load runs with inputText still null.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<DeepLinkResult> onCreateLoader(int id, Bundle args) {
		// Takes the current deepLinkUrl and inputText when the loader is created, so a restarted
		// loader picks up newly typed text.
		return new DataLoader(this, deepLinkUrl, inputText);
	}

	@Override
	public void onLoadFinished(Loader<DeepLinkResult> loader, DeepLinkResult data) {
		// The loader is destroyed as soon as it delivers. Without that, the later initLoader(0, …)
		// in onClick would reuse it and hand back the old result instead of loading again.
		getSupportLoaderManager().destroyLoader(loader.getId());
		deepLinkResult = data;

		if (TextUtils.isEmpty(deepLinkResult.url) || TextUtils.isEmpty(deepLinkResult.site)) {
			UiUtils.showToastRes(this, R.string.msg_fail_to_parse_url_data);
		} else if (TextUtils.isEmpty(deepLinkResult.name)) {
			// The plugin's own error text takes priority, and the generic message is used only
			// when it sent none.
			final String errmsg = deepLinkResult.errMsg != null ? deepLinkResult.errMsg : getString(R.string.msg_fail_to_parse_deep_link_data);
			UiUtils.showToast(this, errmsg);
			mView.setVisibility(View.GONE);

			if (deepLinkResult.locked || deepLinkResult.verify || deepLinkResult.needLogin) {
				mActionView.setVisibility(View.VISIBLE);
				// The flags are checked in order: needLogin, then locked, then verify. If both
				// needLogin and locked are true, the button reads "login", the text field stays
				// hidden, and onClick follows the same order.
				if (deepLinkResult.needLogin) {
					mBtn.setText(R.string.btn_login);
				} else if (deepLinkResult.locked) {
					mEditText.setVisibility(View.VISIBLE);
					mBtn.setText(R.string.btn_ok);
				} else if (deepLinkResult.verify) {
					mBtn.setText(R.string.btn_verify);
					mBtnWeb.setVisibility(View.VISIBLE);
				}
			}

		} else {
			openNovelActivity();
		}

		// The activity finishes after a success or a plain failure, but stays open whenever a
		// retry action was offered.
		if (!deepLinkResult.locked && !deepLinkResult.verify && !deepLinkResult.needLogin) {
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<DeepLinkResult> loader) {
	}

	@Override
	public void onClick(View v) {
		if (deepLinkResult == null) {
			return;
		}

		// The field is hidden on each click. The locked path shows it again if the input is blank.
		mEditText.setVisibility(View.GONE);

		if (v.getId() == R.id.button_web) {
			Intent intent = new Intent(this, WebContentActivity.class);
			intent.putExtra("tw.mivetra.easyreader.SITE", deepLinkResult.site);
			intent.putExtra("tw.mivetra.easyreader.NAME", getString(R.string.label_unknown));
			intent.putExtra("tw.mivetra.easyreader.URL", deepLinkResult.url);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", true);
			webContentLauncher.launch(intent);
		} else {
			if (deepLinkResult.needLogin) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("tw.mivetra.easyreader.SITE", deepLinkResult.site);
				startActivity(intent);
				finish();
			} else if (deepLinkResult.locked) {
				String txt = mEditText.getText().toString();
				// Input made only of whitespace counts as empty, so "   " keeps the panel open and
				// starts no load.
				if (txt.trim().length() == 0) {
					mEditText.setVisibility(View.VISIBLE);
					return;
				}
				// The untrimmed text is kept, then the field is cleared, so a second lock prompt
				// starts empty.
				mEditText.getText().clear();
				inputText = txt;
				getSupportLoaderManager().initLoader(0, null, this);

				mActionView.setVisibility(View.GONE);
				mView.setVisibility(View.VISIBLE);
			} else if (deepLinkResult.verify) {
				Intent intent = new Intent(this, WebContentActivity.class);
				intent.putExtra("tw.mivetra.easyreader.SITE", deepLinkResult.site);
				intent.putExtra("tw.mivetra.easyreader.NAME", getString(R.string.label_unknown));
				intent.putExtra("tw.mivetra.easyreader.URL", deepLinkResult.url);
				intent.putExtra("tw.mivetra.easyreader.EXTRA_VERIFY", true);
				startActivity(intent);
				finish();
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_web_deeplink;
	}

	private void openNovelActivity() {
		Intent intent = new Intent(this, WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", deepLinkResult.site);
		intent.putExtra("tw.mivetra.easyreader.NAME", deepLinkResult.name);
		intent.putExtra("tw.mivetra.easyreader.URL", deepLinkResult.url);
		// The original link is passed on as the chapter URL, which may differ from the novel URL
		// the plugin returned.
		intent.putExtra("tw.mivetra.easyreader.EXTRA_CHAPTER_URL", deepLinkUrl);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", true);
		startActivity(intent);
		finish();
	}

	private void onWebContentResult(ActivityResult result) {
		// A result that arrives before any load has finished is ignored.
		if (deepLinkResult == null) {
			return;
		}
		// The novel screen opens only when the web page returns RESULT_OK with data. Its NAME
		// extra replaces the name that the failed parse left empty.
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			deepLinkResult.name = result.getData().getStringExtra("tw.mivetra.easyreader.NAME");
			openNovelActivity();
		}
	}

	/**
	 * Runs the plugin lookups off the main thread. It captures the URL and the input at
	 * construction rather than reading the activity's fields later.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<DeepLinkResult> {
		String url;
		String input;

		DataLoader(Context context, String url, String input) {
			super(context);
			this.url = url;
			this.input = input;
		}

		@Override
		public DeepLinkResult loadInBackground() {
			DeepLinkResult result = new DeepLinkResult();

			// The site and the novel URL come from the raw link; the name is then looked up from
			// the normalised novel URL.
			result.site = PluginsHelper.getInstance(getContext()).getNovelHost(url);
			result.url = PluginsHelper.getInstance(getContext()).getNovelUrl(url);
			String json = PluginsHelper.getInstance(getContext()).getNovelName(result.url, input);
			// When the plugin returns no JSON, every flag stays false, so onLoadFinished shows the
			// error and the activity finishes.
			if (json == null) {
				result.name = null;
			} else {
				GetNovelNameResult resp = JsonUtils.get(json, GetNovelNameResult.class);
				result.name = resp.name;
				// On an error flag the name is cleared, which routes onLoadFinished to the error
				// branch even if a name was sent. The lock and verify flags are still copied.
				if (resp.err) {
					result.name = null;
					result.errMsg = resp.errmsg;
				}
				result.locked = resp.locked;
				result.verify = resp.verify;
				result.needLogin = resp.needLogin;
			}

			return result;
		}
	}

	/**
	 * Holds the result passed from the loader to the UI. Its name is filled in later by the
	 * web-content result on the verify-by-web path.
	 */
	static class DeepLinkResult {
		String site;
		String url;
		String name;
		String errMsg;
		boolean locked;
		boolean verify;
		boolean needLogin;
	}
}

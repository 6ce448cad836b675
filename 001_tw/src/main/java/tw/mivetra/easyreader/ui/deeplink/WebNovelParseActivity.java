/*
 * Turns a deep-linked web address into a novel to open. onCreate checks the URL and the network,
 * unwraps an address from a url query parameter if needed, and starts a loader; DataLoader asks
 * PluginsHelper for host, URL and name in the background. onLoadFinished either opens the novel,
 * or reports failure and finishes, or stays open with an action panel for login, password or
 * verification. onClick acts on that panel: it reruns the loader with the typed password or hands
 * off to other screens, and a web-content result can supply the name.
 */
package tw.mivetra.easyreader.ui.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.GetNovelNameResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.databinding.ActivityWebDeeplinkBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.BaseActivityOldC;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

public class WebNovelParseActivity extends BaseActivityOldC implements LoaderManager.LoaderCallbacks<WebNovelParseActivity.DeepLinkResult>,
		View.OnClickListener {

	private static final String TAG = WebNovelParseActivity.class.getSimpleName();

	private ActivityWebDeeplinkBinding binding;
	private String deepLinkUrl = null;
	private String inputText = null;
	private DeepLinkResult deepLinkResult;

	/**
	 * Carries one lookup outcome to the UI; novelName is null whenever the lookup failed, and the
	 * three flags decide which action the panel offers.
	 */
	static class DeepLinkResult {
		String host; // host(site)
		String novelUrl;
		String novelName;
		String errorMessage;
		boolean locked; // need password to unlock password locked novel
		boolean verify; // requires user to verify first
		boolean needLogin; // requires user to login to site
	}

	private static class DataLoader extends AbstractAsyncTaskLoader<DeepLinkResult> {

		String novelUrl;
		String queryText;

		// text: extra input from the user, such as a password for a locked novel
		DataLoader(Context context, String url, String text) {
			super(context);
			novelUrl = url;
			queryText = text;
		}

		@Override
		public DeepLinkResult loadInBackground() {
			DeepLinkResult res = new DeepLinkResult();
			// The name lookup uses the URL returned by getNovelUrl, not the raw link, together
			// with any typed password.
			res.host = PluginsHelper.getInstance(getContext()).getNovelHost(novelUrl);
			res.novelUrl = PluginsHelper.getInstance(getContext()).getNovelUrl(novelUrl);
			String json = PluginsHelper.getInstance(getContext()).getNovelName(res.novelUrl, queryText);
			// A null reply leaves the name and all flags unset, which onLoadFinished treats as a
			// plain failure.
			if (json == null) {
				res.novelName = null;
			} else {
				GetNovelNameResult r = JsonUtils.get(json, GetNovelNameResult.class);
				res.novelName = r.name;
				// On an error reply the name is dropped and the site's message kept, but the flags
				// are still copied so a locked or login-required reply can show its action.
				if (r.err) {
					res.novelName = null;
					res.errorMessage = r.errmsg;
				}
				res.locked = r.locked;
				res.verify = r.verify;
				res.needLogin = r.needLogin;
			}
			return res;
		}
	}

	private void openNovel() {
		Intent intent = WebNovelActivity.newIntent(
				this, deepLinkResult.host, deepLinkResult.novelName, deepLinkResult.novelUrl, true);
		startActivity(intent);
		finish();
	}

	/**
	 * Registered as a field initializer, so it exists before the activity starts, as AndroidX
	 * requires.
	 */
	private final ActivityResultLauncher<Intent> loginResultLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					this::onContentResult);

	/**
	 * Novel name returned from the web content page
	 * @param result
	 */
	private void onContentResult(ActivityResult result) {
		if (deepLinkResult == null) {
			return;
		}
		// Only a successful result carrying data opens the novel; a cancel leaves the panel as it
		// was.
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			deepLinkResult.novelName = result.getData().getStringExtra("tw.mivetra.easyreader.extras.EXTRA_NAME");
			openNovel();
		}
	}

	@Override
	public Loader<DeepLinkResult> onCreateLoader(int id, Bundle args) {
		return new DataLoader(this, deepLinkUrl, inputText);
	}

	@Override
	protected View createContentView() {
		binding = ActivityWebDeeplinkBinding.inflate(getLayoutInflater());
		return binding.getRoot();
	}

	@Override
	public void onLoadFinished(Loader<DeepLinkResult> loader, DeepLinkResult result) {
		// Destroying the loader lets a later initLoader with id 0 build a new DataLoader with the
		// current inputText instead of returning this finished one.
		getSupportLoaderManager().destroyLoader(loader.getId());
		deepLinkResult = result;

		if (TextUtils.isEmpty(result.novelUrl) || TextUtils.isEmpty(result.host)) {
			UiUtils.showToast(this, R.string.msg_fail_to_parse_url_data);
		} else if (TextUtils.isEmpty(result.novelName)) {
			String msg = result.errorMessage;
			if (msg == null) {
				msg = getString(R.string.msg_fail_to_parse_deep_link_data);
			}
			binding.layoutProgress.setVisibility(View.GONE);
			if (result.locked || result.verify || result.needLogin) {
				binding.layoutActionPanel.setVisibility(View.VISIBLE);
				// The priority is login, then password, then verify; onClick checks the flags in
				// the same order, so the button does what its label says.
				if (result.needLogin) {
					binding.button.setText(R.string.btn_login);
				} else if (result.locked) {
					binding.edittextPassword.setVisibility(View.VISIBLE);
					binding.button.setText(R.string.btn_ok);
				} else if (result.verify) {
					binding.button.setText(R.string.btn_verify);
					binding.buttonWeb.setVisibility(View.VISIBLE);
				}
			} else {
				UiUtils.showMessage(this, msg);
			}
		} else {
			openNovel();
		}

		// The activity stays open only when an action is offered; otherwise it closes after
		// opening the novel or showing the error.
		if (!result.locked && !result.verify && !result.needLogin) {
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

		// Hidden first; the empty-password branch shows it again, so it stays visible only while a
		// password is still needed.
		binding.edittextPassword.setVisibility(View.GONE);

		// The web button is checked by id before the flags. It is shown only for verification, and
		// it waits for a result instead of finishing.
		if (v.getId() == binding.buttonWeb.getId()) {
			Intent i = new Intent(this, WebContentActivity.class);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", deepLinkResult.host);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", getString(R.string.label_unknown));
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", deepLinkResult.novelUrl);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", true);
			loginResultLauncher.launch(i);
		} else if (deepLinkResult.needLogin) {
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", deepLinkResult.host);
			startActivity(i);
			finish();
		} else if (deepLinkResult.locked) {
			UiUtils.showKeyboard(binding.edittextPassword);
			String text = binding.edittextPassword.getText().toString();
			if (text.trim().length() == 0) {
				binding.edittextPassword.setVisibility(View.VISIBLE);
				return;
			}

			binding.edittextPassword.getText().clear();

			// onCreateLoader reads this value, so it must be set before initLoader runs.
			inputText = text;
			// search the novel
			getSupportLoaderManager().initLoader(0, null, this);

			binding.layoutActionPanel.setVisibility(View.GONE);
			binding.layoutProgress.setVisibility(View.VISIBLE);
		} else if (deepLinkResult.verify) {
			Intent i = new Intent(this, WebContentActivity.class);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", deepLinkResult.host);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", getString(R.string.label_unknown));
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", deepLinkResult.novelUrl);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_VERIFY", true);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(0, 0);

		// binding is used right after super.onCreate, so createContentView must have produced it
		// by then.
		binding.button.setOnClickListener(this);
		binding.buttonWeb.setOnClickListener(this);

		final String url = getIntent().getStringExtra("tw.mivetra.easyreader.extras.EXTRA_URL");
		if (url == null) {
			UiUtils.showToast(this, R.string.msg_fail_to_parse_url_data);
			finish();
			return;
		}
		if (!ToolUtils.isNetworkAvailable(this)) {
			UiUtils.showToast(this, R.string.msg_no_avail_network);
			finish();
			return;
		}
		AppLogger.info(TAG, "initial deeplink: %s", url);

		deepLinkUrl = url;

		// check if it's still a host link
		if (!PluginsHelper.getInstance(this).isSupported(deepLinkUrl)) {
			// check if it's url-encoded data
			final String uri = Uri.parse(url).getQueryParameter("url");

			// An unsupported link may wrap the real address in its url query parameter; without
			// one there is nothing else to try.
			if (TextUtils.isEmpty(uri)) {
				UiUtils.showMessage(this, getString(R.string.msg_site_not_supported, deepLinkUrl));
				finish();
				return;

			}

			// Lowercased only to test the scheme; the original-case value is the one that is
			// checked and loaded.
			final String encodedUrl = uri.toLowerCase();
			if (encodedUrl.startsWith("http://") || encodedUrl.startsWith("https://")) {
				deepLinkUrl = uri;
				if (!PluginsHelper.getInstance(this).isSupported(deepLinkUrl)) {
					UiUtils.showMessage(this, getString(R.string.msg_site_not_supported, deepLinkUrl));
					finish();
					return;
				}
			} else {
				UiUtils.showMessage(this, getString(R.string.msg_invalid_url, uri));
				finish();
				return;
			}
		}

		// search the novel
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turning off the transition while finishing closes the activity without an exit
		// animation.
		if (isFinishing()) {
			overridePendingTransition(0, 0);
		}
	}
}

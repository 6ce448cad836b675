/*
 * Shows an app update's changelog, parsed from a JSON extra, as HTML with tappable links. When the
 * caller asks for it, the screen also shows a button that starts a download service for the update
 * file. onCreate must parse the AppVer first, because the click listener reads its version, name
 * and file fields and passes the whole object back to the service as JSON.
 */
package tw.mivetra.easyreader;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;

import tw.mivetra.easyreader.dao.AppVer;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.service.DLAppService;
import tw.mivetra.easyreader.ui.BaseActivity;
import tw.mivetra.weaklib.Utils;

public class AppUpdateActivity extends BaseActivity {

	@Bind(R.id.changelog)
	TextView mTv;
	@Bind(R.id.btn_update)
	Button mBtnUpdate;

	private AppVer appVer;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_changelog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent args = getIntent();
		String json = args.getStringExtra("tw.mivetra.easyreader.EXTRA_APP_VER");

		// The button stays in its layout state unless this extra is true, so a caller that omits
		// it gets a read-only changelog.
		if (args.getBooleanExtra("tw.mivetra.easyreader.EXTRA_APP_SHOW_BTN", false)) {
			mBtnUpdate.setVisibility(View.VISIBLE);
			mBtnUpdate.setOnClickListener(updateClickListener);
		}

		appVer = JsonUtils.getAppVer(json);
		// A null parse result shows an error and closes the screen. finish() does not end
		// onCreate, so the else branch is what keeps the null changelog from being read.
		if (appVer == null) {
			Utils.showMessage(this, R.string.msg_unexpected_error2);
			finish();
		} else {
			mTv.setText(Html.fromHtml(appVer.changelog));
			mTv.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	final View.OnClickListener updateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent dl = new Intent(AppUpdateActivity.this, DLAppService.class);
			dl.putExtra("tw.mivetra.easyreader.TITLE",
					getString(R.string.app_name) + " " + appVer.version);
			dl.putExtra("tw.mivetra.easyreader.NAME", appVer.updatename);
			dl.putExtra("tw.mivetra.easyreader.URL", appVer.updatefile);
			// The version object goes along re-serialized, so the service gets the same fields
			// this screen parsed.
			dl.putExtra("tw.mivetra.easyreader.EXTRA_APP_VER", JsonUtils.toJson(appVer));
			startService(dl);
			// The screen closes as soon as the download is handed to the service.
			finish();
		}
	};
}

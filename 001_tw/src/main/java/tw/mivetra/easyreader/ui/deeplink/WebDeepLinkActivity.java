/*
 * Acts as a pass-through entry point for web links. It reads the incoming intent's data URI, hands
 * it as a string extra to WebNovelParseActivity, and finishes whether or not a URI was present.
 * Transition animations are turned off on the way in and out.
 */
package tw.mivetra.easyreader.ui.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.UiUtils;

public class WebDeepLinkActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiUtils.applyLaunchTheme(this);
		// #1. apply user defined theme settings
		UiUtils.applyTheme(this, false);
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);

		final Uri uri = getIntent().getData();
		if (uri == null) {
			UiUtils.showToast(this, R.string.msg_fail_to_parse_url_data);
		} else {
			Intent i = new Intent(this, WebNovelParseActivity.class);
			i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", uri.toString());
			startActivity(i);
		}

		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			overridePendingTransition(0, 0);
		}
	}

}

/*
 * Forwards the incoming intent's data URI as a string extra to WebNovelParseActivity, or shows a
 * toast when there is none, and finishes at once. Transition animations are turned off on entry
 * and exit, so nothing is shown of this activity.
 */
package tw.mivetra.easyreader.ui.novel;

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
		UiUtils.applyTheme(this, false);
		super.onCreate(savedInstanceState);
		overridePendingTransition(0,0);
		Uri uri = getIntent().getData();
		if (uri == null) {
			UiUtils.showToast(this, R.string.msg_fail_to_parse_url_data);

		} else {
			Intent i = new Intent(this, WebNovelParseActivity.class);
			i.putExtra("tw.mivetra.easyreader.URL", uri.toString());
			startActivity(i);
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only when finishing, so the exit animation is suppressed just for this closing step.
		if (isFinishing()) {
			overridePendingTransition(0,0);
		}
	}
}

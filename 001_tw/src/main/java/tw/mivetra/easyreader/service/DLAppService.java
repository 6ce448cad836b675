/*
 * Downloads an app package in the background and reports progress through a single status-bar
 * notification. onHandleIntent reads the version JSON, title, file name and URL extras. It streams
 * the URL into the public Downloads folder and updates the notification as bytes arrive. Its outer
 * finally then posts either an install notification that opens the package installer or a failure
 * notification that reopens AppUpdateActivity. Every notification uses id 19382, so each post
 * replaces the previous one; all of them are built on the notificationBuilder field, and the
 * parsed appVer field carries the version into the failure notification.
 */
package tw.mivetra.easyreader.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.mivetra.easyreader.AppUpdateActivity;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.AppVer;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.weaklib.net.NetHelper;

public class DLAppService extends IntentService {
	private static final String TAG = DLAppService.class.getSimpleName();
	/**
	 * Recreated by showDownloadingNotification before each stage, so the progress bar and text
	 * from an earlier stage are dropped rather than carried over.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private AppVer appVer;

	public DLAppService() {
		super(TAG);
	}

	/**
	 * Only builds the base notification into notificationBuilder and posts nothing; each caller
	 * adds its own fields and calls notify with the shared id.
	 */
	private void showDownloadingNotification() {
		 PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(),
		 			 	 	 	PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		 // Std notification.
		 notificationBuilder = new NotificationCompat.Builder(this);
		 String msg = getString(R.string.msg_downloading);
		 notificationBuilder
				 .setTicker(msg)
				 .setContentTitle(msg)
				 .setSmallIcon(android.R.drawable.stat_sys_download)
				 .setOngoing(true)
				 .setContentIntent(pi);
	 }

	private void showInstallNotification(File file, String title) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// If the file is absent, the progress notification is removed and no install entry is
		// shown.
		if (!file.exists()){
			nm.cancel(19382);
		} else {
			String msg = getString(R.string.msg_click_to_install);

			 Intent intent = new Intent(Intent.ACTION_VIEW);
		     // The package-archive MIME type routes the tap to the system installer; FLAG_ONE_SHOT
		     // lets the PendingIntent fire only once.
		     intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
					 PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			 // Resets the builder so the download's progress bar is not kept; setAutoCancel then
			 // clears the entry when it is tapped.
			 showDownloadingNotification();
			 notificationBuilder
					 .setTicker(getString(R.string.msg_download_complete))
					 .setSmallIcon(AppUtils.getAppIconResId(this))
					 .setWhen(System.currentTimeMillis())
					 .setContentTitle(title)
					 .setContentText(msg)
					 .setAutoCancel(true)
					 .setContentIntent(pi);
			 nm.notify(19382, notificationBuilder.build());
		 }
	 }

	private void showFailureNotification(String title, String msg) {
   		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
   		// The progress notification is cancelled first, then the same id is reposted as a warning.
   		nm.cancel(19382);

   		Intent i = new Intent(this, AppUpdateActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Re-serialises the version parsed in onHandleIntent so the update screen reopens with it;
		// CLEAR_TOP brings an existing instance forward instead of stacking a new one.
		i.putExtra("tw.mivetra.easyreader.EXTRA_APP_VER", JsonUtils.toJson(appVer));
		i.putExtra("tw.mivetra.easyreader.EXTRA_APP_SHOW_BTN", true);

   		PendingIntent pi = PendingIntent.getActivity(this, 0, i,
			 	 	 	PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		showDownloadingNotification();
		notificationBuilder
				.setTicker(getString(R.string.msg_failed_to_download, ""))
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle(title)
				.setContentText(msg)
				.setAutoCancel(true)
				.setContentIntent(pi);
   		nm.notify(19382, notificationBuilder.build());
   	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean success = false;
		File destFile = null;

		// Without a connection the intent is dropped silently, and not even a failure notification
		// is posted.
		if (!NetHelper.connected(this)) {
			return;
		}

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String s = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_APP_VER");

		String title = intent.getStringExtra("tw.mivetra.easyreader.TITLE");
		String filename = intent.getStringExtra("tw.mivetra.easyreader.NAME");
		String url = intent.getStringExtra("tw.mivetra.easyreader.URL");

		try {
			// A parse failure jumps to the catch, and the outer finally still posts the failure
			// notification.
			appVer = JsonUtils.getAppVer(s);

			showDownloadingNotification();
			// Shows an indeterminate bar until the content length is known.
			notificationBuilder.setProgress(0, 0, true);
			nm.notify(19382, notificationBuilder.build());

			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			HttpURLConnection conn = null;

			byte[] data = new byte[ 8192 ];
			int bytesRead = 0;

			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// If the Downloads folder neither exists nor can be created, the download ends before
			// any connection is opened.
			if (!directory.exists() && !directory.mkdirs()) {
				showFailureNotification(title, getString(R.string.msg_fail_to_dl_update_app));
				return;
			}

			int fileLength = -1;

			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			try {
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			int code = conn.getResponseCode();

				// Any other status leaves success false, so the outer finally reports a failure.
				if (code == HttpURLConnection.HTTP_OK) {

					// This is -1 when the server sends no length. Progress updates below are then
					// skipped, and the skip check can never match, since File.length() is never
					// negative.
					fileLength = conn.getContentLength();

					// Gives an update about every 5%: for 2,000,000 bytes the threshold is
					// 100,000, and temp counts the bytes since the last update. With an unknown
					// length (-1), integer division gives 0, but the fileLength > 0 test blocks
					// the updates.
					long updateThreshold = fileLength / 20;
					long temp = 0;

					is = conn.getInputStream();
					bis = null;
					bos = null;

					boolean skip = false;
					destFile = new File(directory, filename);
					// A file with the same name and the server's exact length is reused without
					// downloading; the response stream is closed unread.
					if (destFile.exists() && destFile.length() == fileLength) {
						skip = true;
					}

					if (!skip) {
						fos = new FileOutputStream(destFile);
						bis = new BufferedInputStream(is, 8192);
						bos = new BufferedOutputStream(fos, 8192);

						int totalRead = 0;
						while ((bytesRead = bis.read(data)) != -1) {
							bos.write(data, 0, bytesRead);
							temp += bytesRead;
							totalRead += bytesRead;

							if (fileLength > 0 && temp > updateThreshold) {
								// Example: 1,999,000 of 2,000,000 bytes is 99.95, which rounds to
								// 100 and is held at 99.
								int percent = Math.round((totalRead * 1F) / fileLength * 100);
								if (percent == 100) percent = 99; // 100 % is shown once the download has finished
								notificationBuilder.setProgress(fileLength, totalRead, false)
										.setContentText(percent + " %");
								nm.notify(19382, notificationBuilder.build());
								temp = 0;
							}
						}

						bos.flush();
					}

					// Reached both after a full download and after a skip, so either path ends at
					// 100%.
					notificationBuilder.setProgress(100, 100, false)
							.setContentText("100 %");
					nm.notify(19382, notificationBuilder.build());

					success = true;
				}
			} finally {
				// Runs before the outer finally, so the file is closed before the install
				// notification points at it.
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(bis);
				IOUtils.closeQuietly(bos);
				IOUtils.closeQuietly(fos);

				conn.disconnect();
			}

		} catch (Exception e) {
			// reported through the failure notification below
		} finally {
			// destFile is always assigned before success becomes true, so the install path gets a
			// file.
			if (success) {
				showInstallNotification(destFile, title);
			} else {
				showFailureNotification(title,
						getString(R.string.msg_fail_to_dl_update_app));
			}
		}
	}
}

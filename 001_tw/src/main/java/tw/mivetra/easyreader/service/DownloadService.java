/*
 * Works through the download queue stored in the app database as a background job. Each queued
 * chapter is fetched through the plugin helper and written under the configured download folder; a
 * group entry is instead expanded into child chapters that are added to the queue. doWork keeps
 * taking the queue's first record until none is left or the network drops, and shows progress on
 * notification id 13123. The foreground notification, the finished summary and the job enqueue all
 * use that same id. Finished novels are batched into queuedKeys, which onJobStopped uses to
 * schedule count updates. onJobCreate registers on the event bus so that the DLCmd posted by
 * sendStopCommand reaches onEvent; onJobDestroy unregisters and posts the summary built from
 * loadCounts.
 */
package tw.mivetra.easyreader.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.TypeAdapterLoadContentResult;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.receiver.DownloadServiceReceiver;
import tw.mivetra.easyreader.ui.dlmgr.DLQueueActivity;
import tw.mivetra.easyreader.ui.mynovels.UpdateDLandTmpCountRunnable;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class DownloadService extends MyJobService {

    private static final String TAG = DownloadService.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(DownloadService.class.getSimpleName());

    /**
     * Set only after startForeground succeeds, and checked before every stopForeground call, so a
     * failed promotion never leads to a stop call.
     */
    private boolean isForeground = false;

    /**
     * Filled by loadCounts from the queue summary; doWork zeroes both at its start, so the
     * finished notification shows whatever the last summary read supplied.
     */
    private int failedCount = 0;
    private int pausedCount = 0;

    /**
     * Maps novel URL to novel folder path for every novel saveQueuedBatch has handled during this
     * service instance's life; nothing here clears it, so onJobStopped sees novels from every
     * doWork run.
     */
    private Map<String, String> queuedKeys = new HashMap<>();

    /**
     * Both maps are keyed by novel URL: keys gives the novel folder path and queues gives the last
     * finished queue record for that novel; ids already in queuedKeys are skipped entirely.
     */
    private void saveQueuedBatch(Map<String, String> keys, Map<String, DLQueue> queues) {
        if ( keys.isEmpty() ) {
            return;
        }

        for (String id : keys.keySet()) {
            if ( queuedKeys.containsKey(id) ) {
                continue;
            }

            DLQueue rec = queues.get(id);
            String key = keys.get(id);
            // A novel row is added only when none is already stored under this folder path, with
            // the id looked up from the plugin helper by host and novel URL.
            if ( MyDatabase.getInstance(DownloadService.this).dlNovelDao().countByName(key) == 0 ) {
                MyDatabase.getInstance(DownloadService.this).dlNovelDao().addNovelNow(rec.novelName, rec.novelUrl, rec.host, key,
                        PluginsHelper.getInstance(DownloadService.this).getNovelId(rec.host, rec.novelUrl));
            }
            // Recorded even when the row already existed, so later batches skip the database
            // lookup for this novel.
            queuedKeys.put(id, key);
        }
    }

    /**
     * Empty marker type; only its class matters, since the bus routes it to onEvent.
     */
    private static class DLCmd {
    }

    /**
     * When the job is running, the stop request goes over the bus to onEvent; otherwise only
     * notification 13123 is cancelled, clearing a leftover summary.
     */
    public static void sendStopCommand(Context ctx) {
        if (MyJobService.isRunning(ctx, DownloadService.class)) {
            /*
             * notify the running downloader with a STOP command
             */
            BusHelper.getInstance().post(new DLCmd());
        } else {
            /*
             * always clear the notification
             */
            NotificationManagerCompat compat = NotificationManagerCompat.from(ctx);
            compat.cancel(13123);
        }
    }

    private void loadCounts() {
        // The summary's progress field becomes failedCount and its position field becomes
        // pausedCount; a null summary leaves both fields as they were.
        DLQueueData m = MyDatabase.getInstance(DownloadService.this).dlQueueDao().getSummary();
        if ( m != null ) {
            failedCount = m.progress;
            pausedCount = m.position;
        }
    }

    /**
     * Base builder shared by the progress and summary notifications: tapping opens DLQueueActivity
     * with the from-service extra. Request code 0 with FLAG_UPDATE_CURRENT means each call updates
     * the same PendingIntent rather than creating a new one.
     */
    private NotificationCompat.Builder createNotificationBuilder(CharSequence title, int icon, boolean onGoing) {
        Intent intent = new Intent(DownloadService.this, DLQueueActivity.class);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_FROM_SERVICE", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(DownloadService.this, NovelApp.getDownloadChannelId());

        int color = AppUtils.getAppTheme(this);

        b.setTicker(title);
        b.setSmallIcon(icon);
        b.setOngoing(onGoing);
        b.setAutoCancel(false);
        b.setContentIntent(pendingIntent);

        // A returned -1 is treated as "no color", leaving the platform default.
        color = UiUtils.getNotificationColor(DownloadService.this, color);
        if ( color != -1 ) b.setColor(color);

        return b;
    }

    /**
     * Passes the image-caching preference through to the plugin; the result is JSON text, and
     * doWork treats null as an unexpected error.
     */
    private String fetchContent(String pluginClz, String surl, String refer, String outFile) {
        boolean loadImg = PrefsHelper.getInstance(DownloadService.this).cache_imgs();
        return PluginsHelper.getInstance(DownloadService.this).getContent(pluginClz, surl, refer, outFile, loadImg, true);
    }

    public static void start(Context ctx) {
        // Enqueued under job id 13123, the same number used for the notifications.
        MyJobService.enqueue(ctx, DownloadService.class, 13123, new Intent());
    }

    /**
     * Builds the end-of-run notification from the failed and paused counts. Example f=2, p=1:
     * title "failed", subtext "fail count / pause count", retry, resume and clear actions, and
     * expanded text "fail count<br/>pause count".
     */
    private void showFinishedNotification() {
        Intent intent;
        PendingIntent pendingIntent;

        int f = failedCount;
        int p = pausedCount;

        int ic;
        String title, content, subText = null;

        PendingIntent retryPI = null;
        PendingIntent resumePI = null;
        PendingIntent clearPI = null;

        StringBuilder sb = new StringBuilder();

        // Actions are added only when something is left to act on. The broadcast request codes 2,
        // 3 and 4 differ from pause-all's 1, so the four PendingIntents stay distinct.
        if ( f > 0 || p > 0 ) {
            intent = new Intent(DownloadService.this, DLQueueActivity.class);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_FROM_SERVICE", true);
            pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            clearPI = PendingIntent.getBroadcast(DownloadService.this, 4, DownloadServiceReceiver.createClearAllIntent(DownloadService.this), PendingIntent.FLAG_UPDATE_CURRENT);
            if ( f > 0 ) {
                retryPI = PendingIntent.getBroadcast(DownloadService.this, 2, DownloadServiceReceiver.createRetryAllIntent(DownloadService.this), PendingIntent.FLAG_UPDATE_CURRENT);

                sb.append(getString(R.string.msg_download_fail_cnt, f));
            }
            if ( p > 0) {
                resumePI = PendingIntent.getBroadcast(DownloadService.this, 3, DownloadServiceReceiver.createResumeAllIntent(DownloadService.this), PendingIntent.FLAG_UPDATE_CURRENT);

                if ( f > 0 ) sb.append("<br/>");
                sb.append(getString(R.string.msg_download_pause_cnt, p));
            }
        } else {
            // With nothing failed or paused, tapping fires an empty intent instead of opening the
            // queue screen.
            pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Icon and title depend only on f; with f=0 the subtext says partial or all items
        // downloaded, depending on p.
        if ( f > 0 ) {
            /*
             * has failed items
             */
            ic = android.R.drawable.stat_sys_warning;
            title = getString(R.string.msg_failed_to_download);
            subText = getString(R.string.msg_download_fail_cnt, f);
            if ( p > 0 ) {
                subText += " / " + getString(R.string.msg_download_pause_cnt, p);
            }
        } else {
            ic = android.R.drawable.stat_sys_download_done;
            title = getString(R.string.msg_download_complete);
            subText = (p > 0) ? getString(R.string.msg_partial_items_downloaded) : getString(R.string.msg_all_items_downloaded);
        }

        NotificationCompat.Builder b = createNotificationBuilder(title, ic, false);

        b.setAutoCancel(true);
        b.setContentTitle(title);
        b.setContentText(subText);
        b.setContentIntent(pendingIntent);

        if ( retryPI != null ) {
            b.addAction(0, getString(R.string.menu_retry_all), retryPI);
        }
        if ( resumePI != null ) {
            b.addAction(0, getString(R.string.menu_resume_all), resumePI);
        }
        if ( clearPI != null ) {
            b.addAction(0, getString(R.string.menu_clear_all), clearPI);
        }

        // Expanded text is used only when p>0. Example f=0, p=1: sb starts as the pause count and
        // gets "partial items downloaded<br/>" put in front. With f>0 and p=0 no big-text style is
        // set.
        if ( p > 0 ) {
            if ( f == 0 ) {
                sb.insert(0, "<br/>");
                sb.insert(0, subText);
            }

            content = sb.toString();

            NotificationCompat.BigTextStyle btStyle = new NotificationCompat.BigTextStyle();
            btStyle.bigText(ToolUtils.fromHtml(content));

            b.setStyle(btStyle);
        }

        NotificationManagerCompat compat = NotificationManagerCompat.from(DownloadService.this);
        // Same id as the foreground and progress notification, so the summary replaces it.
        compat.notify(13123, b.build());
    }

    @Override
    protected void startForegroundNotification() {
        /*
         * cancel the 'task finished' notification.
         */
        NotificationManagerCompat.from(DownloadService.this).cancel(13123);

        NotificationCompat.Builder b = createNotificationBuilder(getString(R.string.msg_downloading), android.R.drawable.stat_sys_download, true);
        b.setContentTitle(getString(R.string.msg_downloading));
        b.setProgress(0, 0, true);

        // If startForeground throws, the error is only logged and isForeground stays false.
        try {
            startForeground(13123, b.build());
            isForeground = true;
        } catch (Exception ex) {
            logger.error("go foreground: ", ex);
        }
    }

    @Override
    protected void doWork(Intent intent) {
        this.failedCount = 0;
        this.pausedCount = 0;

        // Without network every queue entry gets status -1 with the no-network message and the run
        // ends before loadCounts.
        if ( !ToolUtils.isNetworkAvailable(DownloadService.this) ) {
            MyDatabase.getInstance(this).dlQueueDao().setAllStatus(-1, getString(R.string.msg_no_avail_network));
            return;
        }

        NotificationManagerCompat compat = NotificationManagerCompat.from(DownloadService.this);
        NotificationCompat.Builder b = createNotificationBuilder(getString(R.string.msg_downloading), android.R.drawable.stat_sys_download, true);
        b.setContentTitle(getString(R.string.msg_downloading));
        b.setProgress(0, 0, true);

        // qkeys and queues collect successful non-group downloads by novel URL; timeoutIds holds
        // each host's tally of timeout-marked failures.
        Map<String, String> qkeys = new HashMap<>();
        Map<String, DLQueue> queues = new HashMap<>();
        Map<String, Integer> timeoutIds = new HashMap<>();

        String dlFolder = PrefsHelper.getInstance(DownloadService.this).dLFolder();

        // Only LoadContentResult gets the custom adapter; LoadChaptersResult and Chapter lists use
        // Gson's default mapping.
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(LoadContentResult.class, new TypeAdapterLoadContentResult());
        Gson g = gson.create();

        PendingIntent pausedPI;

        // resetRunning's result is taken as the number of records reset; a non-zero count is
        // logged and the reset runs once more.
        int qc = MyDatabase.getInstance(DownloadService.this).dlQueueDao().resetRunning();
        if ( qc > 0 ) {
            logger.warn("Unexpected running count: {}. reset again.", qc);
            MyDatabase.getInstance(DownloadService.this).dlQueueDao().resetRunning();
        }

        pausedPI = PendingIntent.getBroadcast(DownloadService.this, 1, DownloadServiceReceiver.createPauseAllIntent(DownloadService.this), PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder is reused across items and addAction appends, so this flag keeps the
        // pause-all button from being added more than once.
        boolean btnAdded = false;

        String refer;

        // Counts items that got past the host timeout check; only the pause length between items
        // uses it.
        int start = 0;
        while ( true ) {

            if ( !ToolUtils.isNetworkAvailable(DownloadService.this) ) {
                MyDatabase.getInstance(this).dlQueueDao().setAllStatus(-1, getString(R.string.msg_no_avail_network));
                break;
            }

            // The loop ends only when getFirst returns null or the network check above fails.
            DLQueue rec = MyDatabase.getInstance(DownloadService.this).dlQueueDao().getFirst();
            if ( rec == null ) {
                break;
            }

            int cnt = MyDatabase.getInstance(DownloadService.this).dlQueueDao().getQueueCount();
            CharSequence title = getString(R.string.msg_left_download_item_count, cnt);

            String text = rec.chapterName + " (" + rec.novelName + ")";
            Spanned html = ToolUtils.fromHtml(rec.chapterName + "<br/>" + rec.novelName);

            b.setContentTitle(title);
            b.setContentText(text);
            // Switches from the indeterminate bar set at start to no bar while a named item is
            // shown.
            b.setProgress(0, 0, false);

            NotificationCompat.BigTextStyle btStyle = new NotificationCompat.BigTextStyle();
            btStyle.bigText(html);

            b.setStyle(btStyle);
            if (!btnAdded) {
                b.addAction(0, getString(R.string.menu_pause_all), pausedPI);
                btnAdded = true;
            }
            compat.notify(13123, b.build());

            // Integer division: start=249 gives 249/50=4, 4*100=400 < 500, so 25 ms; start=250
            // gives 500, so 500 ms from then on.
            if ( start / 50 * 100 < 500 ) {
                /*
                 * short pause between items, longer once many have been processed.
                 */
                SystemClock.sleep(25);
            } else {
                SystemClock.sleep(500);
            }

            int tricks = 0;
            if ( timeoutIds.containsKey(rec.host) ) {
                tricks = timeoutIds.get(rec.host);
            }

            // Once a host reaches three, its later entries are marked failed without any request.
            // Nothing on that path resets the tally, so it holds for the rest of this run, and
            // start is not incremented.
            if ( tricks >= 3 ) {
                /*
                 * too many timeouts for this site.
                 */
                String err = getString(R.string.msg_failed_to_download);
                err = err + " - timeout";
                MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, err);
                continue;
            }

            start++;

            MyDatabase.getInstance(this).dlQueueDao().countProcessing(rec.id);

            String chName = null;
            String toFile, outFile = null;

            // A trailing "|G" marks a group entry; the two characters are stripped and isGroup is
            // set on this in-memory record only.
            if ( rec.chapterUrl.endsWith("|G") ) {
                rec.isGroup = true;
                rec.chapterUrl = rec.chapterUrl.substring(0, rec.chapterUrl.length() - 2);
            }
            // A null novel folder or chapters folder ends in the folder-creation failure for this
            // item.
            outFile = IOUtils.getNovelFolder(DownloadService.this, dlFolder, rec.host, rec.novelName, rec.novelUrl, true);
            if ( outFile != null ) {
                chName = IOUtils.makeChaptersFolder(DownloadService.this, outFile, true, true);
                toFile = IOUtils.getAltChaptersFolder(outFile, false);
            } else {
                toFile = chName = null;
            }
            if ( chName == null ) {
                MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_fail_to_create_folder));
                continue;
            }

            File fp = new File(outFile);
            // The hidden sibling folder, named with a leading dot, is emptied before each item is
            // fetched.
            File tmpfp = new File(fp.getParentFile(), "." + fp.getName());
            FileObj tmpf = new FileObj(DownloadService.this, tmpfp, true);
            if ( tmpf.exists() ) {
                tmpf.deleteFilesInFolder(true);
            }

            // This check fails only the current item and waits 2.5 s; if the network is still
            // gone, the check at the loop's top then marks everything and exits.
            if ( !ToolUtils.isNetworkAvailable(DownloadService.this) ) {
                MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_no_avail_network));
                SystemClock.sleep(2500);
                continue;
            }

            Log.d(TAG, "Downloading '" + rec.novelName + "' [ " + rec.chapterName + (rec.isGroup ? "/G" : "") + " ]");

            // The plugin writes the child list to a temporary group file, which is moved to the
            // final group file, parsed as a Chapter list and inserted as new queue entries.
            if ( rec.isGroup ) {
                /*
                 * this is a group
                 */
                FileObj tmpf2 = new FileObj(DownloadService.this, IOUtils.getGroupFile(fp, rec.chapterUrl, true));
                refer = tmpf2.getAbsolutePath();
                String json = PluginsHelper.getInstance(DownloadService.this).getChildChapters(rec.host, rec.novelUrl, rec.chapterUrl, refer);

                boolean err = false;
                if ( json != null ) {
                    LoadChaptersResult m = g.fromJson(json, LoadChaptersResult.class);
                    // Any parsed response resets the host tally to 0 first; a timeout-marked error
                    // then stores the earlier value plus one. Example: tally 2 becomes 0, then 3,
                    // so the next entry for this host fails at the check above.
                    timeoutIds.put(rec.host, 0);

                    if ( m.err ) {
                        err = true;
                        MyDatabase.getInstance(DownloadService.this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_failed_to_download) + " - " + m.errmsg);
                        // Only error messages containing this fixed marker text count toward the
                        // host's tally.
                        if ( m.errmsg != null && m.errmsg.contains("連線逾時") ) {
                            tricks++;
                            timeoutIds.put(rec.host, tricks);
                        }
                    } else if ( m.unexpected ){
                        MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                        err = true;
                    } else {
                        // hasErr can report an error here without any markFailed call on this
                        // path.
                        err = m.hasErr();
                    }

                    if ( !err ) {
                        if ( tmpf2.exists() ) {
                            FileObj tmpf3 = new FileObj(DownloadService.this, IOUtils.getGroupFile(fp, rec.chapterUrl, false));
                            tmpf2.moveTo(tmpf3.getFile());
                            /*
                             * add new chapters (name,url) to download queue
                             */
                            BufferedReader brin = null;
                            try {
                                brin = new BufferedReader(tmpf3.getReader());
                                List<Chapter> chapters = g.fromJson(brin, new TypeToken<List<Chapter>>() {
                                }.getType());
                                // Chapters without a url are skipped; children inherit host and
                                // novel name and URL, and their URLs are stored unchanged, so a
                                // child URL ending in "|G" is treated as a group when dequeued.
                                if ( chapters != null && !chapters.isEmpty() ) {
                                    List<DLQueue> children = new ArrayList<>(chapters.size());
                                    for (Chapter it : chapters) {
                                        String surl = it.url;
                                        if ( surl == null ) {
                                            continue;
                                        }
                                        DLQueue child = new DLQueue();
                                        child.host = rec.host;
                                        child.novelName = rec.novelName;
                                        child.novelUrl = rec.novelUrl;
                                        child.chapterName = it.name;
                                        child.chapterUrl = surl;

                                        children.add(child);
                                    }
                                    if ( !children.isEmpty() ) {
                                        MyDatabase.getInstance(DownloadService.this).dlQueueDao().insertAll(children);
                                    }
                                }
                            } catch (Exception ex) {
                                // A read, parse or insert failure marks the group entry failed
                                // with the exception text.
                                MyDatabase.getInstance(DownloadService.this).dlQueueDao().markFailed(rec.id, ex.toString());
                                err = true;
                            } finally {
                                IOUtils.closeQuietly(brin);
                            }
                            // The bus event below then carries the moved, final group file path.
                            tmpf2 = tmpf3;
                        } else {
                            MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                            err = true;
                        }
                    }
                } else {
                    MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                    // A null response skips the tally update and goes on to the next record.
                    continue;
                }

                if ( !err ) {
                    // Group entries are posted with status 3 but never reach the qkeys batch,
                    // because this branch continues before it.
                    MyDatabase.getInstance(DownloadService.this).dlQueueDao().markDone(rec.id);
                    rec.status = 3;
                    rec.path = tmpf2.getAbsolutePath();
                    BusHelper.getInstance().post(rec);
                }

                continue;
            }

            // The chapter file is prepared in the chapters folder, and its path goes to the plugin
            // as the output file.
            String fileName = IOUtils.getChapterFileName(rec.chapterUrl, true, false);

            File fp2 = new File(chName, fileName);
            FileObj tmpf2 = new FileObj(DownloadService.this, fp2);
            IOUtils.prepareChapterFile(this, tmpf2.getFile(), toFile, chName);
            refer = tmpf2.getAbsolutePath();

            String json = fetchContent(rec.host, rec.novelUrl, rec.chapterUrl, refer);

            boolean err = false;
            if ( json != null ) {
                LoadContentResult chres = g.fromJson(json, LoadContentResult.class);
                timeoutIds.put(rec.host, 0);

                if ( chres.err ) {
                    err = true;
                    MyDatabase.getInstance(DownloadService.this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_failed_to_download) + " - " + chres.errmsg);
                    if ( chres.errmsg != null && chres.errmsg.contains("連線逾時") ) {
                        tricks++;
                        timeoutIds.put(rec.host, tricks);
                    }
                } else if ( chres.unexpected ) {
                    MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                    err = true;
                } else {
                    // A positive chapterMaxPageIdx means page 1 is already fetched; pages 2
                    // through max are fetched into the same output path, and the loop stops at the
                    // first failed page. Example max=3 fetches pages 2 and 3; max=1 fetches
                    // nothing more.
                    if ( chres.chapterMaxPageIdx > 0 ) {
                        for (int pageIdx = 2; !err && pageIdx <= chres.chapterMaxPageIdx; pageIdx++) {
                            String nextPage = PluginsHelper.getInstance(DownloadService.this).getContentURLFromPageIdx(rec.host, rec.chapterUrl, pageIdx);

                            String _refer = fetchContent(rec.host, rec.novelUrl, nextPage, refer);

                            if ( _refer == null ) {
                                MyDatabase.getInstance(DownloadService.this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                                err = true;
                            } else {
                                chres = g.fromJson(_refer, LoadContentResult.class);
                                timeoutIds.put(rec.host, 0);

                                if ( chres.err ) {
                                    MyDatabase.getInstance(DownloadService.this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_failed_to_download) + " - " + chres.errmsg);
                                    if ( chres.errmsg != null && chres.errmsg.contains("連線逾時") ) {
                                        tricks++;
                                        timeoutIds.put(rec.host, tricks);
                                    }
                                } else if ( chres.unexpected ) {
                                    MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                                }
                                // The final error state comes from the latest page's hasErr, even
                                // when neither err nor unexpected was set.
                                err = chres.hasErr();
                            }
                        }
                    } else {
                        err = false;
                    }
                }
            } else {
                MyDatabase.getInstance(this).dlQueueDao().markFailed(rec.id, getString(R.string.msg_unexpected_error2));
                continue;
            }

            if ( !err ) {
                // After a successful fetch, any file with the same name in the alternate chapters
                // folder is deleted.
                File tmpfp2 = new File(toFile, fileName);
                FileObj tmpf3 = new FileObj(DownloadService.this, tmpfp2);
                if ( tmpf3.exists() ) {
                    tmpf3.deleteFileOrDirectory();
                }
            }

            if ( !err ) {
                MyDatabase.getInstance(DownloadService.this).dlQueueDao().markDone(rec.id);
                rec.status = 3;
                rec.path = tmpf2.getAbsolutePath();
                BusHelper.getInstance().post(rec);
                if ( !rec.isGroup ) {
                    // Keyed by novel URL, so many chapters of one novel count once; the batch is
                    // flushed when it reaches 25 distinct novels.
                    qkeys.put(rec.novelUrl, outFile);
                    queues.put(rec.novelUrl, rec);

                    if ( qkeys.size() >= 25 ) {
                        saveQueuedBatch(qkeys, queues);
                        qkeys.clear();
                        queues.clear();
                    }
                }
            }
        }
        // The remainder is flushed after the loop, then counts are read for the summary.
        saveQueuedBatch(qkeys, queues);
        loadCounts();
    }

    @Subscribe
    public void onEvent(DLCmd cmd) {
        if ( isForeground ) stopForeground(true);
        NotificationManagerCompat.from(DownloadService.this).cancel(13123);
    }

    @Override
    protected void onJobStopped() {

        // Counts are reloaded, then one UpdateDLandTmpCountRunnable is run in the background for
        // each folder path in queuedKeys.
        loadCounts();

        if (!queuedKeys.isEmpty()) {
            for (String id : queuedKeys.keySet()) {
                NovelApp.runInBackground(new UpdateDLandTmpCountRunnable(this, queuedKeys.get(id)));
            }
        }
    }

    @Override
    protected void onJobDestroy() {

        // Unregistering first means no later DLCmd can cancel the summary posted below.
        BusHelper.getInstance().unregister(DownloadService.this);

        if ( isForeground ) stopForeground(true);
        // The summary takes over id 13123 after foreground state is dropped.
        showFinishedNotification();
    }

    @Override
    protected void onJobCreate() {
        BusHelper.getInstance().register(DownloadService.this);
    }

    @Override
    protected void resetRunningCount() {
        MyDatabase.getInstance(DownloadService.this).dlQueueDao().resetRunning();
    }

    @Override
    protected boolean isRestartAllowed(Intent intent, int id) {
        // Restart is allowed only for ids above 1 while the service is already running.
        return id > 1 && MyJobService.isRunning(DownloadService.this, DownloadService.class);
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }
}

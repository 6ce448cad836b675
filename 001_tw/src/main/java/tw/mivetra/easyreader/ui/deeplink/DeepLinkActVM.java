/*
 * Turns an incoming link or a shared file into a novel entry for the view to act on. startFetch
 * clears the observable state and runs loadNovel on the network executor. loadNovel unwraps the
 * link and asks PluginsHelper for the novel name, host and URL, then either posts a ParseData to
 * parseResult or posts an error message; a locked, verify or login result also sets the button
 * text. onConfirm acts on the last parse result kept in the fields, and importFile runs
 * processFile on the disk executor to record a local text or EPUB file.
 */
package tw.mivetra.easyreader.ui.deeplink;

import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.GetNovelNameResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class DeepLinkActVM extends BaseViewModel {
    private static final String TAG = "DeepLinkActVM";

    /**
     * Label for the action button; null when no locked, verify or login state applies.
     */
    private final MutableLiveData buttonText = new MutableLiveData(null);
    /**
     * True only while the last parse reported the content as locked; onConfirm reads it to decide
     * whether to fetch again with the typed input.
     */
    private final MutableLiveData locked = new MutableLiveData(false);
    /**
     * Error text shown to the user; any non-null value also makes errorVisible true.
     */
    private final MutableLiveData message = new MutableLiveData(null);
    /**
     * Text the user types for a locked item; cleared before each new fetch.
     */
    private final MutableLiveData pendingInput = new MutableLiveData(null);
    /**
     * The SingleLiveEvent fields are one-shot events for the view; fileSelected carries the
     * imported path, or null when the import failed.
     */
    private final SingleLiveEvent fileSelected = new SingleLiveEvent();
    private final SingleLiveEvent delayDone = new SingleLiveEvent();
    private final SingleLiveEvent parseResult = new SingleLiveEvent();
    private final SingleLiveEvent loginRequested = new SingleLiveEvent();
    private final SingleLiveEvent verifyRequested = new SingleLiveEvent();
    /**
     * Derived from message in onInit, so it stays null until onInit has run.
     */
    private LiveData errorVisible;

    private final PluginsHelper pluginsHelper;

    /**
     * Link of the last fetch, kept so retry and onConfirm can fetch it again.
     */
    private String pendingUrl;

    /**
     * Parsed result of the last fetch; cleared by resetState and read by onConfirm for its login
     * and verify flags.
     */
    private GetNovelNameResult novelResult;
    private String novelUrl;
    private String novelHost;

    public DeepLinkActVM(Application application, PluginsHelper pluginsHelper) {
        super(application);
        this.pluginsHelper = pluginsHelper;
    }

    /**
     * Runs on the disk executor. It copies the content behind uri through IOUtils and, for EPUB or
     * .txt files, inserts a LocalNovel row before posting the path. Every failure path shows a
     * toast and posts null to fileSelected, so the observer always gets an answer.
     */
    private void processFile(Uri uri) {
        try {
            String file = IOUtils.importTextUri(getApplication(), uri);

            if (file != null) {
                // The extension check ignores case, so NOVEL.TXT passes as well as novel.txt.
                if (!(EPubUtils.isEpubFile(file) || file.toLowerCase(Locale.US).endsWith(".txt"))) {
                    showToast(getString(R.string.act_deeplink_toast_msg_invalid_file));
                    fileSelected.postValue(null);

                } else {
                    File f = new File(file);

                    LocalNovel novel = new LocalNovel();
                    novel.folder = "x";
                    novel.dir = 1;
                    // The entry points at the folder that holds the file, not at the file, and
                    // takes that folder's name.
                    novel.path = f.getParentFile().getAbsolutePath();
                    novel.name = f.getParentFile().getName();
                    novel.timestamp = TimeUtils.getCurrentTimeMillis();

                    MyDatabase.getInstance(getApplication()).localNovelDao().insertNovels(novel);

                    fileSelected.postValue(file);
                }
            } else {
                showToast(getString(R.string.act_deeplink_toast_msg_failed_to_process));
                fileSelected.postValue(null);
            }
        } catch (IOException e) {
            AppLogger.logExceptionRelease(TAG, e, "Error when parse: %s", uri);
            showToast(e.toString());
            fileSelected.postValue(null);
        }
    }

    /**
     * Runs on the network executor, so all state is published with postValue. file is passed on to
     * getNovelName; it is null on a first fetch and holds the user's typed input when a locked
     * item is fetched again.
     */
    private void loadNovel(String target, String file) {
        // A link that no plugin supports may be a wrapper carrying the real link in its url or q
        // query parameter, so it is unwrapped and checked again.
        if (!pluginsHelper.isSupported(target)) {
            String url = target;
            Uri schema = Uri.parse(url);

            // look up the wrapped url in the query
            target = schema.getQueryParameter("url");
            if (target == null) {
                target = schema.getQueryParameter("q");
            }

            if (target == null) {
                message.postValue(formatString(R.string.act_deeplink_textview_msg_not_supported_args, url));
                return;
            }

            // may be double wrapped
            schema = Uri.parse(target);
            String tmp = schema.getQueryParameter("q");
            if (tmp != null) {
                target = tmp;
            }

            // Only http or https links reach the final plugin check; anything else is reported as
            // an invalid URL.
            tmp = target.toLowerCase(Locale.US);
            if (!(tmp.startsWith("http://") || tmp.startsWith("https://"))) {
                message.postValue(formatString(R.string.act_deeplink_textview_msg_invalid_url_args, target));
                return;
            }

            if (!pluginsHelper.isSupported(target)) {
                message.postValue(formatString(R.string.act_deeplink_textview_msg_not_supported_args, target));
                return;
            }
        }

        final String novelName = pluginsHelper.getNovelName(target, file);
        if (novelName == null) {
            message.postValue(formatString(R.string.act_deeplink_textview_msg_failed_to_get_novelname_args, target));

        } else {
            this.novelHost = pluginsHelper.getNovelHost(target);
            this.novelUrl = pluginsHelper.getNovelUrl(target);

            if (novelHost == null || novelUrl == null) {
                message.postValue(formatString(R.string.act_deeplink_textview_msg_failed_to_parse_url_args, target));

            } else {
                // getNovelName returns JSON whose flags decide the next step. Any of err, locked,
                // verify or needLogin stops here and shows the plugin's errmsg, or a generic parse
                // message when errmsg is null.
                this.novelResult = JsonUtils.get(novelName, GetNovelNameResult.class);
                if (this.novelResult.err || this.novelResult.locked || this.novelResult.verify || this.novelResult.needLogin) {
                    message.postValue(novelResult.errmsg == null
                                             ? formatString(R.string.act_deeplink_textview_msg_failed_to_parse_content_args, target)
                                             : novelResult.errmsg);
                    // Only one button mode is chosen, checked in the order locked, verify, login;
                    // a plain err sets no button text.
                    if (this.novelResult.locked) {
                        locked.postValue(true);
                        buttonText.postValue(getString(R.string.act_deeplink_button_ok));

                    } else if (this.novelResult.verify) {
                        buttonText.postValue(getString(R.string.act_deeplink_button_verify));

                    } else if (this.novelResult.needLogin) {
                        buttonText.postValue(getString(R.string.act_deeplink_button_login));
                    }

                } else {
                    // A result with no flags set but no name still counts as a failure.
                    if (novelResult.name == null) {
                        message.postValue(formatString(R.string.act_deeplink_textview_msg_failed_to_parse_content_args, target));

                    } else {
                        // so far so good
                        ParseData data = new ParseData();
                        data.host = novelHost;
                        data.name = novelResult.name;
                        data.url = novelUrl;
                        data.sourceUrl = target;

                        parseResult.postValue(data);
                    }
                }
            }
        }
    }

    private void finishDelay() {
        // Sleeps on the disk executor thread, so the 750 ms pause does not block the main thread.
        SystemClock.sleep(750);
        delayDone.postValue(null);
    }

    /**
     * Uses setValue, so this method and its callers startFetch, retry and startDelay must run on
     * the main thread.
     */
    private void resetState() {
        message.setValue(null);
        buttonText.setValue(null);
        locked.setValue(false);
        novelResult = null;
    }

    /**
     * Clears the previous result before the background fetch, so a stale message or button mode
     * does not show while loading.
     */
    void startFetch(String url, String args) {
        resetState();
        pendingUrl = url;

        NovelApp.getNetworkExecutor().execute(() -> loadNovel(url, args));
    }

    /**
     * Fetches the last link again from scratch, dropping any typed input.
     */
    public void retry() {
        pendingInput.setValue(null);
        startFetch(pendingUrl, null);
    }

    void startDelay() {
        resetState();
        NovelApp.getDiskExecutor().execute(this::finishDelay);
    }

    @Override
    protected void onInit() {
        super.onInit();

        // errorVisible follows message: true whenever a message is set, false once resetState
        // clears it.
        errorVisible = Transformations.map(message, (Function1<String, Boolean>) DeepLinkActVM::isNotNull);
    }

    public void clearSiteCookies() {
        pluginsHelper.clearCookies(novelHost);
        showSnackbar(R.string.act_deeplink_snack_bar_msg_clear_cookie_done);
    }

    /**
     * When locked, the typed text goes back through startFetch as the file argument. Otherwise a
     * login request carrying the host, or a verify request carrying the host and URL, is raised
     * for the view. If none of these apply, nothing happens.
     */
    public void onConfirm(String inputText) {
        boolean locked = this.locked.getValue() != null && ((Boolean) this.locked.getValue());
        boolean login = novelResult.needLogin;
        boolean verifible = novelResult.verify;

        if (locked) {
            pendingInput.setValue(null);
            startFetch(pendingUrl, inputText);

        } else if (login) {
            ParseData data = new ParseData();
            data.host = novelHost;

            loginRequested.setValue(data);

        } else if (verifible) {
            ParseData data = new ParseData();
            data.host = novelHost;
            data.url = novelUrl;

            verifyRequested.setValue(data);
        }
    }

    private static Boolean isNotNull(String text) {
        return text != null;
    }

    LiveData getVerifyRequested() {
        return verifyRequested;
    }

    LiveData getParseResult() {
        return parseResult;
    }

    LiveData getFileSelected() {
        return fileSelected;
    }

    LiveData getDelayDone() {
        return delayDone;
    }

    void importFile(Uri uri) {
        NovelApp.getDiskExecutor().execute(() -> processFile(uri));
    }

    public LiveData getButtonText() {
        return buttonText;
    }

    /**
     * Returned as mutable so the view can write the typed text into it.
     */
    public MutableLiveData getPendingInput() {
        return pendingInput;
    }

    public LiveData getMessage() {
        return message;
    }

    public LiveData getErrorVisible() {
        return errorVisible;
    }

    public LiveData getLocked() {
        return locked;
    }

    LiveData getLoginRequested() {
        return loginRequested;
    }

}

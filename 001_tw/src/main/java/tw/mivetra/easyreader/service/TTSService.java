package tw.mivetra.easyreader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Collections;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Reads one chapter's page texts aloud, line by line, with the device's TextToSpeech engine. The
 * reader binds it (TTSBinder) and hands it the lines of the shown chapter (speak); each line is
 * one utterance whose id is its index, so the reader can follow along (TTSServiceEvent.line). At
 * the chapter's end it asks the reader to open the next page (openUrl) or reports line -1.
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener {

    private static final String CHAPTER_NAME_ID = "-1";
    private static TTSService current;

    public class TTSBinder extends Binder {
        public TTSService getService() {
            return TTSService.this;
        }
    }

    /**
     * Posted on the bus for every change the reader follows.
     */
    public static class TTSServiceEvent {
        public boolean error;
        public int errorCode;
        public String errorMessage;
        public boolean started;
        public boolean paused;
        public boolean resumed;
        public boolean lineChanged;
        public boolean immediate;
        public int line = -1;
        public boolean openUrl;
        public String url;
    }

    private final IBinder binder = new TTSBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;
    private final Runnable timeUp = () -> stopWithError(0, null);
    private TextToSpeech tts;
    private boolean ready;
    private boolean active;
    private boolean paused;
    private boolean speaking;
    private String chapterName;
    private String nextUrl;
    private String[] texts;
    private int line = -1;
    private boolean stopOnNextChapter;
    private String novelName;
    private String novelPath;
    private String site;
    private List chapters;

    /**
     * Tells the reader coming back to the front where the running speech is, so it scrolls there.
     */
    public static void syncState(Context ctx) {
        TTSService svc = current;
        if (svc != null && svc.active && svc.line >= 0) {
            TTSServiceEvent e = new TTSServiceEvent();
            e.lineChanged = true;
            e.immediate = true;
            e.line = svc.line;
            BusHelper.getInstance().post(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        tts = new TextToSpeech(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeUp);
        if (current == this) {
            current = null;
        }
        NovelApp.setTtsRunning(false);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            NovelApp.setTtsRunning(false);
            stopWithError(status, getString(R.string.msg_failed_to_init_tts, status));
            return;
        }
        ready = true;
        NovelApp.setTtsRunning(true);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                handler.post(() -> onLineStarted(Integer.parseInt(utteranceId)));
            }

            @Override
            public void onDone(String utteranceId) {
                handler.post(() -> onLineDone(Integer.parseInt(utteranceId)));
            }

            @Override
            public void onError(String utteranceId) {
                handler.post(() -> stopWithError(TextToSpeech.ERROR, null));
            }
        });
        applySpeechRate();
        if (active && texts != null && !paused) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            speakFrom(line < 0 ? 0 : line);
        }
    }

    /**
     * Starts reading a chapter's lines from the line the reader's script reported (a number, maybe
     * quoted; anything else starts at the top).
     */
    public void speak(String novelName, String chapterName, String nextUrl, String start, String[] texts, boolean stopOnNextChapter) {
        this.chapterName = chapterName;
        this.nextUrl = nextUrl;
        this.texts = texts;
        this.stopOnNextChapter = stopOnNextChapter;
        this.active = true;
        this.paused = false;
        int from = 0;
        try {
            from = Math.max(0, Integer.parseInt(start == null ? "" : start.replace("\"", "").trim()));
        } catch (NumberFormatException e) {
            // not a line number: from the top
        }
        line = from;
        int minutes = PrefsHelper.getInstance(this).getTtsTime();
        handler.removeCallbacks(timeUp);
        if (minutes > 0) {
            handler.postDelayed(timeUp, minutes * 60000L);
        }
        if (!ready || texts == null) {
            return;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        String title = chapterName == null ? null : titleOf(chapterName);
        if (from == 0 && PrefsHelper.getInstance(this).isTtsReadChapterName() && title != null) {
            speaking = true;
            tts.speak(title, TextToSpeech.QUEUE_FLUSH, null, CHAPTER_NAME_ID);
            queueFrom(0, TextToSpeech.QUEUE_ADD);
        } else {
            speakFrom(from);
        }
    }

    /**
     * The title of the chapter the reader names by its key (speak's chapterName): a web chapter's
     * url, a paged txt's page index, an EPUB chapter's path; null when the novel's chapters hold
     * none (a txt file).
     */
    private String titleOf(String key) {
        for (Object c : chapters == null ? Collections.emptyList() : chapters) {
            if (c instanceof Chapter && (key.equals(((Chapter) c).url) || key.equals(((Chapter) c).ourl))) return ((Chapter) c).name;
            if (c instanceof PagedTxtChapter && key.equals(String.valueOf(((PagedTxtChapter) c).page_idx))) return ((PagedTxtChapter) c).name;
            if (c instanceof EPubChapter && key.equals(((EPubChapter) c).path)) return ((EPubChapter) c).name;
        }
        return null;
    }

    private void speakFrom(int from) {
        queueFrom(from, TextToSpeech.QUEUE_FLUSH);
    }

    private void queueFrom(int from, int mode) {
        if (from >= texts.length) {
            onChapterEnd();
            return;
        }
        speaking = true;
        for (int i = from; i < texts.length; i++) {
            tts.speak(texts[i], i == from ? mode : TextToSpeech.QUEUE_ADD, null, String.valueOf(i));
        }
    }

    private void onLineStarted(int idx) {
        if (idx < 0 || !active) {
            return;
        }
        line = idx;
        TTSServiceEvent e = new TTSServiceEvent();
        e.lineChanged = true;
        e.line = idx;
        BusHelper.getInstance().post(e);
    }

    private void onLineDone(int idx) {
        if (active && !paused && texts != null && idx == texts.length - 1) {
            onChapterEnd();
        }
    }

    private void onChapterEnd() {
        speaking = false;
        TTSServiceEvent e = new TTSServiceEvent();
        if (nextUrl != null && !stopOnNextChapter) {
            e.openUrl = true;
            e.url = nextUrl;
        } else if (stopOnNextChapter) {
            stopWithError(0, null);
            return;
        } else {
            e.lineChanged = true;
            e.line = -1;
        }
        texts = null;
        chapterName = null;
        line = -1;
        BusHelper.getInstance().post(e);
    }

    private void stopWithError(int code, String msg) {
        stop(true, true, false);
        TTSServiceEvent e = new TTSServiceEvent();
        e.error = true;
        e.errorCode = code;
        e.errorMessage = msg;
        BusHelper.getInstance().post(e);
    }

    /**
     * @param clear      forget the chapter's lines
     * @param deactivate leave TTS mode and drop the sleep timer
     * @param keepPaused keep a paused state for the next speak
     */
    /**
     * The novel the bound reader shows: its name, url or file path, its site (null for a local
     * file) and its chapters. Read aloud starts: the reader shows its controls and asks its page
     * for the lines (speak).
     */
    public void setNovel(String name, String path, String site, List chapters) {
        this.novelName = name;
        this.novelPath = path;
        this.site = site;
        this.chapters = chapters;
        TTSServiceEvent e = new TTSServiceEvent();
        e.started = true;
        BusHelper.getInstance().post(e);
    }

    public void setNovel(String name, String path, List chapters) {
        setNovel(name, path, null, chapters);
    }

    public void stop(boolean clear, boolean deactivate, boolean keepPaused) {
        speaking = false;
        if (ready) {
            tts.stop();
        }
        if (clear) {
            texts = null;
            chapterName = null;
            line = -1;
        }
        if (deactivate) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            active = false;
            handler.removeCallbacks(timeUp);
        }
        if (!keepPaused) {
            paused = false;
        }
    }

    private void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            handler.post(this::pause);
        }
    }

    /**
     * Another sound (a call, another player) took the audio: the reader shows its play button.
     */
    private void pause() {
        if (!active || paused) {
            return;
        }
        paused = true;
        speaking = false;
        if (ready) {
            tts.stop();
        }
        TTSServiceEvent e = new TTSServiceEvent();
        e.paused = true;
        BusHelper.getInstance().post(e);
    }

    public void resume() {
        if (!active || !paused) {
            return;
        }
        paused = false;
        TTSServiceEvent e = new TTSServiceEvent();
        e.resumed = true;
        BusHelper.getInstance().post(e);
        if (ready && texts != null) {
            speakFrom(Math.max(line, 0));
        }
    }

    /**
     * The reader moved to another page: the speech stops and the next page's lines take over.
     */
    public void onPageChanged() {
        stop(true, false, true);
    }

    public void onSpeechRateChanged() {
        if (ready) {
            tts.setSpeechRate(PrefsHelper.getInstance(this).getTtsSpeedRate());
        }
    }

    /**
     * Sets the stored rate and says the current line again at that rate.
     */
    public void applySpeechRate() {
        onSpeechRateChanged();
        if (ready && speaking && texts != null && line >= 0) {
            speakFrom(line);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            stop(true, true, false);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPlaying() {
        return active && !paused;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    /**
     * True also when no chapter is held, so the page shown next may start speaking.
     */
    public boolean isSameChapter(String name) {
        return chapterName == null || chapterName.equals(name);
    }

    public void clearChapter(String name) {
        if (chapterName != null && chapterName.equals(name)) {
            stop(true, false, true);
        }
    }

    public String[] getPageTexts(String name) {
        return chapterName != null && chapterName.equals(name) ? texts : null;
    }

    public int getCurrentLine(String name) {
        return chapterName != null && chapterName.equals(name) ? line : -1;
    }
}

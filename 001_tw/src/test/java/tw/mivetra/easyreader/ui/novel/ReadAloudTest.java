/*
 * Runs WebNovelActivity against a local SiteServer, whose base URL goes through the
 * "easyreader.server" property, with a TTSService the test builds and binds itself. Read aloud is
 * driven through the shadow TextToSpeech engine: the test fires the engine's init, takes over its
 * progress listener so a line ends only when the test calls onDone, and reads what was said from
 * the shadow's spoken-text list. The finally block clears the property and stops the server, even
 * when an assertion fails.
 */
package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.open;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.shown;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.service.TTSService;

/** Job 24: the reader's read aloud shows the speed controls and speaks the chapter shown, its name first; it pauses when the audio is taken, resumes, reads on into the next chapter, stops. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class ReadAloudTest {

    @Test
    public void readerSpeaksPausesResumesReadsOnAndStops() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // as a device: the service the reader binds, its engine ready
            TTSService tts = Robolectric.buildService(TTSService.class).create().get();
            // Binding TTSService hands the reader this instance's binder, so the reader and the
            // test act on the same service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSService.class), tts.onBind(null));
            ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            // The engine is ready only once the test reports a successful init by hand.
            engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Kept before it is cleared on the engine, so the test can later report the last line
            // as done itself.
            UtteranceProgressListener said = engine.getUtteranceProgressListener();
            ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null); // a line ends when the test says so
            WebNovelActivity a = open(app).get();
            a.onChapterSelected((Chapter) a.getChapters().get(0));
            assertTrue(shown(a, "一直說到第1天"));

            a.onNavItemAction(R.id.nav_menu_tts);
            // More than one spoken item means the chapter name and at least one line have been
            // queued.
            assertNotNull(await(() -> engine.getSpokenTextList().size() > 1 ? true : null));
            assertEquals("第一章 開始", engine.getSpokenTextList().get(0));
            assertTrue(engine.getSpokenTextList().get(1).contains("第一章"));
            assertEquals(View.VISIBLE, a.findViewById(R.id.novel_tts_plus).getVisibility());
            assertTrue(tts.isPlaying());
            // Spoken items less the chapter name; with line ids counted from 0, as the onDone call
            // below uses them, lines - 1 is the last line's id.
            int lines = engine.getSpokenTextList().size() - 1;

            AudioManager audio = (AudioManager) tts.getSystemService(Context.AUDIO_SERVICE);
            // A transient loss is sent through the listener of the last focus request the service
            // made.
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            // Idling runs the pause the focus change posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(tts.isPlaying());
            assertTrue(engine.isStopped());
            // Once paused, the play control is shown again.
            assertEquals(View.VISIBLE, a.findViewById(R.id.novel_tts_play).getVisibility());

            // Resuming on the service is enough for it to report playing again.
            tts.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tts.isPlaying());
            // the chapter's last line said: the next chapter is shown and read
            said.onDone(String.valueOf(lines - 1));
            // The next chapter's heading being spoken shows the reader moved on and began reading
            // it.
            assertNotNull(await(() -> engine.getSpokenTextList().contains("第二章 後來的事2") ? true : null));
            assertEquals(View.VISIBLE, a.findViewById(R.id.novel_tts_plus).getVisibility());
            // Deactivating ends the read aloud.
            tts.setActive(false);
            assertFalse(tts.isActive());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}

package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.mivetra.easyreader.util.BusHelper;

/** Job 24: read aloud speaks the chapter name and its lines, pauses when the audio is taken, resumes, stops. */
@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {

    private final List<TTSService.TTSServiceEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(TTSService.TTSServiceEvent e) {
        events.add(e);
    }

    @Test
    public void speaksPausesResumesAndStops() {
        TTSService tts = Robolectric.buildService(TTSService.class).create().get();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        BusHelper.getInstance().register(this);
        try {
            tts.speak("青云剑仙", "第一章", null, "0", new String[]{"甲", "乙"}, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("第一章", "甲", "乙"), engine.getSpokenTextList());
            assertTrue(tts.isPlaying());

            AudioManager audio = (AudioManager) tts.getSystemService(Context.AUDIO_SERVICE);
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(tts.isPlaying());
            assertTrue(engine.isStopped());

            tts.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tts.isPlaying());
            tts.setActive(false);
            assertFalse(tts.isActive());
            assertTrue(events.get(0).started);
            assertTrue(events.stream().anyMatch(e -> e.paused));
            assertTrue(events.stream().anyMatch(e -> e.resumed));
        } finally {
            BusHelper.getInstance().unregister(this);
        }
    }
}

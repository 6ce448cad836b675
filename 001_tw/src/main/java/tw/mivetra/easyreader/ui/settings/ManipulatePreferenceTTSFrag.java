/*
 * Settings screen for text-to-speech reading, with a speed seek bar, a button that plays a speed
 * test, and a link to the system TTS settings. A TextToSpeech engine is created quietly when the
 * preferences are bound, and the test button reuses it. The button speaks a fixed sentence at the
 * stored speed, or stops the speech if it is already playing. Progress callbacks from the engine
 * are posted to the main thread to switch the button title between start and stop. onDestroyView
 * stops the engine, shuts it down and drops it.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import java.util.HashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class ManipulatePreferenceTTSFrag extends PreferenceFragmentCompat {

    /**
     * Null until initTts creates the engine, and set back to null after a failed init or when the
     * view is destroyed.
     */
    private TextToSpeech tts = null;
    /**
     * Utterance progress callbacks can arrive off the main thread, so UI changes are posted
     * through this main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Preference getSpeedTestPreference() {
        return findPreference("pref_manipulate_tts_speed_test");
    }

    /**
     * Maps a seek bar step to a speech rate: 0 gives 0.25, 3 gives 1.0 and 7 gives 2.0.
     * speakTestText applies the same formula.
     */
    private String formatSpeechRate(int speed) {
        float speechRate = (speed + 1) * 25 / 100.0f;
        return Float.toString(speechRate);
    }

    private void bindPreferences() {
        initTts(true);

        SeekBarPreference speed = (SeekBarPreference)findPreference("pref_manipulate_tts_speed");
        if (speed != null) {
            speed.setMin(0);
            speed.setSummary(getString(R.string.pref_manipulate_tts_speed_summary,
                    formatSpeechRate(PrefsUtils.getTtsSpeed(getContext()))));
            speed.setOnPreferenceChangeListener((p, newValue) -> onSpeedChanged(speed, p, newValue));
        }

        Preference tmp = getSpeedTestPreference();
        if (tmp != null) {
            tmp.setOnPreferenceClickListener((p) -> onSpeedTestClick(p));
        }

        tmp = findPreference("pref_manipulate_tts_settings");
        if (tmp != null) {
            tmp.setOnPreferenceClickListener((p) -> onTtsSettingsClick(p));
        }
    }

    /**
     * Creates the engine only once. With showMsg true the init is quiet, with no test speech and
     * no failure toast. With showMsg false the test is spoken on success, and a toast with the
     * status code is shown on failure.
     */
    private void initTts(boolean showMsg) {
        if (tts == null) {
            tts = new TextToSpeech(getContext(), (status) -> onTtsInit(showMsg, status));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                private void resetTestButton() {
                    showTestStart();
                }

                private void showTestError(int code) {
                    String msg = getString(R.string.msg_failed_to_test_tts, code);
                    UiUtils.showLongToast(getContext(), msg);
                    showTestStart();
                }

                private void showTestStarted() {
                    showTestStop();
                }

                @Override
                public void onError(String s) {
                    // Forwards the one-argument form with code -1, so every error goes through the
                    // same message path.
                    onError(s, -1);
                }

                @Override
                public void onStart(String s) {
                    handler.post(() -> showTestStarted());
                }

                @Override
                public void onDone(String s) {
                    handler.post(() -> resetTestButton());
                }

                @Override
                public void onError(String s, int i) {
                    handler.post(() -> showTestError(i));
                }
            });
        }
    }

    private boolean onSpeedChanged(SeekBarPreference preference, Preference p, Object data) {
        preference.setSummary(getString(R.string.pref_manipulate_tts_speed_summary,
                formatSpeechRate(Integer.parseInt(data.toString()))));
        return true;
    }

    private boolean onSpeedTestClick(Preference preference) {
        toggleSpeedTest();
        return true;
    }

    private boolean onTtsSettingsClick(Preference preference) {
        return openTtsSettings();
    }

    /**
     * On failure the engine is shut down and cleared, so a later call to initTts can build a new
     * one.
     */
    private void onTtsInit(boolean showMsg, int code) {
        if (code == TextToSpeech.SUCCESS) {
            if (!showMsg) {
                speakTestText();
            }
        } else {
            if (!showMsg) {
                UiUtils.showLongToast(getContext(), getString(R.string.msg_failed_to_init_tts, code));
            }

            if (tts != null) {
                tts.shutdown();
            }
            tts = null;
        }
    }

    private void showTestStop() {
        Preference p = getSpeedTestPreference();
        if (p == null) {
            return;
        }

        p.setTitle(R.string.pref_manipulate_tts_speed_test_stop);
    }

    private void showTestStart() {
        Preference p = getSpeedTestPreference();
        if (p == null) {
            return;
        }

        p.setTitle(R.string.pref_manipulate_tts_speed_test_start);
    }

    /**
     * A tap while speech is playing stops it and resets the title. Otherwise the tap starts the
     * test, and the onStart callback switches the title to stop.
     */
    private void toggleSpeedTest() {
        initTts(false);

        if (tts.isSpeaking()) {
            tts.stop();
            showTestStart();
        } else {
            speakTestText();
        }
    }

    /**
     * Opens the system TTS settings screen through its action string. If no activity handles it, a
     * toast is shown. True is returned either way, so the click counts as handled.
     */
    private boolean openTtsSettings() {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
        }
        return true;
    }

    private void speakTestText() {
        if (tts == null) {
            UiUtils.showToast(getContext(), R.string.msg_unexpected_error2);
            return;
        }

        // Applies the stored speed just before speaking, so a change made on the seek bar takes
        // effect on the next test; for example, a stored 3 gives a rate of 1.0.
        tts.setSpeechRate((PrefsUtils.getTtsSpeed(getContext()) + 1) * .25f);

        String text = "一二三四五六七八九十零這是文字轉語音的速度測試";
        // The utterance id is passed so the engine reports progress for this utterance to the
        // listener. QUEUE_FLUSH drops anything still queued.
        String utteranceId = "04010320";
        // The Bundle overload of speak exists from Lollipop on; older systems take the id in a
        // HashMap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text,
                    TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            tts.speak(text,
                    TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    /**
     * Releases the engine together with the view, and initTts builds a new one when the view is
     * created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
        }
        tts = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_manipulate_tts, rootKey);
    }
}

/*
 * Plays an ad video in a caller-supplied VideoView, drives a mute toggle button, and reports
 * playback milestones to tracking URLs. playVideo splits the placement string into a session key
 * and an ad id. When the video is prepared, it starts a background thread that polls every 500 ms,
 * builds the progress URL and passes the current second to reportProgress. reportProgress sends at
 * most one request per milestone through trackEvent and sendTrackingUrl. The counters that enforce
 * this live in this instance, so replaying on the same object sends nothing more. volumeOn is
 * shared by the button's click handler and playVideo, and both flip the music stream's mute state
 * through toggleVolume.
 */
package com.velvozo.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.velvozo.ad.Listener.VolumeCOListener;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.UUID;

/**
 * <p/>
 * 當廣告活動為影片廣告時，使用 AdVideoView 可以幫您自動播放及同時產生廣告追蹤紀錄。
 */
public class AdVideoView {
    private Context context;
    private AudioManager audioManager;
    /**
     * Mirrors the last mute change this object made, not the system volume; true means the next
     * toggleVolume call mutes.
     */
    private boolean volumeOn = true;
    /**
     * Set by onPrepared and read by the progress thread's loop condition; polling continues only
     * while this is true and the position is below the duration.
     */
    boolean playing = false;

    /**
     * Each counter counts reportProgress calls that land in its bucket; only the call that brings
     * it to 1 sends a request, and nothing here resets them.
     */
    private int progress0Sent = 0;
    private int progress25Sent = 0;
    private int progress50Sent = 0;
    private int progress75Sent = 0;
    private int progress100Sent = 0;
    private int impressionSent = 0;

    private ImageButton volumeButton;
    private ImageButton closeButton;


    /**
     * First colon-separated part of the placement, set by playVideo; until then String.valueOf
     * turns the null into the text "null" sent as the session key.
     */
    private String sessionKey;

    String placementId;

    /**
     * Read only by getVolumeButton: nonzero shows the volume-on icon, zero the volume-off icon.
     */
    int playMode;

    public AdVideoView(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        volumeButton = new ImageButton(this.context);
        closeButton = new ImageButton(this.context);
    }

    private void muteVolume() {
        // ADJUST_MUTE for adjustStreamVolume exists from API 23; older releases use setStreamMute.
        // Either way STREAM_MUSIC is muted device-wide, not only for this video.
        if (Build.VERSION.SDK_INT >= 23) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            volumeOn = false;
        } else if (Build.VERSION.SDK_INT < 23) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            volumeOn = false;
        }
    }

    private void trackEvent(String trackUrl, int eventInt) {
        // The prefix from buildTrackingUrl ends in "track=", so the event number becomes that
        // parameter's value, e.g. "...&track=3" for the 50% milestone.
        String eventTrackUrl = trackUrl + String.valueOf(eventInt);
        sendTrackingUrl(eventTrackUrl);
    }

    private void sendTrackingUrl(String trackUrl) {

        AdManage.feebackURL feebackURL = new AdManage.feebackURL();
        // A fresh random request id per request, so two sends of the same URL still carry
        // different ids.
        feebackURL.setRequestId(UUID.randomUUID().toString());
        feebackURL.setSessionKey(String.valueOf(sessionKey));

        // An empty URL is skipped only after the request object is built; a null URL would throw
        // here instead.
        if (trackUrl.length() == 0 || trackUrl.length() < 1) {
            return;
        }
        feebackURL.execute(trackUrl);
    }

    final void reportProgress(final int videoTotalSeconds, final int videoCurrentSec, String primaryUrl) {
        // Float division keeps fractions: 10 of 40 seconds gives 25.0. With a zero total (a video
        // under one second), 0/0 is NaN, which casts to 0 and fires event 1, while any later
        // second gives Infinity, which casts to Integer.MAX_VALUE and matches no bucket.
        float percent = (float)videoCurrentSec / (float)videoTotalSeconds * 100;
        // track impression
        if (videoCurrentSec == 2) {
            // Impression is keyed to whole second 2, not to a percentage; polling twice a second
            // hits it about twice, and the counter lets only the first call send.
            ++impressionSent;
            if (impressionSent == 1) {
                String imTrackUrl = MessageFormat.format("https://ad.tracking.example/adserver/av?p={0}&type=1", placementId);
                sendTrackingUrl(imTrackUrl);
            }
        }
        // track view progress
        int percentInt = (int) percent;
        // Buckets: exactly 0% gives event 1, 25–49% gives 2, 50–74% gives 3, 75–99% gives 4,
        // exactly 100% gives 5; 1–24% sends nothing. Example: second 15 of a 30 s video is 50%, so
        // event 3.
        if (percentInt == 0) {
            ++progress0Sent;
            if (progress0Sent == 1) {
                trackEvent(primaryUrl, 1);
            }
        } else if (percentInt >= 25 && percentInt < 50) {
            ++progress25Sent;
            if (progress25Sent == 1) {
                trackEvent(primaryUrl, 2);
            }
        } else if (percentInt >= 50 && percentInt < 75) {
            ++progress50Sent;
            if (progress50Sent == 1) {
                trackEvent(primaryUrl, 3);
            }
        } else if (percentInt >= 75 && percentInt < 100) {
            ++progress75Sent;
            if (progress75Sent == 1) {
                trackEvent(primaryUrl, 4);
            }
        } else if (percentInt == 100) {
            ++progress100Sent;
            if (progress100Sent == 1) {
                trackEvent(primaryUrl, 5);
            }
        }
    }

    /**
     * The argument is the current state: true mutes and shows the off icon, false unmutes and
     * shows the on icon; icons are rescaled to 80×80 px on every call.
     */
    private void toggleVolume(Boolean volOn) {
        if (volOn) {
            muteVolume();
            Bitmap volumeOffBmp = AdImage.getVolumeOffBitmap();
            Bitmap scaledVolumOffBmp = Bitmap.createScaledBitmap(volumeOffBmp, 80, 80, true);
            volumeButton.setImageBitmap(scaledVolumOffBmp);
        } else {
            unmuteVolume();
            Bitmap volumeOnBmp = AdImage.getVolumeOnBitmap();
            Bitmap scaledMuteBmp = Bitmap.createScaledBitmap(volumeOnBmp, 80, 80, true);
            volumeButton.setImageBitmap(scaledMuteBmp);
        }
    }

    private void unmuteVolume() {
        if (Build.VERSION.SDK_INT >= 23) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            volumeOn = true;
        } else if (Build.VERSION.SDK_INT < 23) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            volumeOn = true;
        }
    }


    /**
     * 產生靜音控制按鈕
     *
     * @return 控制是否靜音的按鈕
     */

    public ImageButton getVolumeButton() {
        Bitmap volumeOnBmp = AdImage.getVolumeOffBitmap();
        Bitmap scaledVolumOnBmp = Bitmap.createScaledBitmap(volumeOnBmp, 80, 80, true);
        volumeButton.setImageBitmap(scaledVolumOnBmp);

        // Replaces the single static listener held by VolumeContentObserver with an empty
        // implementation each time this is called.
        VolumeContentObserver.setListener(new VolumeCOListener() {
        });

        if (playMode != 0) {
            Bitmap volumeOffBmp = AdImage.getVolumeOnBitmap();
            Bitmap scaledVolumeOffBmp = Bitmap.createScaledBitmap(volumeOffBmp, 80, 80, true);
            volumeButton.setImageBitmap(scaledVolumeOffBmp);
        } else {
            Bitmap volumeOnBmp2 = AdImage.getVolumeOffBitmap();
            Bitmap scaledVolumOnBmp2 = Bitmap.createScaledBitmap(volumeOnBmp2, 80, 80, true);
            volumeButton.setImageBitmap(scaledVolumOnBmp2);
        }

        // Each click passes the current volumeOn, so consecutive clicks alternate between mute and
        // unmute.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVolume(volumeOn);
            }
        });

        return volumeButton;
    }

    /**
     * 在 viewToPlay 中播放 media
     *
     * @param viewToPlay VideoView 影片要播放的地方
     * @param adMediaDo  來自 Ad Manager 的物件
     */

    public void playVideo(final VideoView viewToPlay, WebServiceDO.ResultDO adMediaDo) {
        // Since volumeOn starts true, the first call mutes the stream and shows the off icon
        // before playback begins.
        toggleVolume(volumeOn);

        placementId = adMediaDo.adData.placement;
        // The placement needs at least four colon-separated parts or sp[3] throws
        // ArrayIndexOutOfBoundsException; e.g. "s1:a:b:ad9" gives session "s1" and ad id "ad9".
        String[] sp = placementId.split(":");
        final String adId = sp[3];
        final String session = sp[0];
        this.sessionKey = session;

        viewToPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playing = true;

                // Duration in milliseconds, read once; the loop compares the live position against
                // it, and both are divided by 1000 before reportProgress.
                final int duration = viewToPlay.getDuration();

                Thread trackProgressThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The do-while reports at least once even if playback has already ended.
                        do {
                            int vidSeconds = duration / 1000;
                            int currentSec = viewToPlay.getCurrentPosition() / 1000;
                            String primaryUrl = buildTrackingUrl("https://ad.tracking.example/adserver/v?", adId, String.valueOf(duration / 1000), session);
                            reportProgress(vidSeconds, currentSec, primaryUrl);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // An interrupt does not end polling: the catch uploads a log of
                                // device name, OS release, placement and stack trace, then the
                                // loop condition is checked again.
                                String osVersion = Build.VERSION.RELEASE;
                                String deviceName = DeviceInfo.getDeviceName();

                                if (osVersion == null || osVersion.length() < 0) {
                                    osVersion = "No Data";
                                }
                                if (deviceName == null || deviceName.length() < 0) {
                                    deviceName = "No Data";
                                }

                                String header = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", "", placementId, "3.11.0", deviceName, osVersion);
                                CharArrayWriter c = new CharArrayWriter();
                                PrintWriter w = new PrintWriter(c);
                                e.printStackTrace(w);
                                w.close();
                                String formatLog = String.format("%s\n%s", header, c.toString());
                                AdManage manage = new AdManage();
                                manage.uploadExceptionLog(session, "", formatLog, "InterruptedException");
                            }
                        } while (playing && viewToPlay.getCurrentPosition() < duration);
                    }
                });

                trackProgressThread.start();
            }
        });

        viewToPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting the same player on completion makes the video loop; the milestone
                // counters are not reset, so later loops send no tracking.
                mediaPlayer.start();
            }
        });
    }


    /**
     * Returns prefix + "id=<id>-<key>&duration=<duration>&track=" without URL encoding; e.g. id
     * "ad9", key "s1", duration "30" gives "...v?id=ad9-s1&duration=30&track=".
     */
    final String buildTrackingUrl(String prefix, String id, String duration, String key) {

        StringBuilder sb = new StringBuilder(prefix);

        sb.append("id");
        sb.append("=");
        sb.append(id);
        sb.append("-");
        sb.append(key);
        sb.append("&");
        sb.append("duration");
        sb.append("=");
        sb.append(duration);
        sb.append("&");
        sb.append("track");
        sb.append("=");

        return sb.toString();

    }

}

/*
 * Reports text-to-speech playing and processing state and gives access to the TTSService instance.
 */
package tw.mivetra.easyreader.ui.novel;

import tw.mivetra.easyreader.service.TTSService;

public interface OnTTSListener {
    boolean isTTSPlaying();

    /**
     * @return the TTSService instance
     */
    TTSService getTTSService();

    void onTTSStop();

    void onTTSStateChanged(boolean processing);
}

package tw.mivetra.easyreader.sync;

import com.google.api.services.drive.model.File;

/**
 * A Google Drive file together with the timestamp and content parsed from its description.
 */
class SyncResource {
    /**
     * The Google Drive file.
     */
    File driveFile;
    /**
     * The timestamp (millis) stored in the description.
     */
    long timestamp;
    /**
     * The content stored in the description, may be null.
     */
    String content;
    /**
     * An optional payload.
     */
    Object payload;

}

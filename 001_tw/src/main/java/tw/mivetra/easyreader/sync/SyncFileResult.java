package tw.mivetra.easyreader.sync;

/**
 * Counters collected for a sync run.
 */
class SyncFileResult {
    /**
     * Plain package-level counters for one run; each starts at zero and nothing here bounds them.
     */
    int uploadedCount;
    int downloadedCount;
    int skippedCount;
    int deletedCount;
    int conflictCount;
    int errorCount;
    int totalCount;
}

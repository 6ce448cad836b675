/*
 * Holds the state of the migration screen. It runs a background scan of the root folder that
 * counts the entries to migrate, and it keeps the message, loading, finished, hasFiles and
 * migrating values that the layout and fragment observe. start runs the scan once. startMigration
 * raises the start event, which the fragment turns into a job, and the fragment reports the job's
 * end through onMigrationEnded or onMigrationFailed. Background code publishes with postValue
 * while main-thread callers use setValue.
 */
package tw.mivetra.easyreader.ui.migrate;

import android.app.Application;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class MigrateFragVM extends BaseViewModel {

    /**
     * Wraps the root folder path. The scan lists it, and interrupted is called on it to stop file
     * work.
     */
    private final FileObj rootFile;

    private final MutableLiveData loading;
    private final MutableLiveData finished;

    private final MutableLiveData message;
    private LiveData buttonLabel;
    private final MutableLiveData hasFiles;
    private final MutableLiveData migrating;
    private final SingleLiveEvent startEvent;
    private final SingleLiveEvent cancelEvent;

    /**
     * Reset at each scan and increased for each accepted entry, which gives the running count
     * shown while analyzing.
     */
    private int analyzedCount = 0;
    /**
     * Guards start so that a second call on the same instance does not scan again.
     */
    private boolean started = false;

    public MigrateFragVM(final Application app, final String rootFolder) {
        super(app);

        message = new MutableLiveData();

        loading = new MutableLiveData(true);
        finished = new MutableLiveData(false);
        hasFiles = new MutableLiveData(true);
        migrating = new MutableLiveData(false);

        startEvent = new SingleLiveEvent();
        cancelEvent = new SingleLiveEvent();

        rootFile = new FileObj(getApplication(), rootFolder);
    }

    /**
     * scan the files
     */
    private void scanFiles() {
        // This runs on the executor thread, so the half-second pause does not block the UI. Every
        // update below uses postValue for the same reason.
        SystemClock.sleep(500);

        int total = 0;
        // When the root folder does not exist the count stays 0, no message is posted and hasFiles
        // ends false.
        if (rootFile.exists()) {
            analyzedCount = 0;
            // The filter is called once per entry and posts the running count while the folder is
            // listed.
            FileObj[] files = rootFile.listFiles(fo -> acceptEntry(fo));

            if (files != null && files.length > 0) {
                total = files.length;
                message.postValue(getString(R.string.frag_migrate_textview_msg_total_folders_and_files,
                        Integer.toString(files.length)));
            } else {
                message.postValue(getString(R.string.frag_migrate_textview_msg_no_data));
            }
        }

        finished.postValue(true);
        loading.postValue(false);

        // For example, 3 accepted folders give total 3, the total message with "3", and hasFiles
        // true.
        hasFiles.postValue(total > 0);
    }

    private boolean acceptEntry(FileObj fo) {
        boolean accepted = false;
        if (fo != null) {
            // skip the backup folder
            if (fo.getName().equals("___backup___")) {
                return false;
            }

            // Only directories and names ending in .archive are accepted; a plain file such as
            // notes.txt is dropped.
            if (fo.isDirectory() || fo.getName().endsWith(".archive")) {
                accepted = true;
            }
            if (accepted) {
                int count = ++analyzedCount;
                message.postValue(getString(R.string.frag_migrate_textview_msg_analyzing, Integer.toString(count)));
            }
        }
        return accepted;
    }

    void start() {
        if (!started) {
            started = true;

            loading.setValue(true);
            finished.setValue(false);

            // scan into background
            NovelApp.getExecutor().execute(() -> scanFiles());
        }
    }

    public void cancelMigration() {
        // migrating is cleared before the cancel event fires. A later CANCELLED report from the
        // job then finds migrating false, and onMigrationEnded leaves the message as it is.
        migrating.setValue(false);
        cancelEvent.setValue(true);

        rootFile.interrupted();
    }

    void onMigrationEnded(boolean cancelled) {
        // The end handlers act only while migrating is true, so only the first end report after a
        // start changes the screen.
        if (migrating.getValue() != null && (boolean)migrating.getValue()) {
            // hasFiles becomes true only when the job was cancelled; after a success it stays
            // false.
            hasFiles.setValue(cancelled);
            migrating.setValue(false);

            if (cancelled) {
                message.setValue(getString(R.string.frag_migrate_textview_msg_cancelled));
            } else {
                message.setValue(getString(R.string.frag_migrate_textview_msg_done));
            }
        }
    }

    void onMigrationFailed(int failedCount) {
        // A failure report with zero failed items is handled as a normal success.
        if (failedCount == 0) {
            onMigrationEnded(false);
        } else if (migrating.getValue() != null && (boolean)migrating.getValue()) {
            hasFiles.setValue(true);
            migrating.setValue(false);

            message.setValue(getString(R.string.frag_migrate_textview_msg_failed_count, failedCount));
        }

    }

    public void startMigration() {
        // The start event goes out first and the fragment answers it by enqueueing the job.
        // Setting migrating to true then makes the fragment start watching that job.
        startEvent.setValue(true);

        hasFiles.setValue(false);

        migrating.setValue(true);

        message.setValue(getString(R.string.frag_migrate_textview_msg_migrating));
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Maps migrating to the button text: true gives the cancel label and false the close
        // label. buttonLabel stays null until onInit has run.
        buttonLabel = Transformations.map(migrating, (Function1<Boolean, String>) m -> labelFor(m));

        // An empty count argument shows the analyzing text until the scan posts real numbers.
        message.setValue(getString(R.string.frag_migrate_textview_msg_analyzing, ""));
    }

    private String labelFor(Boolean m) {
        return getString(m ? R.string.frag_migrate_btn_cancel : R.string.frag_migrate_btn_close);
    }

    void interrupt() {
        rootFile.interrupted();
    }

    void resumeMigration() {
        // Sets only migrating and raises no start event, so no new job is enqueued and the
        // fragment just reattaches to the running one.
        migrating.setValue(true);
    }

    void updateProgress(int processed, int total, String current) {
        // A progress report without a current name leaves the previous message in place.
        if (current == null) {
            return;
        }
        message.setValue(getString(R.string.frag_migrate_textview_msg_progress,
                processed, total, current));
    }

    public LiveData getButtonLabel() {
        return buttonLabel;
    }

    public LiveData getHasFiles() {
        return hasFiles;
    }

    LiveData getCancelEvent() {
        return cancelEvent;
    }

    public LiveData getMigrating() {
        return migrating;
    }

    LiveData getStartEvent() {
        return startEvent;
    }

    public LiveData getMessage() {
        return message;
    }

    public LiveData getFinished() {
        return finished;
    }

    public LiveData getLoading() {
        return loading;
    }
}

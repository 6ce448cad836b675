package tw.mivetra.easyreader.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Asks the sync agent app for the sync the preferences choose (SyncAgent.requestSyncByPreference),
 * unless the agent is too old. Screens queue it as they come back; one queued request is enough.
 */
public class SyncAgentWork extends Worker {

    private static final String UNIQUE_WORK_NAME = "tw.mivetra.easyreader.sync.SyncAgentWork";

    public SyncAgentWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context ctx) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(SyncAgentWork.class).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        SyncAgent agent = SyncAgent.getInstance(getApplicationContext());
        if (!agent.isPluginTooOld(false)) {
            agent.requestSyncByPreference();
        }
        return Result.success();
    }
}

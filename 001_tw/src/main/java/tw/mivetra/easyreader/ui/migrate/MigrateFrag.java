/*
 * Scans the download folder and then migrates its entries with a background WorkManager job,
 * showing progress and the outcome. MigrateFragVM does the scan and holds the UI state. This
 * fragment turns the view model's start and cancel events into MigrateWork start and cancel calls.
 * While the view model reports migrating, the fragment watches the unique work's WorkInfo list and
 * passes progress, success, cancellation or failure counts back to the view model. Pressing back
 * interrupts the view model's file operations and closes the activity.
 */
package tw.mivetra.easyreader.ui.migrate;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragMigrateBinding;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.util.PrefsHelper;

public class MigrateFrag extends BaseFrag<MigrateFragVM, FragMigrateBinding> {

    public MigrateFrag() {
    }

    @Override
    protected MigrateFragVM createViewModel() {
        // The view model is bound to the configured download folder, which becomes the root folder
        // it scans.
        return new MigrateFragVM(requireActivity().getApplication(),
                PrefsHelper.getInstance(requireContext()).getDownloadFolder());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // interrupt the file operations before leaving
        OnBackPressedCallback c = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                getViewModel().interrupt();
                requireActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(c);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If a migration job is already running, for example after the screen was rebuilt, the
        // scan is skipped. The view model only re-enters the migrating state, and that makes
        // observeMigrationWork reattach to the job.
        if (MigrateWork.isRunning(requireContext())) {
            getViewModel().resumeMigration();
        } else {
            getViewModel().start();
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // All three observers use the view lifecycle, so they stop when the view is destroyed and
        // are registered again for a new view.
        getViewModel().getStartEvent().observe(getViewLifecycleOwner(), (Observer<Boolean>) this::onStartRequested);
        getViewModel().getCancelEvent().observe(getViewLifecycleOwner(), (Observer<Boolean>) this::finishMigration);
        getViewModel().getMigrating().observe(getViewLifecycleOwner(), (Observer<Boolean>) this::onMigratingChanged);
    }

    private void onStartRequested(Boolean start) {
        // start the work
        MigrateWork.start(requireContext());
    }

    private void onMigratingChanged(Boolean migrating) {
        // Only a change to true acts here. A false value leaves any existing work observer to
        // remove itself once the job finishes.
        if (migrating) {
            observeMigrationWork();
        }
    }

    private void observeMigrationWork() {
        // The job is looked up by its unique name, so it is found whichever fragment instance
        // enqueued it.
        LiveData<List<WorkInfo>> works = WorkManager.getInstance(requireContext())
                .getWorkInfosForUniqueWorkLiveData(MigrateWork.UNIQUE_WORK_NAME);

        works.observe(getViewLifecycleOwner(), list -> onWorkInfoChanged(works, list));
    }

    private void onWorkInfoChanged(LiveData<List<WorkInfo>> works, List<WorkInfo> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        // Only the first entry is read; the unique-name list is treated as holding the one current
        // job.
        WorkInfo info = list.get(0);
        if (info.getState().isFinished()) {
            if (info.getState() == WorkInfo.State.SUCCEEDED) {
                getViewModel().onMigrationEnded(false);
            } else if (info.getState() == WorkInfo.State.CANCELLED) {
                getViewModel().onMigrationEnded(true);
            } else if (info.getState() == WorkInfo.State.FAILED) {
                // A FAILED job carries a failed-item count in its output data. A missing key reads
                // as 0, which the view model handles as a normal success.
                Data data = info.getOutputData();
                getViewModel().onMigrationFailed(data.getInt(MigrateWork.KEY_FAILED_COUNT, 0));
            }
            // Once the job has a final state the observer is removed, so later emissions of the
            // same finished info cannot report the end a second time.
            works.removeObservers(getViewLifecycleOwner());
        } else if (info.getState() == WorkInfo.State.RUNNING) {
            // While the job runs, progress comes from its progress data. Missing counts read as 0
            // and a missing name as null, which updateProgress ignores.
            Data data = info.getProgress();
            int processed = data.getInt(MigrateWork.KEY_PROCESSED, 0);
            int total = data.getInt(MigrateWork.KEY_TOTAL, 0);
            String current = data.getString(MigrateWork.KEY_CURRENT_NAME);
            getViewModel().updateProgress(processed, total, current);
            // update display text
        }
    }

    private void finishMigration(Boolean cancel) {
        // The job is cancelled by its unique name before the activity is finished.
        MigrateWork.cancel(requireContext());

        requireActivity().finish();
    }

    @Override
    protected void onBindingCreated(FragMigrateBinding binding) {
        // Gives the layout the view model so its bindings can read the view model's LiveData.
        binding.setViewModel(getViewModel());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_migrate;
    }

    public static MigrateFrag newInstance() {
        return new MigrateFrag();
    }
}

package com.zalrerix.android.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zalrerix.android.HelperApplication;

/** Runs a sync off the main thread for the job scheduler. */
public final class SyncJob extends JobService {
    @Override public boolean onStartJob(final JobParameters parameters) {
        new Thread(() -> {
            // Starts true so any exception leaves the job marked for rescheduling. It is cleared
            // only after sync() returns normally.
            boolean reschedule = true;
            try {
                HelperApplication.engine().sync();
                reschedule = false;
            }
            catch (Exception expected) { /* Any failure reschedules the job. */ }
            jobFinished(parameters, reschedule);
        }, "outbox-job").start();
        // True keeps the job alive until jobFinished runs on the worker thread.
        return true;
    }

    /** Asks the framework to reschedule an interrupted job. */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}

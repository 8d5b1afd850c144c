package com.velnenor.email.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.velnenor.email.activity.CriticalIncidentNotifier;

/**
 * JobIntentService that waits briefly and then runs the critical incident check.
 */
public class IncidentService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // Delays the check by one second. An interrupt only cuts the wait short; the check
            // below still runs.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Nothing to do
        }

        CriticalIncidentNotifier.start(IncidentService.this);
    }
}

/*
 * Registers a RefreshStatusMonitor callback for mailbox 42 that records each onStatus and onError
 * call, then sends statuses through EmailServiceStatus. Delivery needs the callback URI and method
 * in the extras, and only the final status with code 32 is passed on to the callback.
 */
package com.velnenor.emailcommon.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.velnenor.email.provider.RefreshStatusMonitor;
import com.velnenor.emailcommon.provider.EmailContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A sync's status reaches the refresh that the user started, through the callback that the sync
 * extras name (as SyncUtils sets them) and the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailServiceStatusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mailboxStatusEndsTheRefreshOnlyWhenTheSyncIsDone() {
        // Each call is stored as "mailbox:status:data" in arrival order, so one list comparison
        // checks what arrived and how often.
        List<String> calls = new ArrayList<>();
        RefreshStatusMonitor.getInstance(context).addCallback(context, 42,
                new RefreshStatusMonitor.Callback() {
                    @Override
                    public void onStatus(long mailboxId, int status, int statusData) {
                        calls.add(mailboxId + ":" + status + ":" + statusData);
                    }

                    @Override
                    public void onError(long mailboxId) {
                        calls.add("error");
                    }
                });
        Bundle extras = new Bundle();
        // Without a callback nobody is told.
        EmailServiceStatus.updateStatus(context.getContentResolver(), extras, 42, 0, 100, 0);
        // These two extras name the provider URI and method that updateStatus calls; the earlier
        // call without them reaches no one.
        extras.putString("callback_uri", EmailContent.CALLBACK_URI.toString());
        extras.putString("callback_method", "sync_status");
        EmailServiceStatus.updateStatus(context.getContentResolver(), extras, 42, 1, 50, 0);
        // An account's status is not the mailbox's.
        EmailServiceStatus.notifySyncStatus(context.getContentResolver(), extras, 42, 0, 100, 0);
        assertEquals(List.of(), calls);
        // Status 32 with data 1 arrives as "42:32:1"; the fifth argument does not appear in the
        // record.
        EmailServiceStatus.updateStatus(context.getContentResolver(), extras, 42, 32, 0, 1);
        assertEquals(List.of("42:32:1"), calls);
    }
}

/*
 * Runs one provider lookup for an account's email and password in the background and lets a later
 * caller wait for its result. A process-wide instance keeps the latest Future; startProviderLookup
 * must run before getProvider, which blocks until the lookup finishes and otherwise yields null.
 */
package com.velnenor.email.activity.helper;

import android.content.Context;

import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.mail.log.Elog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProviderHelper {

    private static ProviderHelper instance;

    /**
     * Replaced by each startProviderLookup call, so getProvider waits on the most recent lookup
     * only.
     */
    private Future<AccountSettingsUtils.Provider> providerFuture;

    private ProviderHelper() {
    }

    public static synchronized ProviderHelper getInstance() {
        if (instance == null) {
            instance = new ProviderHelper();
        }
        return instance;
    }

    public void startProviderLookup(Context context, String username, String password) {
        // Each call makes a new cached pool for the single task.
        ExecutorService executor = Executors.newCachedThreadPool();
        providerFuture = executor.submit(new FindProviderTask(context, username, password));
    }

    public AccountSettingsUtils.Provider getProvider() {
        try {
            // Blocks the calling thread until the lookup ends; returns null when no lookup was
            // started, and also when the wait is interrupted or the lookup threw.
            return providerFuture != null ? providerFuture.get() : null;
        } catch (InterruptedException | ExecutionException e) {
            Elog.errorWithThrowable(ProviderHelper.class, "getProvider failed", e);
        }
        return null;
    }

    private static class FindProviderTask implements Callable<AccountSettingsUtils.Provider> {
        private Context context;
        private String email;
        private String password;

        public FindProviderTask(Context context, String email, String password) {
            this.context = context;
            this.email = email;
            this.password = password;
        }

        public AccountSettingsUtils.Provider findProvider() {
            return AccountSettingsUtils.lookupProvider(context, email, password);
        }

        @Override
        public AccountSettingsUtils.Provider call() throws Exception {
            return findProvider();
        }
    }
}

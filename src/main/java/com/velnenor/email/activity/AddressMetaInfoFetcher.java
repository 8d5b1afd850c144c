package com.velnenor.email.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

/**
 * Helper class that identifies meta info related to an email address.
 */
public class AddressMetaInfoFetcher implements Handler.Callback {

    /**
     * Callback interface used to retrieve meta information from MetaInfo object.
     */
    public interface MetaInfoCallback {

        /** Types of meta information that may be collected. */
        enum Type {
            PHONEBOOK,
            GAL
        }

        /**
         * Called when meta info for an email address becomes available.
         * @param type Type of meta info.
         * @param info Info related to the specified type
         */
        void onMetaInfoResult(Type type, Object info);
    }

    /** Processes used to find meta info. */
    private enum Process {
        /**
         * The order is significant. handleMessage moves to the constant at the next ordinal, so
         * the lookup runs NOT_STARTED, then PHONEBOOK, then GAL.
         */
        NOT_STARTED,
        PHONEBOOK,
        GAL,
    }

    /** Activity for which info are fetched. */
    private final Activity mActivity;

    /** Id of account from which info are being fetched */
    private long mAccountId;

    /** Current process. */
    private Process mState;

    /** Address to be searched for. */
    private String mAddress;

    /** Name related to address to be searched for. */
    private String mName;

    /**
     * Flag indicating that only info belonging to the Phonebook
     * should be fetched.
     */
    private boolean mPhonebookOnly;

    /** Current callback to be notified. */
    private MetaInfoCallback mCallback;

    /** Current loaderManager used for search. */
    private LoaderManager mLoaderManager;

    /** Handler to handle states in a asynchronous progress. */
    private Handler mHandler;

    /**
     * Currently running task for looking up names for email addresses in the
     * global address list
     */
    private GalContactLookupTask mGalLookupTask;

    /** An instance of AsyncTask.Tracker used to track mGalLookupTask */
    private EmailAsyncTask.Tracker mTracker;

    /**
     * Creates a new AddressMetaInfoFetcher. Use this object to retrieve info such as image or names
     * related to
     * an email address.
     * @param activity Activity in which info will be placed.
     */
    public AddressMetaInfoFetcher(Activity activity) {
        mActivity = activity;
        // The Handler is bound to the constructing thread's Looper, so every step runs on that
        // thread, and construction must happen on a thread that has a Looper.
        mHandler = new Handler(this);
    }

    /**
     * Starts a search for the first found GAL entry.
     * @param callback Callback that will receive GAL data.
     */
    private void startGalLookup(GalContactLookupTask.GalLookUpCallback callback) {
        // Each lookup gets a new tracker. release() cancels only through the tracker of the latest
        // task.
        mTracker = new EmailAsyncTask.Tracker();
        mGalLookupTask = new GalContactLookupTask(mActivity, mTracker, mAccountId, callback);
        mGalLookupTask.executeParallel(mAddress);
    }

    /** Releases active processes or threads allocated by this AddressMetaInfoFetcher */
    public void release() {
        // Nulling the loader manager and the callback makes late results harmless: the phonebook
        // step is skipped, onLoadFinished returns early, and the GAL callbacks drop their result.
        mLoaderManager = null;
        mHandler.removeCallbacksAndMessages(null);
        if (mGalLookupTask != null) {
            mTracker.cancelAll();
            mGalLookupTask.release();
            mGalLookupTask = null;
        }
        mCallback = null;
    }

    /**
     * Fetches information related to the specified address.
     *
     * @param callback Callback to be notified when info becomes available.
     * @param loaderManager Loader manager to use
     * @param address Email address
     * @param accountId Account id
     * @param name Name to match
     */
    public void fetch(MetaInfoCallback callback, LoaderManager loaderManager, String address,
            long accountId, String name) {
        // These fields are stored before the empty check. An empty address therefore overwrites
        // them but keeps the previous callback and state.
        mAccountId = accountId;
        mAddress = address;
        mName = name;
        if (TextUtils.isEmpty(mAddress)) {
            return; // do nothing when we have no associated address
        }
        mCallback = callback;
        mLoaderManager = loaderManager;
        mState = Process.NOT_STARTED;
        // The lookup always starts asynchronously, when the handler processes this message, and
        // never within this call.
        mHandler.obtainMessage().sendToTarget();
    }

    /**
     * Fetches image information related to the specified address only from an entry in the
     * Phonebook.
     * Note, use AddressMetaInfoFetcger.fetch() instead if you want to search for the Phonebook
     * followed by GAL.
     *
     * @param callback Callback to be notified when info become available.
     * @param loaderManager Loader manager to use
     * @param address Email address
     * @param name Name to match
     */
    public void fetchPhonebookOnly(MetaInfoCallback callback, LoaderManager loaderManager,
            String address, String name) {
        // With this flag set, onLoadFinished continues to GAL only when the phonebook result has
        // an avatar.
        mPhonebookOnly = true;
        mAddress = address;
        mName = name;
        mCallback = callback;
        mLoaderManager = loaderManager;
        mState = Process.NOT_STARTED;
        mHandler.obtainMessage().sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A message arriving after GAL restarts from the phonebook. Without this, the ordinal step
        // below would index past the last constant and throw ArrayIndexOutOfBoundsException.
        if (mState == Process.GAL) {
            Elog.printError(AddressMetaInfoFetcher.class,
                    "Trying to fetch more meta data when state is already at GAL. "
                    + "Will re-search meta data.");
            mState = Process.NOT_STARTED;
        }
        // Each message advances one step, e.g. NOT_STARTED (0) becomes PHONEBOOK (1) and PHONEBOOK
        // (1) becomes GAL (2).
        int curStateIndex = mState.ordinal();
        Process newState = Process.values()[curStateIndex + 1];
        switch (newState) {
            case PHONEBOOK:
                // After release() there is no loader manager, so no phonebook result and no GAL
                // step follow.
                if (mLoaderManager != null) {
                    mLoaderManager.restartLoader(9, null, new ContactStatusLoaderCallbacks());
                }
                break;
            case GAL:
                startGalLookup(new GalContactLookupTask.GalLookUpCallback() {

                    @Override
                    public void onLookupSucceeded(Uri lookupContactUri, Bundle addrDetails) {
                        // The lookup may finish after release(). A null callback means the result
                        // is discarded.
                        if (mCallback == null) {
                            return;
                        }
                        mCallback.onMetaInfoResult(MetaInfoCallback.Type.GAL, addrDetails);
                    }

                    @Override
                    public void onLookupFailed() {
                        if (mCallback == null) {
                            return;
                        }
                        // Failure is still reported, as GAL with null info, so the caller learns
                        // the lookup has ended.
                        mCallback.onMetaInfoResult(MetaInfoCallback.Type.GAL, null);
                    }
                });
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Loader callbacks for the contact status. Will use the callback when status
     * is ready.
     */
    private class ContactStatusLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<ContactStatusLoader.Result> {
        @Override
        public Loader<ContactStatusLoader.Result> onCreateLoader(int id, Bundle args) {
            // The loader reads mAddress and mName when it is created, so both must be set before
            // the message is sent.
            return new ContactStatusLoader(mActivity, mAddress, mName);
        }

        @Override
        public void onLoadFinished(Loader<ContactStatusLoader.Result> loader,
                ContactStatusLoader.Result data) {
            // The id 9 must match the one used in handleMessage.
            if (mLoaderManager != null) {
                mLoaderManager.destroyLoader(9);
            }
            if (mCallback == null) {
                return;
            }
            // The state is set before the next message is sent, so that message advances to GAL.
            mState = Process.PHONEBOOK;
            mCallback.onMetaInfoResult(MetaInfoCallback.Type.PHONEBOOK, data);
            // In phonebook-only mode processing stops here unless an avatar was found. In normal
            // mode GAL always follows. data must be non-null.
            if (!mPhonebookOnly || data.avatar != null) {
                mHandler.obtainMessage().sendToTarget();
            }
        }

        @Override
        public void onLoaderReset(Loader<ContactStatusLoader.Result> loader) {
        }
    }
}

package com.velnenor.email.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.velnenor.mail.log.Elog;

import java.lang.ref.WeakReference;

/**
 * Overrides {@link AsyncTask} to automatically wrap Context and parent object into
 * {@link WeakReference} wrappers when passed in constructor.
 *
 * Contains convenience methods for obtaining Context and parent object.
 *
 * <b>NOTE</b>: Recommended implementation is to override
 * {@link #onPreExecute()}, {@link #onPostExecute(Object)}
 * or other UI related methods ({@link #onCancelled()}, {@link #onProgressUpdate(Object[])}).
 * If task may be running for longer time than activity may exist then pay extra attention
 * to {@link #onPostExecute(Object)} implementation, an activity may no longer be available at that
 * time. Avoid using Context (parent) related method unless absolutely needed,
 * always check for null on Context (parent).
 *
 * @param <TParam> the type of the parameters sent to the task upon execution.
 * @param <TProgress> the type of the progress units published during the background computation.
 * @param <TResult> the type of the result of the background computation.
 * @param <TParent> parent object (e.g. activity) that contains code launching this task.
 */
public abstract class BaseWeakTask<TParam, TProgress, TResult, TParent>
        extends AsyncTask<TParam, TProgress, TResult> {

    /**
     * Weak references keep this task from holding the activity in memory after it is destroyed,
     * while the background work is still running.
     */
    private final WeakReference<Context> contextRef;

    private final WeakReference<TParent> parentRef;

    /**
     * Constructor that does not hold parent reference.
     *
     * @param context caller's activity.
     */
    public BaseWeakTask(@NonNull Context context) {
        // With no parent, getParent() always returns null, so getContextAndParent() always returns
        // null for tasks built this way.
        this(context, null);
    }

    /**
     * Constructor should be called alongside passing any referenced Context object in arguments.
     *
     * @param context caller's activity.
     * @param parent object containing caller code (e.g. instance of a fragment),
     *               may be null to ignore.
     */
    public BaseWeakTask(@NonNull Context context, @Nullable TParent parent) {
        // The Context is not copied, so it is reachable only while the caller still holds it.
        contextRef = new WeakReference<>(context);
        // A null parent is wrapped too, which keeps parentRef itself non-null and lets getParent()
        // treat "not given" and "collected" the same way.
        parentRef = new WeakReference<>(parent);
    }

    /**
     * Must return a logging class.
     *
     * @return class for logging.
     */
    @NonNull
    protected abstract Class getLogClass();

    /**
     * Attempt to get referenced Context object equal to the caller's activity.
     *
     * @return instance of Context or null if was not referenced or was cleared
     * by garbage collector (activity called is no longer available).
     */
    @Nullable
    protected Context getContext() {
        // Read once into a local so the null check and the returned value refer to the same
        // object.
        final Context context = contextRef.get();
        if (context == null) {
            Elog.warn(getLogClass(), "Weak reference to Context is voided!");
        }
        return context;
    }

    /**
     * Attempt to get referenced parent object contained in caller's code
     * (e.g. passed fragment instance).
     *
     * @return instance of TParent or null if was not referenced or was cleared by garbage collector.
     */
    @Nullable
    protected TParent getParent() {
        final TParent fragment = parentRef.get();
        if (fragment == null) {
            // This also logs when no parent was ever given, not only after collection.
            Elog.warn(getLogClass(), "Weak reference to parent is voided!");
        }
        return fragment;
    }

    /**
     * Attempt to get both Context and parent object at the same time. One call is intended to reduce
     * possibility of one of references being cleared while attempting to retrieve the other.
     *
     * @return {@link Pair} with Context as first field and parent object as second field
     * or null in case either was not referenced or was cleared by garbage collector.
     */
    @Nullable
    protected Pair<Context, TParent> getContextAndParent() {
        // Once both are read into locals they stay strongly reachable for as long as the returned
        // Pair is held.
        final Context context = getContext();
        final TParent fragment = getParent();
        // Returns null if either one is missing; there is no partial result.
        if (context == null || fragment == null) {
            return null;
        }
        return new Pair<>(context, fragment);
    }
}

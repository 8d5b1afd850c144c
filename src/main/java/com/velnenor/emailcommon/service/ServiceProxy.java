package com.velnenor.emailcommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnenor.mail.log.Elog;

/**
 * Base of the proxies that call a bound service: each call binds to the service, runs its task
 * with the binder on a worker thread once connected, and unbinds when the task is done. Callers
 * wait for the result with {@link #waitForCompletion()}; they must not be on the main thread.
 */
public abstract class ServiceProxy {

    /** How long a caller waits for a task before giving up. */
    private static final long TIMEOUT_MS = 45 * 1000;

    /** The work of one call, run once the service is connected. */
    public interface ProxyTask {
        void run() throws RemoteException;
    }

    protected final Context mContext;
    protected final Intent mIntent;
    private final Object mLock = new Object();
    private ProxyTask mTask;
    private String mName;
    private boolean mTaskSet;
    private boolean mTaskCompleted;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            onConnected(binder);
            new Thread(() -> {
                try {
                    mTask.run();
                } catch (RemoteException e) {
                    Elog.errorWithThrowable(ServiceProxy.class, "RemoteException in " + mName, e);
                } catch (RuntimeException e) {
                    Elog.errorWithThrowable(ServiceProxy.class, "Exception in " + mName, e);
                } finally {
                    try {
                        mContext.unbindService(mConnection);
                    } catch (RuntimeException e) {
                        // Already unbound by the system.
                    }
                    completed();
                }
            }, "ServiceProxy " + mName).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            completed();
        }
    };

    public ServiceProxy(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    /** Called with the service's binder before the task runs. */
    public abstract void onConnected(IBinder binder);

    /**
     * Binds to the service to run the given task. Each proxy runs one task. Returns false when
     * the service can't be bound.
     */
    protected boolean setTask(ProxyTask task, String name) {
        synchronized (mLock) {
            if (mTaskSet) {
                throw new IllegalStateException("Cannot call " + name + " more than once");
            }
            mTask = task;
            mName = name;
            mTaskSet = true;
        }
        boolean bound;
        try {
            bound = mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            completed();
        }
        return bound;
    }

    /** Waits until the task has run, or until the timeout. */
    protected void waitForCompletion() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (mLock) {
            while (!mTaskCompleted) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    Elog.error(ServiceProxy.class, "Timed out waiting for " + mName);
                    return;
                }
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void completed() {
        synchronized (mLock) {
            mTaskCompleted = true;
            mLock.notifyAll();
        }
    }
}

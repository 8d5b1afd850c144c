/*
 * Passes each messaging event on to every registered listener, so one MessagingListener can stand
 * for many. Listeners are kept as keys of a ConcurrentHashMap, and every callback iterates its
 * live key set. All callbacks and the add, remove and has methods synchronize on this object, so
 * registration changes from other threads wait until a dispatch ends. Delivery order follows the
 * hash map and is not defined.
 */
package com.velnenor.email;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupMessagingListener extends MessagingListener {

    /**
     * Used as a set, with this object as the value because ConcurrentHashMap rejects null values;
     * keys compare by equals and hashCode, so adding a listener twice keeps one entry.
     */
    private Map<MessagingListener, Object> listeners = new ConcurrentHashMap<MessagingListener, Object>();

    /**
     * A live view of the map's keys whose iterators are weakly consistent, so changes during a
     * loop never throw ConcurrentModificationException.
     */
    private Set<MessagingListener> listenerSet = listeners.keySet();

    @Override
    public synchronized void onAccountCancelled(long accountId) {
        // A listener that removes itself from inside a callback runs on the same thread, so the
        // reentrant lock lets it in and the loop goes on over the remaining keys.
        for (MessagingListener l : listenerSet) {
            l.onAccountCancelled(accountId);
        }
    }

    @Override
    public synchronized void onAccountFinished(long accountId) {
        for (MessagingListener l : listenerSet) {
            l.onAccountFinished(accountId);
        }
    }

    @Override
    public synchronized void onAccountStarted(long accountId) {
        for (MessagingListener l : listenerSet) {
            l.onAccountStarted(accountId);
        }
    }

    @Override
    public synchronized void onMailboxFinished(long mailboxId) {
        for (MessagingListener l : listenerSet) {
            l.onMailboxFinished(mailboxId);
        }
    }

    @Override
    public synchronized void onMailboxStarted(long accountId, long mailboxId) {
        for (MessagingListener l : listenerSet) {
            l.onMailboxStarted(accountId, mailboxId);
        }
    }

    @Override
    public synchronized void onMessageDeleted(long accountId, long mailboxId) {
        for (MessagingListener l : listenerSet) {
            l.onMessageDeleted(accountId, mailboxId);
        }
    }

    @Override
    public synchronized void onMessageFailed(long accountId, long messageId, Exception e) {
        // If one listener throws, the exception leaves the loop and later listeners miss the
        // event.
        for (MessagingListener l : listenerSet) {
            l.onMessageFailed(accountId, messageId, e);
        }
    }

    @Override
    public synchronized void onMessageReceived(Context context, long accountId, long messageId) {
        for (MessagingListener l : listenerSet) {
            l.onMessageReceived(context, accountId, messageId);
        }
    }

    @Override
    public synchronized void onMessageSent(Context context, long accountId, long messageId,
            long mailboxId) {
        for (MessagingListener l : listenerSet) {
            l.onMessageSent(context, accountId, messageId, mailboxId);
        }
    }

    @Override
    public synchronized void onMessagesLoaded(long accountId, long mailboxId, int totalMessages,
            int processedMessages, ArrayList<Long> loadedMessageIds) {
        for (MessagingListener l : listenerSet) {
            // Every listener gets the same loadedMessageIds list object, so changes one listener
            // makes are seen by the next.
            l.onMessagesLoaded(accountId, mailboxId, totalMessages, processedMessages,
                    loadedMessageIds);
        }
    }

    @Override
    public synchronized void onProgressChanged(long accountId, String operation, int progress) {
        for (MessagingListener l : listenerSet) {
            l.onProgressChanged(accountId, operation, progress);
        }
    }

    @Override
    public synchronized void onSyncFailed(long accountId, long mailboxId, Exception e) {
        for (MessagingListener l : listenerSet) {
            l.onSyncFailed(accountId, mailboxId, e);
        }
    }

    @Override
    public synchronized void onSyncStarted(long mailboxId) {
        for (MessagingListener l : listenerSet) {
            l.onSyncStarted(mailboxId);
        }
    }

    @Override
    public synchronized void onStatusChanged(long accountId, String status) {
        for (MessagingListener l : listenerSet) {
            l.onStatusChanged(accountId, status);
        }
    }

    public synchronized boolean hasListener(MessagingListener listener) {
        return listeners.containsKey(listener);
    }

    public synchronized void removeListener(MessagingListener listener) {
        listeners.remove(listener);
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null listener.
     */
    public synchronized void addListener(MessagingListener listener) {
        listeners.put(listener, this);
    }

    @Override
    public synchronized void onFlagChanged(long messageId, boolean isStarred) {
        for (MessagingListener l : listenerSet) {
            l.onFlagChanged(messageId, isStarred);
        }
    }
}

// Stand-in for android.support.test.espresso.idling.CountingIdlingResource of the espresso
// idling-resource library (not served by any registry here): a named counter of pending work that
// is idle at zero.
package android.support.test.espresso.idling;

import java.util.concurrent.atomic.AtomicInteger;

public final class CountingIdlingResource {
    private final String mName;
    private final AtomicInteger mCounter = new AtomicInteger();

    public CountingIdlingResource(String resourceName) {
        mName = resourceName;
    }

    public void increment() {
        mCounter.incrementAndGet();
    }

    /** @throws IllegalStateException if that makes the counter negative */
    public void decrement() {
        if (mCounter.decrementAndGet() < 0) {
            mCounter.incrementAndGet();
            throw new IllegalStateException("Counter of " + mName + " has been corrupted!");
        }
    }

    public boolean isIdleNow() {
        return mCounter.get() == 0;
    }
}

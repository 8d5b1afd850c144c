/*
 * Names each new thread with the base name and an atomic counter, so concurrent newThread calls
 * still get distinct numbers.
 */
package com.velnenor.exchange.utility;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names its threads "name-N", counting from 1.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement returns the old value, so threads become name-1, name-2 and on.
        return new Thread(r, mName + "-" + mCount.getAndIncrement());
    }
}

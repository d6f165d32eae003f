/*
 * Hands each caller a fresh int id counting up from 1, and the atomic counter keeps concurrent
 * calls distinct.
 */
package lib.app.core.android.common.fragments;

import java.util.concurrent.atomic.AtomicInteger;

public class FragmentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}

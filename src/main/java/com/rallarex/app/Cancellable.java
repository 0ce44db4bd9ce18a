package com.rallarex.app;

/**
 * Work that another thread can ask to stop. The worker checks isCancelled as it goes.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}

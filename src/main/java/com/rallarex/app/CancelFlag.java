package com.rallarex.app;

/**
 * A Cancellable that is only a flag, safe to set from one thread and read from another.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

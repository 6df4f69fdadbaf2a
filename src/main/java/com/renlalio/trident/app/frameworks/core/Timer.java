/*
 * One timeout for a delay queue: the due time is fixed when the timer is built, getDelay counts
 * down to it, and compareTo orders timers by that countdown. When it falls due, fire tells the
 * client unless cancel was called first.
 */
package com.renlalio.trident.app.frameworks.core;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/** One AppTimer timeout: falls due after its delay, then tells its client unless cancelled. */
public class Timer implements Delayed {
    private final ITimedClient client;
    private final Object payload;
    private final long dueMillis;
    private final boolean onUiThread;
    private volatile boolean cancelled = false;

    public Timer(ITimedClient client, Object payload, long delayMillis, boolean onUiThread) {
        this.client = client;
        this.payload = payload;
        // Uses the wall clock, so changing the phone's time moves when the timer falls due.
        this.dueMillis = System.currentTimeMillis() + delayMillis;
        this.onUiThread = onUiThread;
    }

    public boolean isOnUiThread() {
        return onUiThread;
    }

    public void cancel() {
        cancelled = true;
    }

    public void fire() {
        // The flag is read only here, so cancelling after fire has passed this check does not stop
        // the call.
        if (!cancelled) {
            client.OnTimeout(payload);
        }
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Turns negative once the due time has passed, which a DelayQueue treats as expired.
        return unit.convert(dueMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        // A timer due in 200 ms sorts before one due in 500 ms.
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }
}

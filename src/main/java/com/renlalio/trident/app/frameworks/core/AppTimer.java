package com.renlalio.trident.app.frameworks.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executes {@code Timer} instances when the {@code Timer} has expired.
 * <p>
 * A dedicated thread waits on a delay queue for the next expired {@code Timer}. Timers created
 * with the {@code onUiThread} option are posted to the main looper; all others are fired on a
 * cached thread pool.
 * <p>
 * The time a timer will take to execute is not exact due to other threads using system resources.
 * Timers should not be used when exact timing of events is necessary.
 * <p>
 * Call {@code Timeout} to use this class.
 */

public class AppTimer {
    public static final String MSG_EVENT_TIMEOUT = "EventTimeout";
    public static final String NAME_BLE_EVENT_TIMER = "ble.EventTimer";

    private static BlockingQueue<Timer> sQueue = new DelayQueue<>();
    private static volatile Thread sTimerThread = null;

    private static final Object syncObject = new Object();
    private static volatile boolean isTerminated = false;
    private static ExecutorService mExecutors = Executors.newCachedThreadPool();
    private static PowerManager mPwrMgr = null;
    private static PowerManager.WakeLock mWakeLock = null;
    private static boolean isAwake = false;

    /**
     * Overload that fires off the UI thread. DelayQueue is unbounded, so put does not block, and
     * the checked interrupt is only rethrown unchecked.
     */
    public static synchronized Timer Timeout(long timeoutDelayMillis, Object timeoutPayload, ITimedClient client){
        try {
            return Timeout(timeoutDelayMillis, timeoutPayload, client, false);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void cancelTimer(Timer timer){
        synchronized (syncObject){
            timer.cancel();
            sQueue.remove(timer);
        }
    }

    /**
     * take() blocks until the head timer's delay has expired, so this thread sleeps between
     * timers. Firing is handed off so a slow client does not hold up later timers.
     */
    private static void executeTimer() throws InterruptedException {
        try {
            Timer next = sQueue.take();
            if (!next.isOnUiThread()){
                mExecutors.execute(new FireTimer(next));
            }
            else {
                // UI timers run on the main thread in the order they were posted.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new FireTimer(next));
            }
        } catch (InterruptedException e){
            throw e;
        }
    }


    /**
     * Starts the thread only on the first call. Timeout throws IllegalStateException until this
     * has run.
     */
    public static void initTimer(Context context) {
        synchronized (syncObject){
            if (sTimerThread == null) {
                startTimerThread(context);
            }
        }
    }

    public static void restartTimer(Context context){
        synchronized (syncObject){
            // A live thread with no termination request is left alone. Otherwise the flag is
            // cleared and a new thread started, because the old loop exits once it sees
            // isTerminated.
            if (!isTerminated && (sTimerThread != null && sTimerThread.isAlive())){
                return;
            }
            else if (isTerminated) {
                isTerminated = false;
            }
            startTimerThread(context);
        }
    }

    private static void startTimerThread(Context context){
        sTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is read only between timers, so a thread blocked in take() exits after
                // it takes its next timer, as does one that a restart has replaced.
                while (!isTerminated && sTimerThread == Thread.currentThread()) {
                    try {
                        executeTimer();
                    } catch (InterruptedException e) {
                        // An interrupt ends this thread with an unchecked exception; restartTimer
                        // can start another.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        sTimerThread.setName(NAME_BLE_EVENT_TIMER);
        sTimerThread.start();
    }

    public static void terminateTimer() {
        // Only stops the loop. Queued timers stay in sQueue and are fired by a thread started
        // later through restartTimer.
        isTerminated = true;
    }

    /**
     * Add a timeout for execution. Timeout will execute as soon as possible once its {@code timeoutDelayMillis} has passed.
     * <p>
     * TIP: Timeouts should not be used when exact timing of events is necessary.
     * @param timeoutDelayMillis
     * @param timeoutPayload
     * @param client
     * @param onUiThread - Set to true to run the timer on the UI thread.
     * @return the {@code Timer} created and queued by this method.
     */
    public static synchronized Timer Timeout(long timeoutDelayMillis, Object timeoutPayload, ITimedClient client, boolean onUiThread) throws InterruptedException {
        synchronized (syncObject) {
            if (sTimerThread == null)
                throw new IllegalStateException();
            Timer timer = new Timer(client, timeoutPayload, timeoutDelayMillis, onUiThread);
            try {
                // add timer to sQueue.  if its expiration is earlier than the expiration of the
                // timer at the head of the queue then the timer thread will be notified by put()
                // vice versa a new timer will merely be inserted in the queue
                sQueue.put(timer);
            } catch (InterruptedException e){
                throw e;
            }
            return timer;
        }
    }

    /**
     * Wraps a timer so the same Runnable can go either to the executor or to the main Handler.
     */
    private static class FireTimer implements Runnable{
        private Timer timer;

        public FireTimer(Timer timer){
            this.timer = timer;
        }

        @Override
        public void run() {
            timer.fire();
        }

    }
}

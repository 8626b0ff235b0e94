/*
 * Runs work on new background threads and hands results back to the main thread through a Handler
 * on the application's main looper. A single runnable is either started directly or paired with a
 * second thread that joins it, stops an optional loading animation and posts a UI runnable. The
 * parallel helpers start one thread per ParallelTask, store each callback's result in the slot for
 * that task's position, join all the threads, and report the last recorded error. whoIsFirst
 * instead reports the first result to arrive.
 */
package se.obvonia.android.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Subclasses Thread only to run a given Runnable; every helper creates and starts these threads
 * directly rather than through a pool.
 */
public class Async extends Thread {

    /**
     * A task must call its Callback before run returns on its thread, because the parallel helpers
     * only join that thread. A callback made later may land after the results are read.
     */
    public interface ParallelTask {
        void run(Callback aCallback);
    };

    public interface Callback {
        void done(Exception e, Object result);
    }

    public interface ParallelCallback {
        void done(Exception e, List<Object> result);
    }
    
    public Async(Runnable runnable) {
        super(runnable);
    }

    public static void startLoadingAnimation(ActivityXBase activity) {
        activity.startLoadingAnimation();
    }

    public static void stopLoadingAnimation(ActivityXBase activity) {
        activity.stopLoadingAnimation();
    }

    public static void startWithRunnable(final Runnable runnable, final ActivityX activityX, final boolean withAnim) {
        Async.startWithRunnable(runnable,null,activityX,withAnim);
    }

    /**
     * Must be called on the main thread, or it throws IllegalThreadStateException. The work runs
     * on one thread while a second thread joins it, stops the animation and posts updateUI to the
     * main looper. If the join is interrupted, the stack trace is printed and updateUI is skipped.
     */
    public static void startWithRunnable(final Runnable runnable, final Runnable updateUI, final ActivityX activityX, final boolean withAnim) {
        Async.assertMainThread();
        if (withAnim && activityX != null) {
            activityX.startLoadingAnimation();
        }

        final Async async = new Async(runnable);
        async.start();

        final Async check = new Async(new Runnable() {
            @Override
            public void run() {
                try {
                    async.join();
                    if (activityX != null && withAnim)
                        activityX.stopLoadingAnimation();
                    if (updateUI != null) {
                        runOnUiThread(updateUI);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        check.start();
    }

    public static void startWithRunnable(final Runnable runnable) {

        final Async async = new Async(runnable);
        async.start();
    }

    /**
     * Starts the thread and returns it so callers can join or interrupt it.
     */
    public static Async getWithRunnable(final Runnable runnable) {

        final Async async = new Async(runnable);
        async.start();
        return async;
    }

    /**
     * A new Handler on the application's main looper is created on each call; the delay overload
     * waits that many milliseconds.
     */
    public static void runOnUiThread(final Runnable runnable) {
        Handler mainHandler = new Handler(MobiTimeApplication.instance.getApplicationContext().getMainLooper());
        mainHandler.post(runnable);
    }

    public static void runOnUiThread(final Runnable runnable, long delay) {
        Handler mainHandler = new Handler(MobiTimeApplication.instance.getApplicationContext().getMainLooper());
        mainHandler.postDelayed(runnable, delay);
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalThreadStateException();
    }

    /**
     * Blocks the calling thread until every task thread ends. Each result goes to the slot for its
     * task's position, so tasks A, B, C finishing in the order C, A, B still return [a, b, c], and
     * a task whose callback never runs leaves null. If any callback reports an error, the last one
     * recorded is thrown after all threads end.
     */
    public static List<Object> parallel(List<ParallelTask> aTasks) throws Exception {
        List<Async> threads = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();

        final Object[] results = new Object[aTasks.size()];

        int i = 0;
        for (ParallelTask task : aTasks) {
            final int index = i++;

            Async t = getWithRunnable(() -> {
                task.run((e, result) -> {
                    if(e != null) {
                        // Errors are added under the threads lock, and every thread already in the
                        // list is interrupted; threads started later in the loop are not.
                        synchronized (threads) {
                            errors.add(e);
                            interrupt(threads);
                        }
                    }

                    results[index] = result;
                });
            });

            synchronized (threads) {
                threads.add(t);
            }
        }

        try {
            // If this wait is interrupted, it prints the trace and goes on with whatever results
            // are set so far.
            waitFor(threads);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(errors.size() > 0)
            throw errors.get(errors.size() -1);

        // Arrays.asList gives a fixed-size list backed by the results array.
        return Arrays.asList(results);
    }

    /**
     * Works like the blocking version but runs on a background thread. The callback gets the last
     * error, or null, together with the full result list on the main thread, so results are
     * delivered even when a task failed.
     */
    public static void parallel(final ParallelTask[] tasks, final ParallelCallback callback) {
        startWithRunnable(new Runnable() {
            @Override
            public void run() {
                List<Async> threads = new ArrayList<>();
                final List<Exception> exceptions = new ArrayList<>();
                final Object[] objects = new Object[tasks.length];

                int i = 0;
                for (ParallelTask task : tasks) {
                    final int currentCount = i;
                    Async t = getWithRunnable(new Runnable() {
                        @Override
                        public void run() {
                            task.run(new Callback() {
                                @Override
                                public void done(Exception e, Object result) {
                                    if(e != null) {
                                        synchronized (threads) {
                                            interrupt(threads);

                                            exceptions.add(e);
                                        }
                                    }
                                    objects[currentCount] = result;
                                }
                            });
                        }
                    });

                    synchronized (threads) {
                        threads.add(t);
                    }
                    i++;
                }

                try {
                    waitFor(threads);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final Exception lastError = exceptions.size() > 0 ? exceptions.get(exceptions.size() - 1) : null;
                final List<Object> resultList = Arrays.asList(objects);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(lastError, resultList);
                    }
                });
            }
        });
    }

    /**
     * Logs and swallows interruption; Thread.sleep clears the interrupt flag when it throws, so
     * callers cannot see that it happened.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LogUtils.d("ThreadInterupted");
        }
    }

    /**
     * Every callback, whether success or failure, interrupts all listed threads and records its
     * error and result in finishing order. Once all threads end, the callback gets the first
     * finished result and the last recorded error, which may be null. If A reports (null, "a") and
     * then B reports (err, null), the callback receives (err, "a"); in the reverse order it
     * receives (null, null).
     */
    public static Async whoIsFirst(ParallelTask[] tasks, final Callback callback) {
        return Async.getWithRunnable(new Runnable() {
            @Override
            public void run() {
                List<Async> threads = new ArrayList<>();
                final List<Exception> exceptions = new ArrayList<>();
                final Object[] objects = new Object[tasks.length];
                final List<Object> finished = new ArrayList<>();
                int i = 0;
                for (ParallelTask task : tasks) {
                    final int currentCount = i;
                    Async t = getWithRunnable(new Runnable() {
                        @Override
                        public void run() {
                            task.run(new Callback() {
                                @Override
                                public void done(Exception e, Object result) {
                                    synchronized (threads) {
                                        interrupt(threads);

                                        exceptions.add(e);
                                        finished.add(result);
                                    }
                                    objects[currentCount] = result;
                                }
                            });
                        }
                    });

                    synchronized (threads) {
                        threads.add(t);
                    }
                    i++;
                }

                try {
                    waitFor(threads);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final Exception lastError = exceptions.size() > 0 ? exceptions.get(exceptions.size() - 1) : null;
                final List<Object> resultList = Arrays.asList(objects);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(lastError, finished.size() > 0 ? finished.get(0) : null);
                    }
                });
            }
        });
    }

    /**
     * Joins in list order, so it returns once the slowest thread has ended.
     */
    private static void waitFor(Collection<? extends Thread> threads) throws InterruptedException {
        for (Thread t : threads) {
            t.join();
        }
    }

    private static void interrupt(Collection<? extends Thread> threads) {
        for(Thread thread : threads) {
            thread.interrupt();
        }
    }

    /**
     * The first task sleeps 100 ms and usually finishes after the others, yet the logged results
     * still come out as 1, 2, 3. A stack trace is logged if the callback does not run on the main
     * thread.
     */
    public static void test() {
        Async.parallel(new ParallelTask[]{
                new ParallelTask() {
                    @Override
                    public void run(Callback aCallback) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        aCallback.done(null, "1");
                    }
                }, new ParallelTask() {
                    @Override
                    public void run(Callback aCallback) {
                        aCallback.done(null, "2");
                    }
                }, new ParallelTask() {
                    @Override
                    public void run(Callback aCallback) {
                        aCallback.done(null, "3");
                    }
                }
        }, new ParallelCallback() {

            @Override
            public void done(Exception e, List<Object> result) {
                try {
                    Async.assertMainThread();
                } catch (Throwable throwable) {
                    LogUtils.print_stacktrace();
                }

                for (Object r : result) {
                    LogUtils.d((String) r);
                }
            }
        });
    }
}

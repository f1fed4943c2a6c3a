package im.getsocial.sdk.util;

import java.util.LinkedList;

/**
 * Runs tasks one at a time on a worker thread of its own (never the UI thread). A task's run()
 * only starts its work; the task ends when it reports success or failure, often later and from
 * another thread, and only then does the next task start. There is no timeout: a task that never
 * reports holds the queue.
 */
public class Blocker {
    private static Blocker mainBlocker;

    private final String name;
    private final LinkedList<BlockerRunnable> tasks = new LinkedList<BlockerRunnable>();
    private Thread worker;

    private Blocker(String name) {
        this.name = name;
    }

    public static synchronized Blocker getMainBlocker() {
        if (mainBlocker == null) {
            mainBlocker = new Blocker("GetSocial Blocker");
        }
        return mainBlocker;
    }

    /**
     * Queues the task behind those already waiting; the worker thread runs while tasks are left.
     */
    public void run(BlockerRunnable task) {
        synchronized (tasks) {
            tasks.add(task);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, name);
                worker.start();
            }
        }
    }

    private void work() {
        while (true) {
            BlockerRunnable task;
            synchronized (tasks) {
                task = tasks.poll();
                if (task == null) {
                    worker = null;
                    return;
                }
            }
            task.runAndWait();
        }
    }

    /**
     * A task. The first report wins; later ones are only logged. An exception thrown by run()
     * ends the task as a failure.
     */
    public static abstract class BlockerRunnable implements Runnable {
        protected String logTag = getClass().getSimpleName();
        private boolean reported;

        @Override
        public abstract void run();

        void runAndWait() {
            synchronized (this) {
                reported = false;
            }
            try {
                run();
            } catch (Throwable t) {
                if (report()) {
                    Log.e(logTag, t, "Ended by an exception");
                }
            }
            synchronized (this) {
                while (!reported) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        private synchronized boolean report() {
            if (reported) {
                return false;
            }
            reported = true;
            notifyAll();
            return true;
        }

        protected void success(String message) {
            if (report()) {
                Log.i(logTag, message);
            } else {
                Log.w(logTag, "Already ended, success ignored: " + message);
            }
        }

        protected void failure(String message) {
            if (report()) {
                Log.e(logTag, message);
            } else {
                Log.w(logTag, "Already ended, failure ignored: " + message);
            }
        }

        protected void failure(Exception e) {
            if (report()) {
                Log.e(logTag, e, e.getMessage());
            } else {
                Log.w(logTag, e, "Already ended, failure ignored: " + e.getMessage());
            }
        }

        /**
         * Starts the child at once as a task of its own, on a worker of its own; this task does
         * not wait for it.
         */
        protected void run(BlockerRunnable child) {
            new Blocker(logTag + " child").run(child);
        }
    }
}

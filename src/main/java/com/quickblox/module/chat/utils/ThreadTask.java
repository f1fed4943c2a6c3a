package com.quickblox.module.chat.utils;

import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A task that hands itself to the executor when built, so tasks on one single-thread executor run
 * in the order they were made.
 */
public abstract class ThreadTask implements Runnable {

    public ThreadTask(Bundle params, ScheduledExecutorService executor) {
        executor.execute(this);
    }

    public abstract void performInAsync();

    @Override
    public void run() {
        performInAsync();
    }
}

/*
 * Process-wide holder of executors: a three-thread pool for disk work, a two-thread pool for
 * network work, and one that runs tasks on the Android main thread. init must run before
 * getInstance, which throws otherwise.
 */
package com.selrodor.live.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings("WeakerAccess")
public class ExecutorProvider {

    private static ExecutorProvider instance;

    private final Executor diskIoExecutor;
    private final Executor networkExecutor;
    private final Executor mainThreadExecutor;

    public static ExecutorProvider getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new RuntimeException("App Executors never called init");
    }

    /**
     * Repeated calls keep the first instance and its thread pools.
     */
    public static void init() {
        if (instance != null) {
            return;
        }

        instance = new ExecutorProvider();
    }

    private ExecutorProvider() {
        diskIoExecutor = Executors.newFixedThreadPool(3);
        networkExecutor = Executors.newFixedThreadPool(2);
        mainThreadExecutor = new MainThreadExecutor();
    }

    public Executor getDiskIoExecutor() {
        return diskIoExecutor;
    }

    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    /**
     * Posts each task to a Handler on the main Looper, so tasks run later on the main thread in
     * posting order, even when submitted from it.
     */
    private static class MainThreadExecutor implements Executor {

        private Handler handler;

        MainThreadExecutor() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}

/*
 * Builder collects work and optional finish; start runs work on a new thread, rethrows failures
 * there unchecked, and posts the result to the main looper.
 */
package com.example.backgroundjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Stand-in for the small background-job helper the auth classes were built with (no registry
 * serves it). A job runs its work on a new worker thread and hands the result to its finish
 * action on the main thread.
 */
public class BackgroundJob<T> {

    public interface ResultAction<T> {
        void onResult(T result);
    }

    private final Callable<T> work;
    private final ResultAction<T> finish;

    private BackgroundJob(Callable<T> work, ResultAction<T> finish) {
        this.work = work;
        this.finish = finish;
    }

    public void start() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final T result;
            try {
                result = work.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (finish != null) {
                mainHandler.post(() -> finish.onResult(result));
            }
        }).start();
    }

    public static class Builder<T> {
        private Callable<T> work;
        private ResultAction<T> finish;

        public Builder<T> inBackground(Callable<T> work) {
            this.work = work;
            return this;
        }

        public Builder<T> whenFinished(ResultAction<T> finish) {
            this.finish = finish;
            return this;
        }

        public BackgroundJob<T> build() {
            return new BackgroundJob<>(work, finish);
        }
    }
}

/*
 * Wraps a bolts.Task so SDK code chains work through its own Task and Continuation types. Each
 * factory and chaining method hands the call to the wrapped bolts task and wraps the result again,
 * and each continuation receives a fresh wrapper around the finished bolts task.
 */
package com.torderio.android.core.bolts;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The SDK's task, handing on to bolts.Task. continueWith(continuation, executor) always runs:
 * TordeRioSDK asks for the client track even when storing the images failed.
 * onSuccessTask(continuation) chains the task the continuation returns (null allowed),
 * onSuccess(continuation) its value, both only after a success: "All message deleted" is logged,
 * and topics are subscribed, only once the delete or the connect has succeeded.
 */
public class Task<T> {
    public static final Executor UI_THREAD_EXECUTOR = bolts.Task.UI_THREAD_EXECUTOR;

    private final bolts.Task<T> task;

    /**
     * Private, so Tasks come only from the factories and the chaining methods.
     */
    private Task(bolts.Task<T> task) {
        this.task = task;
    }

    public static <T> Task<T> callInBackground(Callable<T> callable) {
        return new Task<T>(bolts.Task.callInBackground(callable));
    }

    public static <T> Task<T> forResult(T value) {
        return new Task<T>(bolts.Task.forResult(value));
    }

    public <R> Task<R> continueWith(Continuation<T, R> continuation, Executor executor) {
        return new Task<R>(task.continueWith(wrap(continuation), executor));
    }

    public <R> Task<R> onSuccessTask(final Continuation<T, Task<R>> continuation) {
        return new Task<R>(task.onSuccessTask(new bolts.Continuation<T, bolts.Task<R>>() {
            @Override
            public bolts.Task<R> then(bolts.Task<T> done) throws Exception {
                Task<R> next = continuation.then(new Task<T>(done));
                // Unwraps the continuation's Task for bolts; a null return passes straight through
                // as null.
                return next == null ? null : next.task;
            }
        }));
    }

    public <R> Task<R> onSuccess(Continuation<T, R> continuation) {
        return new Task<R>(task.onSuccess(wrap(continuation)));
    }

    public T getResult() {
        // Reads from the wrapped bolts task.
        return task.getResult();
    }

    private static <T, R> bolts.Continuation<T, R> wrap(final Continuation<T, R> continuation) {
        return new bolts.Continuation<T, R>() {
            @Override
            public R then(bolts.Task<T> done) throws Exception {
                // The fresh wrapper lets the continuation call getResult on the finished task.
                return continuation.then(new Task<T>(done));
            }
        };
    }
}

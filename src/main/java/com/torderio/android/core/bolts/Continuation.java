/*
 * The step a Task runs with the finished task, returning the next result.
 */
package com.torderio.android.core.bolts;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}

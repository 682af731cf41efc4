/*
 * Turns Volley's callback delivery into a blocking Future. The object is registered as both the
 * success and the error listener of a request, the callbacks record the outcome, and a caller
 * thread blocks in get until one of them arrives. All result state (responded, response, error) is
 * guarded by the object's monitor: the callbacks set it and call notifyAll, which wakes the wait
 * in doGet. Cancellation needs the request attached through setRequest first; without it, cancel
 * and isCancelled both return false.
 */
package com.torderio.android.core.volley.toolbox;

import com.torderio.android.core.volley.Request;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that represents a Volley request.
 *
 * Used by providing as your response and error listeners.
 *
 * @param <T> The type of parsed response this future expects.
 */
public final class RequestFuture<T> implements Response.Listener<T>,
        Response.ErrorListener, Future<T> {

    private static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<E>();
    }

    private RequestFuture() {
    }

    private Request<?> request;

    /**
     * Kept apart from response because a successful result may itself be null, so isDone and doGet
     * test this flag and not the value.
     */
    private boolean responded = false;

    private T response;

    private VolleyError error;

    private void setRequest(Request<?> request) {
        this.request = request;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (request == null) {
            return false;
        }

        // Once a result, an error or a cancellation is recorded, cancelling again has no effect
        // and reports false.
        if (!isDone()) {
            request.cancel();
            return true;
        } else {
            return false;
        }
    }

    public T get() throws InterruptedException, ExecutionException {
        try {
            // A null timeout means waiting with no limit; the checked TimeoutException the helper
            // declares is rewrapped as AssertionError so this overload keeps the Future signature.
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Converts to milliseconds for Object.wait, e.g. 2 SECONDS becomes 2000. Sub-millisecond
        // values round down to 0, which doGet treats as not waiting at all, not as waiting
        // forever.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized T doGet(Long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        // An error wins over a response; it is checked both before and after waiting.
        if (error != null) {
            throw new ExecutionException(error);
        }

        if (responded) {
            return response;
        }

        // A null timeout waits until notified, since wait(0) has no time limit. A positive value
        // waits at most that long. Zero or a negative value skips the wait and falls through to
        // the checks below.
        if (timeoutMs == null) {
            this.wait(0);
        } else if (timeoutMs > 0) {
            this.wait(timeoutMs);
        }

        if (error != null) {
            throw new ExecutionException(error);
        }

        // Reached when the wait ended without either callback having run.
        if (!responded) {
            throw new TimeoutException();
        }

        return response;
    }

    @Override
    public boolean isCancelled() {
        if (request == null) {
            return false;
        }
        return request.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        // All three terminal states count as done. Cancellation is read from the request, so it
        // only counts after setRequest.
        return responded || error != null || isCancelled();
    }

    public synchronized void onResponse(T response) {
        this.responded = true;
        this.response = response;
        // Wakes every thread blocked in doGet; each re-enters the monitor and sees the stored
        // result.
        notifyAll();
    }

    public synchronized void onErrorResponse(VolleyError error) {
        this.error = error;
        notifyAll();
    }
}

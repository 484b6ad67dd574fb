// Stand-in for Google Play services Tasks (part of the sign-in service, not rebuilt): a task that
// is already complete, with a result or an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception == null) return result;
        if (type.isInstance(exception)) throw type.cast(exception);
        throw new RuntimeException(exception);
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // Runs the listener before returning when already on the UI thread; Play services posts
        // it.
        activity.runOnUiThread(() -> listener.onComplete(this));
        return this;
    }
}

package com.startapp.smtrail.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Caches the last result and hands it back on restart, and keeps an error the subclass can set for
 * callers to check.
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {

    private T mData;
    private Exception error;

    public BaseLoader(Context context) {
        super(context);
    }

    public Exception getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    protected void setError(Exception error) {
        this.error = error;
    }

    /**
     * Sends the result of the load to the registered listener. Should only be called by subclasses.
     * <p>
     * Must be called from the process's main thread.
     * </p>
     *
     * @param data The result of the load
     */
    @Override
    public void deliverResult(T data) {
        // After a reset nobody wants the result, so it is released and not cached.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
            return;
        }
        T oldData = mData;
        mData = data;

        // A stopped loader keeps the data but delivers nothing; onStartLoading sends it later.
        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old result is released only after the new one has been delivered, and never when the
        // same object is delivered again.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    /**
     * Starts an asynchronous load of the data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     *
     * <p>Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // Cached data is shown at once, even if a reload is also started below.
        if (mData != null) {
            deliverResult(mData);
        }
        // Reload if the content changed or nothing has been loaded yet
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data' if needed.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    // Runs on the UI thread
    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResources(data);
    }

    /**
     * Hook where resources held by a result would be freed; it does nothing for the current types.
     */
    private void releaseResources(T data) {
        // For a simple List, there is nothing to do.  But for something
        // like a Cursor, we would close it here.
    }

}

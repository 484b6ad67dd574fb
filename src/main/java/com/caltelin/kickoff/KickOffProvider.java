/*
 * Runs a provider object's load method through an AsyncTask and, on success, asks each subscribed
 * KickOffSubscriber to try posting. provide() starts at most one task at a time and does nothing
 * after a success. A failed load clears the task, so a later provide() runs it again. subscribe()
 * records the link in both directions.
 */
package com.caltelin.kickoff;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Method;

/**
 * Runs a provider's load method in the background and notifies its subscribers once it completes.
 */
class KickOffProvider {

    private final Object provider;
    private final Method loadMethod;
    private final List<KickOffSubscriber> subscribers;

    private KickOffProviderTask task;

    /**
     * Set only in onPostExecute, which AsyncTask runs on the main thread; once true, provide()
     * returns at once.
     */
    boolean completed;

    KickOffProvider(Object provider, Method loadMethod) {
        this.provider = provider;
        this.loadMethod = loadMethod;
        subscribers = new ArrayList<>();
    }

    void subscribe(KickOffSubscriber subscriber) {
        subscribers.add(subscriber);
        subscriber.addProvider(this);
    }

    void unsubscribe(KickOffSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    void provide() {
        if (completed) {
            return;
        }

        if (task != null) {
            return;
        }

        task = new KickOffProviderTask();
        task.execute();
    }

    private class KickOffProviderTask extends AsyncTask<Void, Void, Throwable> {

        @Override
        protected Throwable doInBackground(Void... ignored) {

            try {
                // Anything the invoked method throws is returned rather than rethrown, so
                // onPostExecute can tell success from failure.
                loadMethod.invoke(provider);
            } catch (Throwable t) {
                return t;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            task = null;

            if (throwable == null) {
                completed = true;

                for (KickOffSubscriber subscriber : subscribers) {
                    subscriber.tryToPost();
                }

            } else {
                completed = false;
            }
        }
    }
}

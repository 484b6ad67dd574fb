package com.caltelin.kickoff;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One KOSubscribe method bound to one instance; it is called once, on the main thread, when every
 * provider of its tags has completed.
 */
class KickOffSubscriber {

    private final KickOffSubscriberExemplar exemplar;
    private final Object target;

    /**
     * Filled through addProvider. tryToPost waits until it holds as many entries as there are
     * tags.
     */
    final List<KickOffProvider> providers;

    /**
     * Cleared by KickOff.unsubscribe, so a load that completes later never reaches the target.
     */
    boolean subscribed = true;

    private boolean posted;

    KickOffSubscriber(KickOffSubscriberExemplar exemplar, Object target) {
        this.exemplar = exemplar;
        this.target = target;
        providers = new ArrayList<>();
    }

    void addProvider(KickOffProvider provider) {
        providers.add(provider);
    }

    void tryToPost() {
        // Off the main thread, this reposts itself to the main looper. The checks and the call
        // therefore always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::tryToPost);
            return;
        }

        // A tag with no registered provider adds none, so such a subscriber keeps waiting.
        if (!subscribed || posted || providers.size() < exemplar.tags.length) {
            return;
        }

        for (KickOffProvider provider : providers) {
            if (!provider.completed) {
                return;
            }
        }

        // Set before invoking, so the method runs at most once, even if it throws.
        posted = true;

        try {
            exemplar.method.invoke(target);
        } catch (ReflectiveOperationException e) {
            // Checked reflection errors are rethrown unchecked. An exception from the method
            // itself arrives wrapped as InvocationTargetException.
            throw new RuntimeException(e);
        }
    }
}

package com.caltelin.kickoff;

import com.caltelin.kickoff.annotations.KOProvide;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the KOProvide methods of registered providers in the background and calls each KOSubscribe
 * method once all the tags it names have been provided.
 */
public class KickOff {

    /**
     * Created on the first getDefault call. The method is synchronized so two threads cannot each
     * create an instance.
     */
    private static KickOff defaultInstance;

    /**
     * One provider per tag. A second KOProvide method for the same tag replaces the first, because
     * put overwrites.
     */
    private final Map<String, KickOffProvider> providers = new HashMap<>();
    /**
     * Keyed by identity, so two subscribers that are equal() still keep separate lists.
     */
    private final Map<Object, List<KickOffSubscriber>> subscriptions = new IdentityHashMap<>();

    public static synchronized KickOff getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new KickOff();
        }
        return defaultInstance;
    }

    /**
     * Makes each public KOProvide method of provider the provider of its tag. Nothing runs until a
     * subscriber names the tag.
     */
    public void register(Object provider) {
        // getMethods lists only public methods, inherited ones included.
        for (Method method : provider.getClass().getMethods()) {
            KOProvide provideAnnotation = method.getAnnotation(KOProvide.class);

            if (provideAnnotation != null) {
                providers.put(provideAnnotation.value(), new KickOffProvider(provider, method));
            }
        }
    }

    /**
     * Starts (or retries) the providers of every tag the subscriber names; a KOSubscribe method
     * whose tags are all provided already is called before this returns.
     */
    public void subscribe(Object subscriber) {
        // Subscribing the same object again adds new subscribers to its list; it does not replace
        // them.
        List<KickOffSubscriber> subscribers = subscriptions.get(subscriber);
        if (subscribers == null) {
            subscribers = new ArrayList<>();
            subscriptions.put(subscriber, subscribers);
        }

        List<KickOffSubscriber> added = new ArrayList<>();
        for (KickOffSubscriberExemplar exemplar : KickOffSubscriberExemplar.loadExemplars(subscriber.getClass())) {
            KickOffSubscriber kickOffSubscriber = exemplar.newSubscriber(subscriber);

            for (String tag : exemplar.tags) {
                KickOffProvider provider = providers.get(tag);

                if (provider != null) {
                    provider.subscribe(kickOffSubscriber);
                    provider.provide();
                }
            }
            added.add(kickOffSubscriber);
        }
        subscribers.addAll(added);

        // Posting waits until every exemplar has been wired and stored. A subscriber whose tags
        // are all complete is called from here.
        for (KickOffSubscriber kickOffSubscriber : added) {
            kickOffSubscriber.tryToPost();
        }
    }

    public void unsubscribe(Object subscriber) {
        // Unsubscribing an object that was never subscribed does nothing.
        List<KickOffSubscriber> subscribers = subscriptions.remove(subscriber);
        if (subscribers == null) {
            return;
        }

        for (KickOffSubscriber kickOffSubscriber : subscribers) {
            // Cleared before detaching, so a tryToPost already queued on the main thread returns
            // without calling.
            kickOffSubscriber.subscribed = false;

            for (KickOffProvider provider : kickOffSubscriber.providers) {
                provider.unsubscribe(kickOffSubscriber);
            }
        }
    }
}

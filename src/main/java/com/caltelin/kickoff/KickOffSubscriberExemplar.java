/*
 * Collects the public methods of a class that carry a KOSubscribe annotation with at least one
 * tag, keeping each with its tags so newSubscriber can bind it to a given instance.
 */
package com.caltelin.kickoff;

import com.caltelin.kickoff.annotations.KOSubscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A method annotated with KOSubscribe, from which subscribers for an instance are created.
 */
class KickOffSubscriberExemplar {

    final String[] tags;
    final Method method;

    private KickOffSubscriberExemplar(Method method, String[] tags) {
        this.tags = tags;
        this.method = method;
    }

    KickOffSubscriber newSubscriber(Object subscriber) {
        return new KickOffSubscriber(this, subscriber);
    }

    static List<KickOffSubscriberExemplar> loadExemplars(Class subscriberClass) {
        List<KickOffSubscriberExemplar> exemplars = new ArrayList<>();

        // getMethods yields public methods only, inherited ones included; an annotated method
        // whose tag list is empty is skipped.
        for (Method method : subscriberClass.getMethods()) {
            KOSubscribe subscribeAnnotation = method.getAnnotation(KOSubscribe.class);

            if (subscribeAnnotation == null) {
                continue;
            }

            String[] tags = subscribeAnnotation.value();

            if (tags.length == 0) {
                continue;
            }

            exemplars.add(new KickOffSubscriberExemplar(method, tags));
        }

        return exemplars;
    }
}

/*
 * Adapts RxJava's subscriber callbacks to the app's own: start triggers onPrepare, each item goes
 * to onValue, and every error reaches onLinkusError as a LinkusException.
 */
package net.alnetro.lexy.event;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.Subscriber;

/**
 * Subscriber with the app's callbacks: onPrepare before the first value, onValue for each value,
 * onLinkusError for any error (other throwables and null are wrapped as code -1000).
 */
public abstract class LinkusSubscriber<T> extends Subscriber<T> {
    private static LinkusLogger logger = LinkusLogger.getLogger(LinkusSubscriber.class.getSimpleName());

    @Override
    public void onStart() {
        onPrepare();
    }

    public void onPrepare() {
    }

    @Override
    public void onNext(T t) {
        onValue(t);
    }

    public abstract void onValue(T value);

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof LinkusException) {
            onLinkusError((LinkusException) e);
        } else {
            onLinkusError(new LinkusException(-1000, e));
        }
    }

    /**
     * The default only logs; override it to react to the error.
     */
    public void onLinkusError(LinkusException e) {
        logger.e(e);
    }
}

/*
 * Keeps one app-wide stream that any thread can post objects into; subscribers pick one event type
 * and receive it on the main thread.
 */
package net.alnetro.lexy.event;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide event stream (AuthEvent, RosterMove, NicknameEvent, AvatarEvent ...). Events may be
 * posted from any thread; observers get them on the main thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    /**
     * The serialized wrapper lets several threads post at once; a publish subject replays nothing,
     * so events posted before a subscription are never seen by it.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * Only events of the given type, delivered on the main thread.
     */
    public <T> Observable<T> observe(Class<T> type) {
        // ofType matches by instance, so subclasses of type pass too.
        return bus.ofType(type).observeOn(AndroidSchedulers.mainThread());
    }
}

/*
 * Every event travels through one PublishSubject, serialized so that posts from several threads
 * reach observers one at a time. observeEvent narrows the stream with ofType, so it also passes
 * subclasses and implementers of the given class.
 */
package kr.pelvara.common.bus;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * App-wide event bus. Observers get only the events posted after they subscribe, filtered by class.
 */
public final class EventBus {
    private static final EventBus instance = new EventBus();

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    public <T> Observable<T> observeEvent(Class<T> eventClass) {
        return subject.ofType(eventClass);
    }
}

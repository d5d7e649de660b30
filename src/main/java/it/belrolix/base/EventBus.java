package it.belrolix.base;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's one event bus: whatever is posted reaches every current observer.
 */
public class EventBus {

    private final Subject<Object> events = PublishSubject.create().toSerialized();

    public void post(Object event) {
        events.onNext(event);
    }

    public Observable<Object> observe() {
        return events;
    }
}

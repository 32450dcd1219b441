package io.peltatia.android.utils

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class NotificationService {
    companion object {
        /**
         * A BehaviorSubject replays the latest posted pair to each new subscriber.
         */
        private val subject = BehaviorSubject.create<Pair<String, Any>>()

        fun post(name: String, value: Any) = subject.onNext(name to value)

        /**
         * Filters with ===, so a name matches only when it is the same String instance.
         */
        fun register(name: String): Observable<Any> {
            return subject.filter { x -> x.first === name }.map { x -> x.second }
        }
    }
}

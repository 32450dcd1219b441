/*
 * Provides a process-wide publish/subscribe channel where post pushes a name and value pair into
 * one shared subject, and register hands back that stream filtered to one name.
 */
package io.peltatia.android.utils

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

const val PROXY_STATE_CHANGED = "PROXY_STATE_CHANGED"
const val SERVER_LOADED = "SERVER_LOADED"
const val PING_SERVER = "PING_SERVER"

const val OPEN_DRAWER = "OPEN_DRAWER"
const val SERVER_SELECTED = "SERVER_SELECTED"

const val AFTER_USER_LOGIN = "AFTER_USER_LOGIN"
const val AFTER_USER_LOGOUT = "AFTER_USER_LOGOUT"
const val AFTER_ORDER_CREATED = "AFTER_ORDER_CREATED"

const val AD_REWARDED = "AD_REWARDED"
const val AD_LOADED = "AD_LOADED"

class NotificationService {
    companion object {
        /**
         * As a BehaviorSubject it replays the latest pair to each new subscriber, which receives
         * it only if its name matches.
         */
        private val subject = BehaviorSubject.create<Pair<String, Any>>()

        fun post(name: String, value: Any) = subject.onNext(name to value)

        fun register(name: String): Observable<Any> {
            // === compares references, so a name matches only by the same String instance, as
            // these interned constants give.
            return subject.filter { x -> x.first === name }.map { x -> x.second }
        }
    }
}

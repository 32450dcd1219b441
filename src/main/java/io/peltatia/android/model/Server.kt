/*
 * Stores a server's connection details in Realm, keyed by newId, and times an HTTPS request to it.
 * ping runs the request on the computation scheduler, delivers the latency text on the main thread
 * and caches it in latency. current finds the server named by the activeServer setting.
 */
package io.peltatia.android.model

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.math.BigDecimal
import java.math.RoundingMode

open class Server : RealmObject() {
    var name: String? = null
    var host: String? = null
    var port = 0
    var username: String? = null
    var password: String? = null
    var serviceId = 0
    var status = 0
    var country: String? = null
    var description: String? = null

    /**
     * Realm primary key; current looks servers up by this, not by id.
     */
    @PrimaryKey
    var newId: String = ""

    var id = -1

    /**
     * Not stored in Realm, and clone does not copy it, so a copy starts at "-- ms".
     */
    @Ignore
    var latency: String = "-- ms"

    // Returns a unmanaged copy of this object
    fun clone(): Server {
        val server = Server()

        server.newId = newId
        server.id = id
        server.name = name
        server.host = host
        server.port = port
        server.username = username
        server.password = password
        server.serviceId = serviceId
        server.status = status
        server.country = country
        server.description = description

        return server
    }

    fun ping(): Observable<String> {
        // Read on the calling thread, because a managed Realm object may not be read from the
        // computation thread used below.
        val h = host
        val p = port
        return Observable.just('1')
                .subscribeOn(Schedulers.computation())
                .flatMap {
                    val requestTime = System.currentTimeMillis()
                    val (_, _, result) = "https://$h:$p".httpGet().responseString()
                    val answerTime = BigDecimal(System.currentTimeMillis() - requestTime)
                    // Elapsed whole milliseconds divided by 3, rounded half-even at scale 0: 250
                    // ms elapsed gives 83, shown as "83 ms".
                    val ms = answerTime.divide(BigDecimal(3), RoundingMode.HALF_EVEN)
                    // A failed request is thrown, so the subscriber gets onError and latency keeps
                    // its previous value.
                    when (result) {
                        is Result.Failure -> throw result.error
                        is Result.Success -> {
                            latency = "${ms.setScale(0, RoundingMode.DOWN)} ms"
                            Observable.just(latency)
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    companion object {
        /**
         * Returns null when no activeServer setting exists or when no row has that newId.
         */
        fun current(): Server? {
            val newId = Setting.getString("activeServer")
            return newId?.let {
                Realm.getDefaultInstance()
                        .where(Server::class.java)
                        .equalTo("newId", newId)
                        .findFirst()
            }
        }
    }
}

/*
 * Wraps the backend's HTTP API for the app using Fuel requests, with JSON bodies mapped through
 * Gson. Most fetchers are RxJava Observables: the request runs on the computation scheduler and
 * the result is delivered on the Android main thread. A failed request reaches the subscriber as
 * an error. Fetched services, usage, servers and users are written to the default Realm, so other
 * code can read them from the database. The API host comes from App.hostServer(), and
 * fetchLatestHost looks a host up through a DNS TXT query.
 */
package io.peltatia.android.utils

import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import io.peltatia.android.App
import io.peltatia.android.model.Server
import io.peltatia.android.model.Service
import io.peltatia.android.model.User
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Log tag for this file only; being private, other files cannot reuse it.
 */
private const val TAG = "APIManager"

class APIManager {
    companion object : CoroutineScope by MainScope() {

        /**
         * Measures how long one HTTP request to host:port takes, in milliseconds, and returns 0 on
         * any non-200 status or exception. It blocks the calling thread, for up to 5 s to connect
         * plus 5 s to read.
         */
        fun testDelay(host: String, port: String): Number {
            var urlConnection: HttpURLConnection? = null
            return try {
                // Any port containing "443" gets https, so "8443" does too, while "8080" gets
                // http.
                val link = if (port.contains("443")) "https://$host:$port" else "http://$host:$port"
                val url = URL(link)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 5000
                urlConnection.readTimeout = 5000
                // The timer starts before responseCode is read, because reading it is what opens
                // the connection, so the result covers the connect plus the first response.
                val millis = System.currentTimeMillis()
                if (urlConnection.responseCode == 200) System.currentTimeMillis() - millis else 0
            } catch (t: Exception) {
                t.printStackTrace()
                LogUtils.e(TAG, Unit.toString())
                0
            } finally {
                // Runs on success and on failure; it stays null only if the URL or openConnection
                // failed.
                urlConnection?.disconnect()
            }
        }

        // Reads the current API host from a DNS TXT record ("...:host=<name>:...")
        fun fetchLatestHost(): String? {
            // This is a synchronous call that returns Fuel's response triple, and only the Result
            // is used.
            val (_, _, result) = "https://cloudflare-dns.com/dns-query?name=front.relay.example&type=TXT"
                    .httpGet().header("Accept", "application/dns-json")
                    .responseObject<CFResponse>()
            return when (result) {
                is Result.Success -> {
                    try {
                        val data = result.get().Answer[0].data.split(":").find { it.contains("host") }
                        // A segment without "=" is returned whole.
                        data?.split("=")?.last()
                    } catch (t: Exception) {
                        null
                    }
                }
                is Result.Failure -> null
            }
        }

        fun fetchServices(): Observable<ArrayList<Service>> {
            // The '1' is only a seed value. Its single emission makes flatMap run the request on
            // the computation scheduler.
            return Observable.just('1')
                    .subscribeOn(Schedulers.computation())
                    .flatMap { Observable.just({
                        // The lambda is invoked on the spot inside flatMap, so the HTTP call
                        // blocks that worker thread and Observable.just wraps its finished value.
                        val (_, _, result) = "https://${App.hostServer()}/api/v1/services"
                                .httpGet().header("Authorization", "Bearer ${App.instance.currentUser()?.token}").header("Accept", "application/json").header("Content-Language", App.instance.locale())
                                .responseObject<ArrayList<Service>>()
                        when (result) {
                            is Result.Success -> {
                                val services = result.get()
                                // use closes the Realm instance even when the transaction throws.
                                // The write happens before the list is emitted, so subscribers see
                                // data that is already stored.
                                Realm.getDefaultInstance().use { db ->
                                    db.executeTransaction {
                                        services.forEach { service ->
                                            it.insertOrUpdate(service)
                                        }
                                    }
                                }
                                services
                            }
                            is Result.Failure -> throw result.error
                        }
                    }()) }
                    .observeOn(AndroidSchedulers.mainThread())

        }

        fun fetchUsage(service: Service): Observable<Service> {
            // The id is captured when fetchUsage is called, not when the Observable is subscribed.
            val id = service.id
            return Observable.just('1')
                    .subscribeOn(Schedulers.computation())
                    .flatMap { Observable.just({
                        val (_, _, result) = "https://${App.hostServer()}/api/v1/services/$id/usage"
                                .httpGet().header("Authorization", "Bearer ${App.instance.currentUser()?.token}").header("Content-Language", App.instance.locale()).header("Accept", "application/json")
                                .responseObject<Service>()
                        when (result) {
                            is Result.Success -> {
                                val usage = result.get()
                                Realm.getDefaultInstance().use { db ->
                                    db.executeTransaction {
                                        // The response is stored as a Service, so usage data is
                                        // upserted into the same Realm type as the services list.
                                        it.insertOrUpdate(usage)
                                    }
                                }
                                usage
                            }
                            is Result.Failure -> throw result.error
                        }
                    }()) }
                    .observeOn(AndroidSchedulers.mainThread())

        }

        fun fetchServers(service: Service): Observable<ArrayList<Server>> {
            val id = service.id
            return Observable.just('1')
                    .subscribeOn(Schedulers.computation())
                    .flatMap { Observable.just({
                        val (_, _, result) = "https://${App.hostServer()}/api/v1/services/$id/servers"
                                .httpGet().header("Authorization", "Bearer ${App.instance.currentUser()?.token}").header("Accept", "application/json").header("Content-Language", App.instance.locale())
                                .responseObject<ArrayList<Server>>()
                        when (result) {
                            is Result.Success -> {
                                val servers = result.get()
                                Realm.getDefaultInstance().use { db ->
                                    db.executeTransaction {
                                        servers.forEach { server ->
                                            server.newId = "${server.serviceId} - ${server.id} "
                                            it.insertOrUpdate(server)
                                        }
                                    }
                                }
                                servers
                            }
                            is Result.Failure -> throw result.error
                        }
                    }()) }
                    .observeOn(AndroidSchedulers.mainThread())

        }

        // Creates a throwaway account; the password is 16 random bytes, not derived from the e-mail
        fun liteAccount(): Observable<User> {
            // nextInt's upper bound is exclusive, so the number is 1..9999999, padded to nine
            // digits. For example, 42 becomes "000000042".
            val email = "${Random.nextInt(1, 10000000).toString().padStart(9, '0')}@relay.example"
            // Both credentials are created once per call. Resubscribing to the returned Observable
            // posts the same pair again.
            val digest = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // BigInteger(1, …) forces the value to be non-negative, and %032x zero-pads it, so the
            // password is always 32 hex characters.
            val password = String.format("%032x", BigInteger(1, digest))
            return Observable.just('1')
                    .subscribeOn(Schedulers.computation())
                    .flatMap { Observable.just({
                        val (_, _, result) = "https://${App.hostServer()}/api/v1/users/lite"
                                .httpPost(listOf("email" to email, "password" to password))
                                .header("Accept", "application/json").header("Content-Language", App.instance.locale())
                                .responseObject<User>()
                        when (result) {
                            is Result.Success -> {
                                Realm.getDefaultInstance().use { db ->
                                    db.executeTransaction {
                                        // All stored users are deleted before the new one is
                                        // inserted, so the Realm holds exactly one User after this
                                        // succeeds.
                                        db.where(User::class.java).findAll().deleteAllFromRealm()
                                        db.insert(result.get())
                                    }
                                }
                                result.get()
                            }
                            is Result.Failure -> throw result.error
                        }
                    }()) }
                    .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Unlike the other fetchers, this one sends no Authorization header and stores nothing,
         * passing the parsed Release straight to the subscriber.
         */
        fun fetchUpdates(): Observable<Release> {
            return Observable.just('1')
                    .subscribeOn(Schedulers.computation())
                    .flatMap { Observable.just({
                        val (_, _, result) = "https://${App.hostServer()}/api/v1/apps/VellaTec/release/Android"
                                .httpGet().header("Accept", "application/json").header("Content-Language", App.instance.locale())
                                .responseObject<Release>()
                        when (result) {
                            is Result.Success -> result.get()
                            is Result.Failure -> throw result.error
                        }
                    }()) }
                    .observeOn(AndroidSchedulers.mainThread())

        }
    }
}

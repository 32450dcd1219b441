// A stand-in for the app's back end (its HTTPS API, DNS-over-HTTPS look-up and server pings).
// It lives in stubs/ and is used by the tests and the start command; its state is kept in memory.
package io.peltatia.stubs

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Plan(val name: String, val usageCap: Long, val days: Long)

class ServerInfo(val id: Int, val name: String, val country: String, val description: String, val status: Int)

class Release(
    val version: String,
    @SerializedName("release_notes") val releaseNotes: String,
    @SerializedName("download_url") val downloadUrl: String,
)

class BackEndData(val host: String, val plan: Plan, val servers: List<ServerInfo>, val release: Release)

class User(val id: Int, val email: String, val password: String, val token: String)

class Service(
    val id: Int,
    val userId: Int,
    val name: String,
    var usage: Long,
    var usageCap: Long,
    var status: String,
    var due: LocalDate,
    val createdAt: LocalDate,
    val billingCycle: String,
    val username: String,
    val password: String,
)

class BackEnd(
    val port: Int = 443,
    dataFile: String = "stubs/host/backend.json",
    private val keyStoreFile: String = "stubs/host/backend.p12",
    private val keyStorePassword: String = "changeit",
) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val nextId = AtomicInteger(1)

    val data: BackEndData = gson.fromJson(File(dataFile).readText(), BackEndData::class.java)
    val users = ConcurrentHashMap<String, User>()
    val services = ConcurrentHashMap<Int, Service>()

    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    fun start() {
        val password = keyStorePassword.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(keyStoreFile).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)

        val threads = Executors.newFixedThreadPool(4)
        pool = threads
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = threads
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val get = exchange.requestMethod == "GET"
        when {
            exchange.requestMethod == "POST" && path == "/api/v1/users/lite" -> createLiteUser(exchange)
            get && path == "/api/v1/services" -> withUser(exchange) { user ->
                reply(exchange, 200, services.values.filter { it.userId == user.id }.sortedBy { it.id }.map(::serviceJson))
            }
            get && SERVICE_PATH.matches(path) -> withUser(exchange) { user ->
                val (id, what) = SERVICE_PATH.matchEntire(path)!!.destructured
                val service = services[id.toIntOrNull()]?.takeIf { it.userId == user.id }
                when {
                    service == null -> reply(exchange, 404, error("Service not found"))
                    what == "usage" -> reply(exchange, 200, serviceJson(service))
                    else -> reply(exchange, 200, data.servers.map { serverJson(service, it) })
                }
            }
            get && RELEASE_PATH.matches(path) -> reply(exchange, 200, data.release)
            // Unlike a real DNS-over-HTTPS JSON resolver, this ignores the type parameter and
            // whether the name exists, and answers every query with one fixed record built from
            // data.host.
            get && path == "/dns-query" -> {
                val name = parseForm(exchange.requestURI.rawQuery)["name"].orEmpty()
                val answer = mapOf("name" to name, "type" to 16, "TTL" to 300, "data" to "v=1:host=${data.host}:ttl=300")
                reply(exchange, 200, mapOf("Status" to 0, "Answer" to listOf(answer)))
            }
            path.startsWith("/api/") || !get -> reply(exchange, 404, error("Not found"))
            else -> reply(exchange, 200, mapOf("status" to "ok"))
        }
    }

    private fun createLiteUser(exchange: HttpExchange) {
        val form = parseForm(exchange.requestBody.readBytes().decodeToString())
        val email = form["email"]
        val password = form["password"]
        if (email.isNullOrBlank() || password.isNullOrBlank()) {
            return reply(exchange, 422, error("email and password are required"))
        }
        val user = User(nextId.getAndIncrement(), email, password, randomHex(32))
        users[user.token] = user
        val today = LocalDate.now()
        val plan = data.plan
        val service = Service(
            id = nextId.getAndIncrement(), userId = user.id, name = plan.name, usage = 0, usageCap = plan.usageCap,
            status = "Active", due = today.plusDays(plan.days), createdAt = today, billingCycle = "Free Account",
            username = "vpn-" + randomHex(6), password = randomHex(12),
        )
        services[service.id] = service
        reply(exchange, 200, mapOf("id" to user.id, "email" to user.email, "token" to user.token))
    }

    private fun withUser(exchange: HttpExchange, block: (User) -> Unit) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { users[it] } ?: return reply(exchange, 401, error("Unauthenticated"))
        block(user)
    }

    private fun serviceJson(service: Service) = mapOf(
        "id" to service.id, "name" to service.name, "due" to service.due.toString(), "status" to service.status,
        "createdAt" to service.createdAt.toString(), "billingcycle" to service.billingCycle,
        "usage" to service.usage.toString(), "usageCap" to service.usageCap.toString(),
    )

    private fun serverJson(service: Service, server: ServerInfo) = mapOf(
        "id" to server.id, "serviceId" to service.id, "name" to server.name, "host" to data.host, "port" to port,
        "username" to service.username, "password" to service.password, "status" to server.status,
        "country" to server.country, "description" to server.description,
    )

    private fun error(message: String) = mapOf("message" to message)

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        val SERVICE_PATH = Regex("/api/v1/services/([^/]+)/(usage|servers)")
        val RELEASE_PATH = Regex("/api/v1/apps/[^/]+/release/Android")
    }
}

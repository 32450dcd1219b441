/*
 * Holds the application-wide state and entry points: the Realm setup, the signed-in user, the
 * backend host setting, the VPN service controls and the notification channel. onCreate stores the
 * singleton in the companion, configures Realm, seeds and then refreshes the "host" Setting, and
 * registers the channel, so the other methods that open Realm rely on it having run first. The
 * signed-in user is cached in memory and backed by the User table; signin and signout keep both in
 * step. A coroutine started from the MainScope fetches the latest host on IO and writes it back on
 * Main.
 */
package io.peltatia.android

import android.annotation.TargetApi
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import io.peltatia.android.bg.BaseService
import io.peltatia.android.model.Migration
import io.peltatia.android.model.Server
import io.peltatia.android.model.Service
import io.peltatia.android.model.Setting
import io.peltatia.android.model.User
import io.peltatia.android.utils.AFTER_USER_LOGIN
import io.peltatia.android.utils.APIManager
import io.peltatia.android.utils.Action
import io.peltatia.android.utils.DeviceContext
import io.peltatia.android.utils.LogUtils
import io.peltatia.android.utils.NotificationService
import io.intercom.android.sdk.Intercom
import io.vellatec.android.R
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class App : Application(), CoroutineScope by MainScope() {

    val mFirebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    fun locale () : String {
        val l = if (Build.VERSION.SDK_INT >= 24) {
            resources.configuration.locales.get(0)
        } else {
            resources.configuration.locale
        }
        // An explicit Hans script, or mainland China with no script (plain zh_CN), maps to zh-Hans.
        // Any other Chinese locale falls to zh-Hant.
        return if (l.language == "zh") {
            if (l.script == "Hans" || l.script.isEmpty() && l.country == "CN") {
                "zh-Hans"
            } else {
                "zh-Hant"
            }
        } else {
            "en-US"
        }

    }

    val deviceContext: Context by lazy {
        // Below API 24 the application itself is returned; from 24 on a DeviceContext wraps it.
        if (Build.VERSION.SDK_INT < 24) this else DeviceContext(this)
    }

    val info: PackageInfo by lazy {
        getPackageInfo(packageName)
    }
    val directBootSupported by lazy {
        // True only on API 24+ when file-based (per-user) encryption is active.
        Build.VERSION.SDK_INT >= 24 && getSystemService(DevicePolicyManager::class.java).storageEncryptionStatus ==
                DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
    }

    private var user: User? = null

    fun currentUser() : User? {
        // The cached user is returned without touching Realm; otherwise the first stored User is
        // read, its clone() result is cached and returned. With no stored user this stays null, so
        // every later call queries again.
        user?.let {
            return it
        }
        Realm.getDefaultInstance().use { realm ->
            realm.where(User::class.java).findFirst()?.also {
                user = it.clone()
            }
        }
        return user

    }

    fun signin(token: String, email: String) {
        return Realm.getDefaultInstance().use {
            it.executeTransaction {
                // All stored users are removed first, so at most one User row exists after
                // sign-in.
                it.where(User::class.java).findAll().deleteAllFromRealm()
                User().also {
                    it.email = email
                    it.token = token
                }.also {thisUser ->
                    it.insert(thisUser)
                    // The cache is set to the inserted instance so currentUser() no longer needs a
                    // query, and listeners for AFTER_USER_LOGIN receive that same instance.
                    user = thisUser
                    NotificationService.post(AFTER_USER_LOGIN, thisUser)
                }

            }
        }

    }

    fun signout() {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                // Clears users, services, settings and servers in one transaction, resets the
                // cache, then broadcasts Action.CLOSE through stopService().
                it.where(User::class.java).findAll().deleteAllFromRealm()
                it.where(Service::class.java).findAll().deleteAllFromRealm()
                it.where(Setting::class.java).findAll().deleteAllFromRealm()
                it.where(Server::class.java).findAll().deleteAllFromRealm()
                user = null
                stopService()
            }
        }
    }

    fun isLoggedIn(): Boolean {
        return currentUser() != null
    }
    fun listenForPackageChanges(onetime: Boolean = true, callback: () -> Unit) =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A package update fires removed and added with EXTRA_REPLACING set, so
                    // updates never reach the callback.
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return  // Ignore update
                    callback()
                    // With onetime the receiver unregisters after the first non-update event.
                    if (onetime) instance.unregisterReceiver(this)
                }
            }.apply { instance.registerReceiver(this, IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                // Package broadcasts carry a package: data URI, so the filter matches them only
                // with this scheme added.
                addDataScheme("package")
            }) }
    /**
     * Signing data is requested with the flag suited to the API level; !! turns a null result into
     * an exception, and a missing package makes getPackageInfo throw NameNotFoundException.
     */
    fun getPackageInfo(packageName: String) = packageManager.getPackageInfo(packageName,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)!!

    fun startService() {
        // From API 26 a background start must use startForegroundService, after which the service
        // has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(Intent(this, BaseService.serviceClass.java)) else startService(Intent(this, BaseService.serviceClass.java))
    }

    /**
     * Both methods only send a broadcast with the matching action; they hold no direct reference
     * to the service.
     */
    fun reloadService() = sendBroadcast(Intent(Action.RELOAD))
    fun stopService() = sendBroadcast(Intent(Action.CLOSE))

    fun track(t: Throwable) = track(Thread.currentThread(), t)

    val handler by lazy { Handler(Looper.getMainLooper()) }
    override fun onCreate() {
        super.onCreate()

        // Set before anything else so code reaching App.instance works from here on.
        instance = this

        // init Realm
        Realm.init(this)
        // Realm must be initialised and configured before hostServer() opens the default instance
        // below. Schema version 2 runs Migration on files stored with an older version.
        Realm.setDefaultConfiguration(
                RealmConfiguration.Builder()
                    .name("peltatia.realm")
                    .schemaVersion(2)
                    .migration(Migration())
                    .build())

        if (hostServer() == null) {
            Realm.getDefaultInstance().use { realm ->
                Setting().apply {
                    key = "host"
                    stringValue = "vpn-gateway.example"
                }.also {
                    realm.beginTransaction()
                    realm.insertOrUpdate(it)
                    realm.commitTransaction()
                }
            }
        }
        launch(Dispatchers.IO) {
            // The network fetch runs on IO; the Realm write is moved back to Main and opens its
            // own instance there.
            val host = APIManager.fetchLatestHost()
            withContext(Dispatchers.Main) {
                val current = hostServer()
                // The Setting is written only when the fetched host differs from the stored one,
                // and insertOrUpdate replaces the row with the same key.
                if (current == null || current != host) {
                    Realm.getDefaultInstance().use { realm ->
                        Setting().apply {
                            key = "host"
                            stringValue = host
                        }.also {
                            realm.beginTransaction()
                            realm.insertOrUpdate(it)
                            realm.commitTransaction()
                            LogUtils.e("PeltaTia", "updated host to $host")
                        }
                    }
                }
            }
        }
        updateNotificationChannels()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Creating a channel with an existing ID updates its name, so after a locale change the
        // channel label follows the new language.
        updateNotificationChannels()
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(BaseService.CHANNEL,
                    getText(R.string.service_vpn), NotificationManager.IMPORTANCE_LOW))
        }
    }
    private fun initIntercom() {
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        Intercom.client().registerUnidentifiedUser();

    }
    fun track(category: String, action: String) {
    }

    fun track(thread: Thread, t: Throwable) {

    }

    companion object {
        /**
         * Shared across the process; starts as BaseService.STOPPED.
         */
        var state = BaseService.STOPPED
        lateinit var instance : App

        fun hostServer () : String? {
            Realm.getDefaultInstance().use {
                // Falls back to the built-in host when no "host" Setting exists, so the result is
                // never null.
                return it.where(Setting::class.java).equalTo("key", "host").findFirst()?.stringValue ?: "vpn-gateway.example"
            }
        }
    }

}

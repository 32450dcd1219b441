/*
 * Runs the main proxy screen: it binds to the background proxy service, turns the toggle button
 * into start and stop calls, and shows the proxy state, current server and data usage. Setup
 * chains user, service, server list and usage through Rx observables. Each step reuses stored
 * Realm rows and calls the API only when the store is empty, then fills the screen and starts
 * loading rewarded ads. State moves one way: service callbacks call changeState, which sets
 * App.state and posts PROXY_STATE_CHANGED, and the subscriber registered in onCreate repaints the
 * toggle and starts or stops the speed stream. currentService is shared by the usage checks, the
 * refresh paths and the ad's verification data.
 */
package io.vellatec.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

import io.peltatia.android.App
import io.peltatia.android.VPNServiceConnection
import io.peltatia.android.aidl.IShadowsocksService
import io.peltatia.android.aidl.IShadowsocksServiceCallback
import io.peltatia.android.bg.BaseService
import io.peltatia.android.bg.Executable
import io.peltatia.android.model.Server
import io.peltatia.android.model.Service
import io.peltatia.android.model.Setting
import io.peltatia.android.model.User
import io.peltatia.android.utils.APIManager
import io.peltatia.android.utils.LogUtils
import io.peltatia.android.utils.NotificationService
import io.peltatia.android.utils.PING_SERVER
import io.peltatia.android.utils.PROXY_STATE_CHANGED
import io.peltatia.android.utils.SERVER_LOADED
import io.peltatia.android.utils.SERVER_SELECTED
import io.peltatia.android.utils.TrafficUtils
import io.peltatia.android.utils.UiUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmResults

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Screen that owns the proxy toggle and acts as the listener for the proxy service connection,
 * receiving its connect, disconnect and death events.
 */
class MainActivity : AppCompatActivity(), VPNServiceConnection.Interface {
    companion object {
        private const val TAG = "MainActivity"
        private const val REQUEST_CONNECT = 1

        var instance: MainActivity? = null
        /**
         * Builds a PendingIntent that reopens this activity; FLAG_ACTIVITY_REORDER_TO_FRONT brings
         * an existing instance forward instead of stacking a new one.
         */
        fun pendingIntent(context: Context) =
            PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0
            )
    }

    /**
     * Binder callback given to the service connection. stateChanged posts onto
     * App.instance.handler, so changeState does not run on the binder thread that delivers the
     * call.
     */
    override val serviceCallback: IShadowsocksServiceCallback.Stub by lazy {
        object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                App.instance.handler.post {
                    changeState(state, msg, true)
                }
            }

            override fun trafficUpdated(
                    profileId: Long,
                    txRate: Long,
                    rxRate: Long,
                    txTotal: Long,
                    rxTotal: Long
            ) {
                App.instance.handler.post{
                }
            }

            override fun trafficPersisted(profileId: Long) {
            }
        }
    }

    /**
     * Always true; binderDied below answers a dead service by reconnecting.
     */
    override val listenForDeath: Boolean get() = true

    /**
     * Assigned only in reload, so reading it before reload has run throws.
     */
    private lateinit var services: RealmResults<Service>
    /**
     * Null until reload or a successful usage fetch sets it. While it is null, the ping, refresh
     * and over-cap checks are skipped.
     */
    private var currentService: Service? = null
    /**
     * Replaced by a new RewardedAd on every loadRewardedVideoAd call.
     */
    internal var mRewardeAd: RewardedAd? = null

    private var proxyDisposable: Disposable? = null
    private var setUpDis: Disposable? = null
    /**
     * Built once in onCreate and cold, so each subscribe reruns the whole upstream chain. setUp's
     * serverRx.flatMap { usageRx } therefore evaluates userRx and serviceRx twice.
     */
    private lateinit var userRx: Observable<User>
    private lateinit var serviceRx: Observable<Service>
    private lateinit var serverRx: Observable<List<Server>>
    private lateinit var usageRx: Observable<Service>

    /**
     * Disposed and rebuilt on every PROXY_STATE_CHANGED event, so at most one speed stream runs.
     */
    internal var speedDis: Disposable? = null
    private var serverDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // VpnService.prepare returns an Intent only while VPN permission has not been granted, so
        // this asks up front and does nothing once permission exists.
        VpnService.prepare(this)?.let { startActivityForResult(it, REQUEST_CONNECT) }
        refreshBox()
        setUpBtn.onClick {
            setUp()
        }
        refresh_btn.onClick {
            reloadService()
        }

        toggleBtn.onClick {
            // Checked again on each tap, since the user may have declined the first request.
            val intent = VpnService.prepare(this@MainActivity)
            if(intent != null) {
                startActivityForResult(intent, REQUEST_CONNECT)
                return@onClick
            }
            if (Server.current() == null) {
                snackUp(getString(R.string.noCurrentServerHint))
                return@onClick
            }
            // Over the cap the proxy can't start, but a running one can still be stopped.
            if (App.state != BaseService.CONNECTED && currentService != null && currentService!!.overUsed()){
                snackUp(getString(R.string.usedUpHint))
                return@onClick
            }
            // Any state other than CONNECTED starts the service; CONNECTED stops it.
            if (App.state != BaseService.CONNECTED) {
                snackUp(getString(R.string.startingServerHint))
                App.instance.startService()
            } else {
                snackUp(getString(R.string.stoppingServerHint))
                App.instance.stopService()
            }
        }

        topUpBtn.onClick {
            // The ad is shown only after loading finishes; until then the tap does nothing.
            if (mRewardeAd != null && mRewardeAd!!.isLoaded) {
                mRewardeAd!!.show(this@MainActivity,
                    object : RewardedAdCallback() {
                        override fun onUserEarnedReward(reward: RewardItem) {
                            // Integer division by 1048576 (2^20) turns the amount into whole MB,
                            // so 52428800 shows as 50 and 1500000 as 1.
                            snackUp((reward.amount / 1048576).toString() + " MB " + reward.type + " " + getString(R.string.rewardHint))
                            // reloadService runs on the main thread five seconds after the reward,
                            // picking up the new usage.
                            Single.just(1).delay(5, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                                    { reloadService() }, {
                                        Log.e(TAG, "$it")
                                    }
                                )
                            // Stays hidden until onRewardedAdLoaded makes it visible for the next
                            // ad.
                            topUpBtn.visibility = View.INVISIBLE
                            loadRewardedVideoAd()
                            LogUtils.e(TAG, "INIT onUserEarnedReward")
                        }

                        override fun onRewardedAdFailedToShow(errorCode : Int) {
                            super.onRewardedAdFailedToShow(errorCode)
                            LogUtils.e(TAG, "INIT onRewardedAdFailedToShow")
                        }


                        override fun onRewardedAdClosed() {
                            super.onRewardedAdClosed()
                            LogUtils.e(TAG, "INIT onRewardedAdClosed")
                            // A rewarded view followed by closing calls loadRewardedVideoAd twice,
                            // and the second call replaces mRewardeAd.
                            loadRewardedVideoAd()
                        }


                        override fun onRewardedAdOpened() {
                            super.onRewardedAdOpened()
                            LogUtils.e(TAG, "INIT onRewardedAdOpened")

                        }


                    }
                )
            }
        }

        ping_btn.onClick {
            // Pinging needs a known service; the ping itself is done by whoever listens for
            // PING_SERVER.
            if (currentService == null) return@onClick
            snackUp(getString(R.string.latencyHint))
            NotificationService.post(PING_SERVER, true)
        }

        settingBtn.onClick {
            startActivity(Intent(this@MainActivity, SettingActivity::class.java))
        }

        // Drops any earlier subscription before registering again.
        proxyDisposable?.dispose()
        // Every state event first stops the old speed stream, then repaints the toggle for the new
        // App.state.
        proxyDisposable = NotificationService.register(PROXY_STATE_CHANGED).subscribe({
            speedDis?.dispose()
            if (App.state != BaseService.CONNECTED) {
                toggleBtn.backgroundTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.colorBlack))
                toggleBtn.setImageResource(R.drawable.ic_toggle_off)
                speedText.text = "-- Kbps / -- Kbps"
            } else {
                toggleBtn.setImageResource(R.drawable.ic_toggle_on)
                toggleBtn.backgroundTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.colorPrimary))
                // A speed stream is started only while App.state is CONNECTED.
                speedDis = TrafficUtils.speed(this@MainActivity)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Shows upload then download, each passed through TrafficUtils.bytes2kb.
                        speedText.text = "${TrafficUtils.bytes2kb(it.tx)} / ${TrafficUtils.bytes2kb(it.rx)}"
                    }, { Log.e(TAG, "$it") })

            }
        }, {
            Log.e(TAG, "$it")
        })

        serverDisposable?.dispose()
        // Picking a server makes App reload the running proxy and refreshes the server name and
        // usage box.
        serverDisposable = NotificationService.register(SERVER_SELECTED).subscribe({
            App.instance.reloadService()
            refreshBox()
        }, {
            Log.e(TAG, "$it")
        })
        // Binds to the proxy service; onServiceConnected then pushes its current state into
        // changeState.
        connection.connect(this)


        // Uses the stored user if there is one. Otherwise it shows a loading dialog and creates an
        // account through APIManager.liteAccount.
        userRx = Observable.just(1).flatMap {
            val user = App.instance.currentUser()
            if (user != null) {
                Observable.just(user)
            } else {
                UiUtils.showLoadingDialog(this, getString(R.string.settingUpHint))
                APIManager.liteAccount()
            }
        }
        // Uses the first stored Service, or fetches services and takes the first. An empty fetched
        // list makes first() throw, and the error reaches setUp's error handler.
        serviceRx = userRx.flatMap {
            val realm = Realm.getDefaultInstance()
            val services = realm.where(Service::class.java).findAll()
            if (services.size == 0) {
                UiUtils.showLoadingDialog(this, getString(R.string.fetchingServiceHint))
                APIManager.fetchServices().map { it.first() }
            } else {
                Observable.just(services.first())
            }
        }
        // Stored servers are used as they are. The service is needed only when no servers are
        // stored and must be fetched.
        serverRx = serviceRx.flatMap { service ->
            val realm = Realm.getDefaultInstance()
            val servers = realm.where(Server::class.java).findAll()
            if (servers.size == 0) {
                UiUtils.showLoadingDialog(this, getString(R.string.fetchingServerHint))
                APIManager.fetchServers(service)
            } else Observable.just(servers)
        }
        // Usage is fetched only when the service has none stored.
        usageRx = serviceRx.flatMap { if (it.usage == null) APIManager.fetchUsage(it) else Observable.just(it) }

        // Logged-in users are set up at once; others start setup with setUpBtn.
        if (App.instance.isLoggedIn()) {
            setUp()
        }
        AppCenter.start(
            application, "YOUR_APPCENTER_APP_SECRET",
            Crashes::class.java
        )
    }


    override fun onDestroy() {
        // Lets go of the app's events, the speed stream and the service binding, which onCreate
        // starts again for a new activity.
        proxyDisposable?.dispose()
        serverDisposable?.dispose()
        speedDis?.dispose()
        connection.disconnect(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Unlike the toggle, which only blocks starting, this stops a running proxy too once the
        // cap is reached.
        if (currentService != null && currentService!!.overUsed()){
            snackUp(getString(R.string.usedUpHint))
            App.instance.stopService()
        }
        // Runs on every resume, so servers and usage refresh each time the screen returns.
        reloadService()
    }

    private fun setUp() {
        // On success the order matters: reload sets currentService before reloadService and
        // refreshBox read it, and before initAds, so the ad's verification data can include the
        // service id. On failure the setup box is shown again so the user can retry.
        setUpDis = serverRx.flatMap { usageRx }.subscribe({ _ ->
            reload()
            notifyServer()
            reloadService()
            refreshBox()
            initAds()
            UiUtils.hideLoadingDialog()
        }, {
            Log.e(TAG, "$it")
            UiUtils.hideLoadingDialog()
            setUpBox.visibility = View.VISIBLE
            serversHolder.visibility = View.INVISIBLE
            snackUp(getString(R.string.networkErrorHint))
        })
    }

    /**
     * Does nothing if there is no user or no stored service; otherwise the first stored service
     * becomes current.
     */
    private fun reload() {
        App.instance.currentUser() ?: return
        services = Realm.getDefaultInstance().where(Service::class.java).findAll()
        if (services.size == 0) return
        changeCurrentService(services.first()!!)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        changeState(service.state)
    }

    override fun onServiceDisconnected() {
        // Reports state 0 when the binding is lost, which repaints the screen through changeState.
        changeState(0)
    }

    override fun binderDied() {
        super.binderDied()
        // On the app handler, drops the dead binding, calls Executable.killAll, then binds again
        // so onServiceConnected can report the fresh state.
        App.instance.handler.post {
            connection.disconnect(this)
            Executable.killAll()
            connection.connect(this)
        }
    }

    /**
     * Only updates the global App.state and broadcasts it; every UI change happens in the
     * PROXY_STATE_CHANGED subscriber in onCreate.
     */
    fun changeState(state: Int, msg: String? = null, animate: Boolean = false) {
        App.state = state
        NotificationService.post(PROXY_STATE_CHANGED, true)
    }

    private fun initAds() {
        // The first ad load waits until the ads SDK reports that initialization is complete.
        MobileAds.initialize(this, OnInitializationCompleteListener {
            Log.i(TAG, "ad init")
            loadRewardedVideoAd()
        })
    }
    internal fun loadRewardedVideoAd() {
        MobileAds.getInitializationStatus()
        mRewardeAd = RewardedAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        // Verification data is attached only when both user and service are known: the user id is
        // the account email, and the custom data is the service id as text, such as "42".
        if(App.instance.currentUser() != null && currentService != null){
            mRewardeAd!!.setServerSideVerificationOptions(
                ServerSideVerificationOptions.Builder()
                    .setUserId(App.instance.currentUser()!!.email)
                    .setCustomData("${currentService!!.id}").build()
            )
        }
        mRewardeAd!!.loadAd(
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    super.onRewardedAdLoaded()
                    // The top-up button becomes visible only once an ad is ready to show.
                    topUpBtn.visibility = View.VISIBLE
                    snackUp(getString(R.string.watchAdsHint))
                    Log.i(TAG, "ad loaded")
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    super.onRewardedAdFailedToLoad(errorCode)
                    Log.e(TAG, "ad failed to load due to $errorCode")
                    topUpBtn.visibility = View.INVISIBLE
                    // retry loading after a short delay
                    Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ loadRewardedVideoAd() }, {})
                }
            }
        )
    }
    private fun changeCurrentService(service: Service) {
        // Keeps service.clone() in memory and saves the service id under the Setting key
        // "currentService" in a Realm transaction.
        currentService = service.clone()
        Realm.getDefaultInstance().use { it.executeTransaction {
            it.insertOrUpdate(Setting().apply {
                key = "currentService"
                intValue = service.id
            })
        } }
    }
    private fun refreshBox() {
        // Login alone decides whether the setup box or the server panel is visible.
        if (App.instance.isLoggedIn()) {
            setUpBox.visibility = View.INVISIBLE
            serversHolder.visibility = View.VISIBLE
        } else {
            setUpBox.visibility = View.VISIBLE
            serversHolder.visibility = View.INVISIBLE
        }
        current_server_name_text.text = Server.current()?.name ?: "--"
        // The bar takes used() cut down to an Int by toInt, while the text shows used() unchanged.
        // Both fall back to 0 or "--" when there is no service.
        progressBar.secondaryProgress = currentService?.used()?.toInt() ?: 0
        progressText.text = "${currentService?.used() ?: "--"} %"
        usageText.text = "${currentService?.usageInMB() ?: "--"} / ${currentService?.usageCapInMB() ?: "--"} MB"
    }

    fun snackUp(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends two independent requests. The server fetch only broadcasts SERVER_LOADED, while the
     * usage fetch replaces currentService and repaints the usage box.
     */
    internal fun reloadService() {
        if (currentService == null) return
        snackUp(getString(R.string.refreshServersHint))
        APIManager.fetchServers(currentService!!).subscribe({ servers ->
            notifyServer()
        },
            {
                Log.e(TAG, "$it")
            })
        APIManager.fetchUsage(currentService!!).subscribe({ service ->
            changeCurrentService(service)
            refreshBox()
        },
            { e ->
                Log.i(TAG, "failed to fetch usage due to $e")
                snackUp(getString(R.string.service_faild_to_refresh))
            })
    }

    private fun notifyServer() {
        // Tells listeners of SERVER_LOADED that the server list may have changed.
        NotificationService.post(SERVER_LOADED, true)
    }
}

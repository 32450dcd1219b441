/*
 * Runs the device VPN through one Tunnel at a time and reports every state change to the bound
 * callbacks. onStartCommand moves the service to the foreground and calls connect. connect kills
 * any earlier tunnel, reports CONNECTING, builds an interface that routes all IPv4 traffic, starts
 * a Tunnel on it through Executable, then reports CONNECTED with the server name. stop, which the
 * CLOSE broadcast also reaches, reports STOPPING and STOPPED and ends the service; RELOAD reruns
 * connect on the now current server. The binder, the receiver and these methods all share the
 * state field and the callback list.
 */
package io.peltatia.android.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import androidx.core.app.NotificationCompat
import io.peltatia.android.aidl.IShadowsocksService
import io.peltatia.android.aidl.IShadowsocksServiceCallback
import io.peltatia.android.model.Server
import io.peltatia.android.utils.Action
import io.peltatia.tunnel.Tunnel
import io.vellatec.android.MainActivity
import io.vellatec.android.R
import java.net.InetAddress

/**
 * Carries the device's traffic to the current server through the tunnel engine. Bound with
 * Action.SERVICE it reports its state to the registered callbacks; Action.CLOSE and Action.RELOAD
 * broadcasts stop it or restart it on the now current server.
 */
class VPNService : VpnService() {
    /**
     * Starts as STOPPED, so getState has an answer before any start.
     */
    private var state = BaseService.STOPPED
    private var tunnel: Tunnel? = null
    private val callbacks = RemoteCallbackList<IShadowsocksServiceCallback>()

    private val binder = object : IShadowsocksService.Stub() {
        override fun getState(): Int = this@VPNService.state
        override fun registerCallback(cb: IShadowsocksServiceCallback) {
            callbacks.register(cb)
        }
        override fun unregisterCallback(cb: IShadowsocksServiceCallback) {
            callbacks.unregister(cb)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Both actions are ignored while no tunnel runs, so these broadcasts act only on a
                // service that has connected.
                Action.CLOSE -> if (tunnel != null) stop()
                Action.RELOAD -> if (tunnel != null) connect()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(receiver, IntentFilter(Action.CLOSE).apply { addAction(Action.RELOAD) })
    }

    /**
     * Only a bind with Action.SERVICE gets the AIDL binder; any other bind falls through to
     * VpnService's own onBind.
     */
    override fun onBind(intent: Intent): IBinder? =
            if (intent.action == Action.SERVICE) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, NotificationCompat.Builder(this, BaseService.CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_vpn))
                .setSmallIcon(R.drawable.ic_toggle_on)
                .setContentIntent(MainActivity.pendingIntent(this))
                .build())
        connect()
        // With START_NOT_STICKY the system does not recreate the service by itself after killing
        // it; only an explicit start runs connect.
        return START_NOT_STICKY
    }

    private fun connect() {
        // Killing the old tunnel first lets RELOAD reuse this method to switch servers. Callbacks
        // then see CONNECTING followed by CONNECTED with the new name, as 1 null then 2 Frankfurt
        // 1.
        tunnel?.let { Executable.kill(it) }
        tunnel = null
        changeState(BaseService.CONNECTING)
        val server = Server.current()
        // With no current server the service reports STOPPED with this hint and ends itself,
        // having never held a tunnel.
        if (server == null) {
            return stop(getString(R.string.noCurrentServerHint))
        }
        // establish returns null when the app is not prepared as the VPN, for example when consent
        // is missing or revoked; the /0 route sends all IPv4 traffic into the interface.
        val fd = Builder()
                .setSession(server.name ?: "")
                .addAddress(InetAddress.getByName("10.8.0.2"), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish() ?: return stop(getString(R.string.noInterfaceHint))
        tunnel = Executable.start(Tunnel(fd, server.host ?: "", server.port, server.username, server.password))
        changeState(BaseService.CONNECTED, server.name)
    }

    /**
     * Ends the running tunnel, if any, reporting stopping first; [msg] says why it could not start.
     */
    private fun stop(msg: String? = null) {
        // STOPPING is reported only when a tunnel was running. Otherwise callbacks see STOPPED
        // straight after CONNECTING.
        tunnel?.let {
            changeState(BaseService.STOPPING)
            Executable.kill(it)
        }
        tunnel = null
        changeState(BaseService.STOPPED, null, msg)
        stopForeground(true)
        stopSelf()
    }

    private fun changeState(state: Int, profileName: String? = null, msg: String? = null) {
        this.state = state
        // beginBroadcast must be paired with finishBroadcast. Each failed delivery is caught
        // inside the loop, so finishBroadcast is always reached.
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).stateChanged(state, profileName, msg)
            } catch (e: RemoteException) {
                // The callback's process is gone; RemoteCallbackList drops it.
            }
        }
        callbacks.finishBroadcast()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        tunnel?.let { Executable.kill(it) }
        // Unregisters every callback, so clients in other processes are no longer held by this
        // service.
        callbacks.kill()
        super.onDestroy()
    }
}

/*
 * Keeps a single binding to the VPN service for whichever Interface last called connect. connect
 * stores the callback and binds. When the system delivers the binder, onServiceConnected wraps it,
 * links the callback for death notice if asked, registers its service callback and hands the
 * service over. disconnect undoes those steps and clears the shared binder, service and callback
 * fields. binderDied and onServiceDisconnected clear the same fields, so a later disconnect makes
 * no call on a service that is gone.
 */
package io.peltatia.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import io.peltatia.android.aidl.IShadowsocksService
import io.peltatia.android.aidl.IShadowsocksServiceCallback
import io.peltatia.android.bg.BaseService
import io.peltatia.android.utils.Action

/**
 * Binds the VPN service with Action.SERVICE and hands its state to one Interface at a time.
 */
object VPNServiceConnection : ServiceConnection {
    interface Interface : IBinder.DeathRecipient {
        val serviceCallback: IShadowsocksServiceCallback.Stub
        /**
         * Defaults to false, so binderDied is linked only for implementers that override this.
         */
        val listenForDeath: Boolean get() = false
        val connection: VPNServiceConnection get() = VPNServiceConnection

        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}

        /**
         * The dead service is dropped, so that disconnect does not call it.
         */
        override fun binderDied() {
            connection.service = null
            connection.binder = null
        }
    }

    private var callback: Interface? = null
    private var bound = false
    internal var binder: IBinder? = null
    internal var service: IShadowsocksService? = null

    fun connect(callback: Interface) {
        // Stored before binding because onServiceConnected reads it and stores nothing while it is
        // null.
        this.callback = callback
        bound = App.instance.bindService(Intent(App.instance, BaseService.serviceClass.java).setAction(Action.SERVICE),
                this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(callback: Interface) {
        try {
            service?.unregisterCallback(callback.serviceCallback)
        } catch (e: RemoteException) {
        }
        // Unlinking needs the same callback object that onServiceConnected linked, so disconnect
        // must get the Interface that connect got.
        if (callback.listenForDeath) binder?.unlinkToDeath(callback, 0)
        // bound holds bindService's result, so unbindService runs only for a binding that
        // succeeded and runs once per connect.
        if (bound) App.instance.unbindService(this)
        bound = false
        binder = null
        service = null
        this.callback = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder gives no service, and a null callback means disconnect already ran; in
        // both cases the fields stay unset.
        val service = IShadowsocksService.Stub.asInterface(binder) ?: return
        val callback = callback ?: return
        this.binder = binder
        this.service = service
        if (callback.listenForDeath) binder!!.linkToDeath(callback, 0)
        service.registerCallback(callback.serviceCallback)
        callback.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder = null
        service = null
        callback?.onServiceDisconnected()
    }
}

package io.peltatia.android.bg

/**
 * The VPN service's class, its states as App and MainActivity read them, and its notification channel.
 */
object BaseService {
    const val CONNECTING = 1
    const val CONNECTED = 2
    const val STOPPING = 3
    const val STOPPED = 4

    const val CHANNEL = "service-vpn"

    val serviceClass = VPNService::class
}

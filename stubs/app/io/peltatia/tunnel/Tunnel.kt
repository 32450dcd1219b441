// Stand-in for the tunnel engine (in stubs/): on a device a native process carries the VPN
// interface's packets to the server; these machines have neither the device nor the engine, so this
// one only holds the interface and the server it was given until it is closed.
package io.peltatia.tunnel

import android.os.ParcelFileDescriptor
import java.io.Closeable

class Tunnel(
    private val fd: ParcelFileDescriptor,
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?
) : Closeable {
    fun start() {}

    override fun close() = fd.close()
}

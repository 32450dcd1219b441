package io.peltatia.android.bg

import io.peltatia.tunnel.Tunnel
import java.util.Collections

/**
 * The tunnel engine's running processes.
 */
object Executable {
    private val running = Collections.synchronizedSet(mutableSetOf<Tunnel>())

    fun start(tunnel: Tunnel): Tunnel {
        tunnel.start()
        running.add(tunnel)
        return tunnel
    }

    fun kill(tunnel: Tunnel) {
        running.remove(tunnel)
        tunnel.close()
    }

    /**
     * Ends every process still running, as those a dead service left behind.
     */
    fun killAll() = running.toList().forEach { kill(it) }
}

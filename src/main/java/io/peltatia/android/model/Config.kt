/*
 * Holds a port and a server list, parsed from JSON in Service.loadConfig.
 */
package io.peltatia.android.model

data class Config(
        var port: Number,
        var servers: ArrayList<Server>
        )

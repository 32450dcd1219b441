/*
 * Fixed string keys: three for a profile's id, name and proxy, one for a time.
 */
package io.peltatia.android.utils

object Key {
    const val id = "profileId"
    const val name = "profileName"
    const val host = "proxy"

    const val assetUpdateTime = "assetUpdateTime"
}

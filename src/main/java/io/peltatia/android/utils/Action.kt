/*
 * Holds three fixed action name strings that share one package-style prefix.
 */
package io.peltatia.android.utils

object Action {
    const val SERVICE = "io.peltatia.android.SERVICE"
    const val CLOSE = "io.peltatia.android.CLOSE"
    const val RELOAD = "io.peltatia.android.RELOAD"
}

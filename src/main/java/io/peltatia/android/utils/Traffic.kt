/*
 * Holds two mutable Long counters, rx and tx, shaped like Speed.
 */
package io.peltatia.android.utils

data class Traffic(var rx: Long, var tx: Long)

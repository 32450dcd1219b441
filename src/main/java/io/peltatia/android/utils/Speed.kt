/*
 * Holds two mutable Long counters, rx and tx.
 */
package io.peltatia.android.utils

data class Speed(var rx: Long, var tx: Long)

/*
 * Wraps one mutable string field; CFResponse holds a list of these.
 */
package io.peltatia.android.utils

data class CFAnswer (
    var data: String
)

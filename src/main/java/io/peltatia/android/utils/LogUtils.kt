/*
 * Passes error messages to Android's Log.e under the given tag.
 */
package io.peltatia.android.utils

import android.util.Log

object LogUtils {
    fun e(tag: String, message: String) = Log.e(tag, message)
}

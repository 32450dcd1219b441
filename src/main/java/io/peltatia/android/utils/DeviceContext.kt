/*
 * Wraps the device-protected storage context made from the given context.
 */
package io.peltatia.android.utils

import android.content.Context
import android.content.ContextWrapper

class DeviceContext(context: Context) : ContextWrapper(context.createDeviceProtectedStorageContext()) {
    /**
     * Returns this wrapper, not the real application, so callers stay on device-protected storage.
     */
    override fun getApplicationContext() = this
}

package io.peltatia.android.utils

/**
 * Log tag for this file only; being private, other files cannot reuse it.
 */
private const val TAG = "APIManager"

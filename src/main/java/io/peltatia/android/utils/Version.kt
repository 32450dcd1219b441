package io.peltatia.android.utils

import android.content.Context

/**
 * The installed package's versionName and versionCode, as the manifest gives them.
 */
fun Context.getVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName

@Suppress("DEPRECATION")
fun Context.getVersionCode(): Int = packageManager.getPackageInfo(packageName, 0).versionCode

/*
 * Holds the version, release notes and download address of one release.
 */
package io.peltatia.android.utils

data class Release(
    val release_notes: String,
    val version: String,
    val download_url: String
)

/*
 * Measures this app's network throughput by polling its cumulative TrafficStats byte counters for
 * its UID once a second and emitting each difference between consecutive readings as a Speed.
 * speed drives currentStats, which looks up the UID through getUid on each poll, and bytes2kb
 * formats a byte count as a bit rate.
 */
package io.peltatia.android.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.TrafficStats

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import java.util.concurrent.TimeUnit

object TrafficUtils {

    fun speed(mContext: Context): Observable<Speed> {
        val interval = Observable.interval(1, 1, TimeUnit.SECONDS)
        // Each tick re-reads the counters, so every Traffic holds running totals, not deltas.
        val traffic = interval.flatMap { currentStats(mContext) }
        // pairs each reading with the previous one; the first pair is against a zero baseline and skipped
        val speed = traffic.zipWith(
            traffic.startWith(Traffic(0, 0)),
            BiFunction { current, previous -> Speed ( current.rx - previous.rx, current.tx - previous.tx ) }
        )
        return speed.skip(1)
    }

    fun currentStats(mContext: Context): Observable<Traffic> {
        return Observable.just(1).map {
            val uid = getUid(mContext)
            Traffic ( TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid) )
        }
    }

    /**
     * Converts bytes to bits and picks the largest 1024-based unit that is strictly exceeded: 2048
     * bytes gives 16384 bits, shown as 16 Kbps.
     */
    fun bytes2kb(size: Long): String {
        val b = size.toFloat() * 8
        val gb = 1024f * 1024f * 1024f
        if (b > gb) {
            return String.format("%.0f", b / gb) + " Gbps"
        }
        val mb = 1024f * 1024f
        if (b > mb) {
            return String.format("%.0f", b / mb) + " Mbps"
        }
        val kb = 1024f
        if (b > kb) {
            return String.format("%.0f", b / kb) + " Kbps"
        }
        return String.format("%.0f", b) + " bps"
    }

    fun getUid(mContext: Context): Int {
        return try {
            val ai = mContext.packageManager.getApplicationInfo(mContext.packageName, PackageManager.GET_META_DATA)
            ai.uid
        } catch (e: PackageManager.NameNotFoundException) {
            // A failed package lookup yields -1 as the UID.
            e.printStackTrace()
            -1
        }
    }
}

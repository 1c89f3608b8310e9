/*
 * Provides a location for SOS messages and formats them. A fresh fused-provider fix is stored in
 * shared preferences whenever one is read. That stored fix, or fixed defaults, is used when
 * permission, the provider or the timeout fails.
 */
package com.belretra.pulsar.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.take

class OfflineSosBeacon(private val context: Context) {
    data class Fix(val latitude: Double, val longitude: Double, val accuracyMeters: Float, val source: String, val timestampMillis: Long)
    /**
     * Without fine-location permission, or on a null location, exception or timeout, returns
     * cachedFix(). Tasks.await throws on the main thread, so there this also falls back to the
     * cache.
     */
    fun lastKnownFix(timeoutSeconds: Long = 3L): Fix { val cached = cachedFix(); if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return cached; return runCatching { Tasks.await(LocationServices.getFusedLocationProviderClient(context).lastLocation, timeoutSeconds, TimeUnit.SECONDS)?.let { Fix(it.latitude,it.longitude,it.accuracy,"GPS",it.time).also(::store) } }.getOrNull() ?: cached }
    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 1.234567 becomes 1.23457. The note is
     * cut to 60 characters.
     */
    fun buildPayload(fix: Fix, batteryPercent: Int, note: String, ttl: Int = 3): String = "SOS|${"%.5f".format(Locale.ROOT, fix.latitude)}|${"%.5f".format(Locale.ROOT, fix.longitude)}|$batteryPercent%|TTL$ttl|${note.take(60)}"
    /**
     * If nothing is stored, returns the default coordinates with accuracy 0 and timestamp 0.
     */
    fun cachedFix(): Fix { val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); return Fix(p.getFloat(KEY_LAT,37.5665f).toDouble(),p.getFloat(KEY_LON,126.9780f).toDouble(),p.getFloat(KEY_ACC,0f),"마지막 저장 좌표",p.getLong(KEY_TIME,0L)) }
    /**
     * Coordinates are kept as Float, so a stored fix loses precision. apply() writes
     * asynchronously.
     */
    private fun store(fix: Fix) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat(KEY_LAT,fix.latitude.toFloat()).putFloat(KEY_LON,fix.longitude.toFloat()).putFloat(KEY_ACC,fix.accuracyMeters).putLong(KEY_TIME,fix.timestampMillis).apply()
    companion object { private const val PREFS="pulsar_sos"; private const val KEY_LAT="lat"; private const val KEY_LON="lon"; private const val KEY_ACC="accuracy"; private const val KEY_TIME="time" }
}

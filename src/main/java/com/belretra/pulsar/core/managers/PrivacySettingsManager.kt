/*
 * Keeps the current PrivacyShield settings in memory and mirrors them to the app's private
 * SharedPreferences. The value is read from storage at construction and again by load. Every
 * setter goes through update, which transforms the in-memory value, persists it and returns it.
 * The query methods delegate to PrivacyShield with whatever settings are current.
 */
package com.belretra.pulsar.core.managers

import android.content.Context
import android.content.SharedPreferences
import com.belretra.pulsar.security.PrivacyShield

class PrivacySettingsManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Volatile var settings: PrivacyShield.Settings =
        PrivacyShield.Settings.decode(prefs.getString(KEY_SHIELD, null))
        private set

    fun load(): PrivacyShield.Settings {
        // Re-reads the stored string and discards the in-memory value; decode receives null when
        // nothing has been saved yet.
        settings = PrivacyShield.Settings.decode(prefs.getString(KEY_SHIELD, null))
        return settings
    }

    fun update(transform: (PrivacyShield.Settings) -> PrivacyShield.Settings): PrivacyShield.Settings {
        // The transform receives the current value, and its result replaces that value before
        // being persisted.
        settings = transform(settings)
        persist()
        return settings
    }

    fun setSignal(signal: PrivacyShield.Signal, enabled: Boolean) =
        update { it.with(signal, enabled) }

    fun setClipboardRestricted(restricted: Boolean) =
        update { it.copy(clipboardRestricted = restricted) }

    // Unknown modes fall back to "private".
    fun setNotificationVisibility(mode: String) =
        update { it.copy(notificationVisibility = mode.takeIf { m -> m == "private" || m == "secret" || m == "public" } ?: "private") }

    fun canSend(signal: PrivacyShield.Signal): Boolean =
        PrivacyShield.canSend(signal, settings)

    fun clipboardAllowed(): Boolean = PrivacyShield.clipboardAllowed(settings)

    private fun persist() {
        // Alongside the encoded value under KEY_SHIELD, the visibility, the signal wire mask and
        // the clipboard flag are also stored as separate keys. apply writes asynchronously, after
        // the in-memory value has already changed.
        prefs.edit()
            .putString(KEY_SHIELD, settings.encode())
            .putString("privacy_visibility", settings.notificationVisibility)
            .putInt("privacy_signals", settings.signals.wireMask())
            .putBoolean("privacy_clipboard", settings.clipboardRestricted)
            .apply()
    }

    private companion object {
        const val PREFS = "pulsar_prefs"
        const val KEY_SHIELD = "privacy_shield"
    }
}

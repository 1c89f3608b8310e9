package com.belretra.pulsar.ptt

import com.belretra.pulsar.crypto.Hkdf
import com.belretra.pulsar.crypto.HybridCryptoEngine

/**
 * Relay media frame encryption with a 32-byte per-session key.
 *
 * A sub-key is derived from the session key via HKDF, used for one AEAD
 * operation and then wiped. Any failure yields null.
 */
object RelayMediaCipher {

    private const val INFO = "PULSAR/v6/relay-media"

    fun seal(sessionKey: ByteArray, frame: ByteArray, kind: Char): ByteArray? = try {
        // A key of any length other than 32 yields null before any derivation.
        if (sessionKey.size != 32) null
        else Hkdf.derive(sessionKey, ByteArray(0), INFO.toByteArray(), 32).let { subKey ->
            try {
                // Bind the frame kind into the AEAD associated data.
                val aad = "$INFO|$kind".toByteArray(Charsets.UTF_8)
                // Empty salt and fixed info give the same sub-key for every frame of a session.
                // Because kind is in the AAD, a frame sealed as one kind fails to open as another.
                HybridCryptoEngine.seal(subKey, frame, aad)
            } finally {
                // The sub-key is wiped on both success and exception.
                subKey.fill(0)
            }
        }
    } catch (e: Throwable) {
        // Every failure, including Errors, becomes null, so callers cannot tell a bad key from a
        // failed seal.
        null
    }

    fun open(sessionKey: ByteArray, sealed: ByteArray, kind: Char): ByteArray? = try {
        if (sessionKey.size != 32) null
        else Hkdf.derive(sessionKey, ByteArray(0), INFO.toByteArray(), 32).let { subKey ->
            try {
                // Bind the frame kind into the AEAD associated data.
                val aad = "$INFO|$kind".toByteArray(Charsets.UTF_8)
                // A wrong key, kind or tampered frame makes open fail, which surfaces here as
                // null.
                HybridCryptoEngine.open(subKey, sealed, aad)
            } finally {
                subKey.fill(0)
            }
        }
    } catch (e: Throwable) {
        null
    }
}

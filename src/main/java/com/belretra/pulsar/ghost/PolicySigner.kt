package com.belretra.pulsar.ghost

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Integrity layer over the v6 signed ghost policy: a signature record binds a committed
 * [GhostPolicy] to a MAC [macHex] with an opaque [keyId], so a rewrite of the policy without a
 * matching MAC is detected at receipt (see [verify]).
 *
 * The MAC input is a `|`-separated string after a version/domain prefix. The key never appears in
 * the record — only [keyId] does.
 */
object PolicySigner {

    /** Version number embedded in [macPayload]'s prefix. */
    const val VERSION = 1
    private const val FIELD_SEP = '|'
    private const val DOMAIN = "PULSAR/v6/ghost-policy-mac"

    /** A committed signature record; decoded only when it parses, its MAC is 64 characters, and its policy is valid. */
    data class Signed(
        val policy: GhostPolicy,
        val canonical: String,
        val macHex: String,
        val keyId: String,
        val atMillis: Long,
    ) {
        /** SHA-256 of the canonical form. */
        val hash: String
            @Throws(NoSuchAlgorithmException::class)
            get() = sha256(canonical)
    }

    enum class Verdict {
        /** MAC matches under the active key. */
        OK,

        UNSIGNED,

        /** Key ids match but the MAC doesn't — tampered or corrupted record. */
        BAD_MAC,

        /** Signed by a different key id than the active one. */
        WRONG_KEY,

        DOWNGRADED,

        /** No key given, or the key produced no MAC. */
        NO_KEY,
    }

    /** Sign [policy], stamped at [now]. A null key, or a key that yields no MAC, gives null. */
    fun sign(policy: GhostPolicy, key: PolicyMacKey?, now: Long = System.currentTimeMillis()): Signed? {
        key ?: return null
        val canonical = PolicyValidator.canonical(policy)
        // The key id and timestamp are MAC input, so changing either one later makes verify return
        // BAD_MAC.
        val payload = macPayload(canonical, key.keyId, now)
        val mac = key.mac(payload) ?: return null
        return Signed(policy, canonical, hex(mac), key.keyId, now)
    }

    /**
     * Verify a decoded record against the active [key]. Constant-time MAC compare.
     * A record signed by a different key id is [Verdict.WRONG_KEY].
     */
    fun verify(signed: Signed, key: PolicyMacKey?): Verdict {
        key ?: return Verdict.NO_KEY
        // Checked before any MAC is computed, so a record from another key id never reaches the
        // compare.
        if (signed.keyId != key.keyId) return Verdict.WRONG_KEY
        val payload = macPayload(signed.canonical, signed.keyId, signed.atMillis)
        val expected = key.mac(payload) ?: return Verdict.NO_KEY
        // hex() emits lowercase and decode lowercases the stored MAC, so a record written in
        // uppercase still matches.
        return if (constantTimeEquals(hex(expected), signed.macHex)) Verdict.OK else Verdict.BAD_MAC
    }

    /**
     * Four newline-separated lines in the order decode reads them, so the canonical form must be a
     * single line to round-trip.
     */
    fun encode(signed: Signed): String =
        "${signed.canonical}\n${signed.macHex}\n${signed.keyId}\n${signed.atMillis}"

    /** Decode a committed record; null (fail closed) unless every part parses and the policy is valid. */
    fun decode(text: String): Signed? = runCatching {
        // The trim drops a trailing newline, and any lines after the fourth are ignored.
        val lines = text.trim().lines()
        if (lines.size < 4) return null
        val canonical = lines[0].trim()
        val macHex = lines[1].trim()
        val keyId = lines[2].trim()
        val atMillis = lines[3].trim().toLongOrNull() ?: return null
        // A 32-byte MAC is 64 hex characters. Only the length is checked here.
        if (macHex.length != 64 || keyId.isEmpty()) return null
        val policy = PolicyValidator.parseCanonical(canonical) ?: return null
        // Lowercased to match hex() output in constantTimeEquals.
        Signed(policy, canonical, macHex.lowercase(), keyId, atMillis)
    }.getOrNull()

    /** UTF-8 MAC input: `DOMAIN|VERSION|canonical|keyId|atMillis`. */
    private fun macPayload(canonical: String, keyId: String, atMillis: Long): ByteArray =
        "$DOMAIN$FIELD_SEP$VERSION$FIELD_SEP$canonical$FIELD_SEP$keyId$FIELD_SEP$atMillis"
            .toByteArray(Charsets.UTF_8)

    /** Lowercase-hex SHA-256 of [text]. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(text: String): String = sha256Hex(text)

    /** Lowercase-hex SHA-256 of the UTF-8 bytes of [text]. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256Hex(text: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))

    private fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        // Masking with 0xFF keeps negative bytes positive. For example, byte -1 becomes 255, which
        // gives "ff".
        for (b in bytes) { val v = b.toInt() and 0xFF; sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0F]) }
        return sb.toString()
    }

    /** Constant-time equality for two hex strings (no early exit on first differing character). */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Only this length check exits early. The content loop always reads every character.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}

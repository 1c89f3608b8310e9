package com.belretra.pulsar.core

import java.security.MessageDigest
import java.util.Locale

/**
 * Pure helpers for the DM invite-code vault. The persisted form of a
 * code-set is the single string produced by [pack].
 */
object CodeVault {

    /** Hard cap on the number of stored codes. */
    const val MAX_CODES = 32

    /** Max code length. */
    const val MAX_CODE_CHARS = 64

    /** Hex chars kept of the room-id hash (64 bits of a SHA-256). */
    const val ROOM_ID_HASH_CHARS = 16

    /**
     * Canonical code form: trimmed, uppercased, alphanumerics only, so codes
     * typed in different casing/spacing still match.
     */
    fun normalize(raw: String): String =
        raw.trim()
            .uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }

    /** Normalize, drop invalid/short codes, de-dupe, cap. Insertion order kept. */
    fun normalizeAll(codes: Collection<String>): List<String> {
        val out = LinkedHashSet<String>(codes.size)
        for (raw in codes) {
            // The cap is checked before each add, so once 32 codes are kept, the rest of the input
            // is ignored, including codes that would be valid.
            if (out.size >= MAX_CODES) break
            val code = normalize(raw)
            // Length is checked after normalizing: "ab-1 2" becomes "AB12" (4 chars) and is kept.
            // Duplicates that differ only in case or punctuation collapse here.
            if (code.length in 4..MAX_CODE_CHARS) out.add(code)
        }
        return out.toList()
    }

    /** Serialize a code-set to the persisted form (newline-joined). */
    fun pack(codes: Collection<String>): String =
        normalizeAll(codes).joinToString("\n")

    /** Inverse of [pack]; also accepts comma separators. */
    fun unpack(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Blank pieces from doubled separators or a trailing comma are dropped before normalizing.
        return normalizeAll(raw.split('\n', ',').filter { it.isNotBlank() })
    }

    /**
     * The discovery room-id for a code is a fixed-length opaque hash of its
     * [normalize]d form, never the code itself.
     */
    fun roomId(code: String): String {
        // Normalizing first makes "ab cd 12" and "ABCD12" share one room. Changing ROOM_DOMAIN or
        // normalize changes every derived room-id.
        val domain = "$ROOM_DOMAIN${normalize(code)}"
        val hex = sha256Hex(domain)
        // The result is always 19 chars ("dm-" plus 16 hex), which is the exact length
        // looksOpaqueRoomId checks.
        return "dm-" + hex.take(ROOM_ID_HASH_CHARS)
    }

    /** True if [id] already looks like an opaque room-id (idempotent re-hash guard). */
    fun looksOpaqueRoomId(id: String): Boolean =
        id.startsWith("dm-") &&
            id.length == 3 + ROOM_ID_HASH_CHARS &&
            id.drop(3).all { it in '0'..'9' || it in 'a'..'f' }

    /** Domain prefix hashed in front of the code. */
    private const val ROOM_DOMAIN = "PULSAR/v6/room-id|"

    /**
     * "%02x" on a Byte gives two lowercase hex digits even for negative bytes, so the hex string
     * is always 64 chars.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Where the active code-set came from in a single, deterministic read. */
    enum class Source { ENCRYPTED, LEGACY_PLAINTEXT, NONE }

    /**
     * Pure active-code decision. [encrypted] is the decrypted vault blob
     * (null when none exists), [legacy] the plaintext fallback.
     *
     * Once an encrypted vault exists it is authoritative — legacy is
     * never mixed in either direction (an empty encrypted vault does not
     * fall through to legacy). Legacy is read only when no encrypted value
     * exists at all, and then migrated.
     */
    fun decide(encrypted: String?, legacy: Collection<String>?): Decision =
        when {
            // A blank encrypted value still counts as existing: it yields no codes, and legacy is
            // not read.
            encrypted != null -> {
                val codes = unpack(encrypted)
                Decision(
                    codes = codes,
                    source = Source.ENCRYPTED,
                    migrate = false,
                    wipeLegacy = legacy?.isNotEmpty() == true,
                )
            }
            else -> {
                val fromLegacy = normalizeAll(legacy.orEmpty())
                if (fromLegacy.isNotEmpty()) {
                    Decision(fromLegacy, Source.LEGACY_PLAINTEXT, migrate = true, wipeLegacy = true)
                } else {
                    // Legacy entries that all fail validation are still wiped.
                    Decision(emptyList(), Source.NONE, false, wipeLegacy = legacy?.isNotEmpty() == true)
                }
            }
        }

    data class Decision(
        val codes: List<String>,
        val source: Source,
        /** True when the caller should write the legacy codes into the vault. */
        val migrate: Boolean,
        /** True when the caller should clear the legacy plaintext key. */
        val wipeLegacy: Boolean,
    ) {
        val empty: Boolean get() = codes.isEmpty()
    }
}

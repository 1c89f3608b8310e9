/*
 * Reads raw wire bytes and reports them as WireFacts: the printable magic, the version byte, and
 * whether the frame uses the fixed 19-byte-header layout or the older layout that carries the code
 * inside the frame. It also reports how many body bytes follow the header and whether a given code
 * appears unencrypted. inspect decides the layout first and calls containsCodeInClear only when a
 * code is supplied.
 */
package com.belretra.pulsar.constitution

import java.io.IOException

object WireObserver {
    private const val LEGACY_CODE_MAX = 64
    const val NEW_FORMAT_HEADER_BYTES = 19

    @Throws(IOException::class)
    fun inspect(wire: ByteArray?, code: String?): WireFacts {
        if (wire == null || wire.isEmpty()) {
            return WireFacts(false, "", 0, 0, 0, false, false, 0)
        }

        val magic = if (wire.size >= 5) printableAscii(wire, 0, 5) else ""
        val version = if (wire.size > 5) wire[5].toInt() and 0xFF else 0
        // Known magics fix the required version. Any other magic, including the empty one from
        // non-printable bytes, counts as new format when byte 5 equals 2.
        val newFormat = when (magic) {
            "PMSG2" -> version == 1
            "PHSK1" -> version == 2
            else -> version == 2
        }

        var codeLengthField = 0
        var bodyStart = -1
        var legacyCodeInFrame = false

        if (newFormat) {
            codeLengthField = if (wire.size > 6) wire[6].toInt() and 0xFF else 0
            // A new-format frame shorter than 19 bytes gets no body start, so sealedBodyBytes
            // stays 0.
            bodyStart = if (wire.size >= NEW_FORMAT_HEADER_BYTES) NEW_FORMAT_HEADER_BYTES else -1
        } else if (version in 4..LEGACY_CODE_MAX && wire.size > version + 6) {
            // 옛 형식: 6번째 바이트가 코드 길이이고, 코드가 프레임에 그대로 실린다
            codeLengthField = version
            // Example: byte 5 = 10 in a 30-byte frame gives bodyStart 16 and 14 sealed bytes.
            bodyStart = 6 + version
            legacyCodeInFrame = true
        }

        val sealedBodyBytes = if (bodyStart > 0 && wire.size > bodyStart) wire.size - bodyStart else 0
        // With no code to search for, the legacy layout alone is taken to mean the code is on the
        // wire.
        val codeInClear = if (code.isNullOrBlank()) legacyCodeInFrame else containsCodeInClear(wire, code)

        return WireFacts(
            present = true,
            magic = magic,
            version = version,
            codeLengthField = codeLengthField,
            sealedBodyBytes = sealedBodyBytes,
            codeInClear = codeInClear,
            legacyCodeInFrame = legacyCodeInFrame,
            frameBytes = wire.size
        )
    }

    @Throws(IOException::class)
    fun containsCodeInClear(wire: ByteArray, code: String): Boolean {
        // Both the letters-and-digits form and the trimmed uppercase form are matched byte for
        // byte in ASCII and UTF-8, so lowercase copies on the wire are not found.
        val normalized = code.trim().uppercase().filter { it.isLetterOrDigit() }
        if (normalized.length < 4) return false
        for (needle in linkedSetOf(normalized, code.trim().uppercase())) {
            if (needle.length < 4) continue
            if (indexOf(wire, needle.toByteArray(Charsets.US_ASCII)) >= 0) return true
            if (indexOf(wire, needle.toByteArray(Charsets.UTF_8)) >= 0) return true
        }
        return false
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        for (i in 0..(haystack.size - needle.size)) {
            var ok = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    ok = false
                    break
                }
            }
            if (ok) return i
        }
        return -1
    }

    private fun printableAscii(bytes: ByteArray, offset: Int, length: Int): String {
        val sb = StringBuilder(length)
        for (i in offset until (offset + length)) {
            val b = bytes[i].toInt() and 0xFF
            if (b < 0x20 || b > 0x7E) return ""
            sb.append(b.toChar())
        }
        return sb.toString()
    }
}

/*
 * Hides a 32-bit trace taken from a device identifier in text, and reads it back. payloadFor and
 * bitsFor turn the identifier into 32 bits. embed writes those bits as zero-width characters
 * between a start marker and an end marker, and spacingPattern gives the same bits as a list of 0s
 * and 1s. extract and extractFromSpacing read either form back through format, so they recover the
 * payload in "XXXX·XXXX" form, not the original identifier.
 */
package com.belretra.pulsar.crypto

import java.util.Locale

/**
 * LeakWatermarkCodec is deterministic.
 *
 * It creates a stable 32-bit trace from a device identifier and stores
 * that trace in two places:
 *
 * 1. zero-width marks inside the outgoing text;
 * 2. a spacing pattern of one entry per bit.
 */
class LeakWatermarkCodec {
    companion object {
        const val ZW_ZERO: Char = '\u200B' // zero-width space => 0
        const val ZW_ONE: Char = '\u200C'  // zero-width non-joiner => 1
        const val ZW_START: Char = '\u2060' // word joiner
        const val ZW_END: Char = '\u2063'   // invisible separator

        const val NARROW_EMILLI: Int = 20
        const val WIDE_EMILLI: Int = 100

        const val CHANNEL_ZERO_WIDTH: String = "zero-width"
        const val CHANNEL_SPACING: String = "spacing"

        const val PAYLOAD_HEX: Int = 8 // 32 bits
    }

    /**
     * Result of embed: the marked text plus the payload, bit string and spacing list, all derived
     * from the same identifier.
     */
    data class Mark(
        val text: String,
        val payloadHex: String,
        val bits: String,
        val spacingPattern: List<Int>,
    )

    /**
     * On failure ok is false, deviceId is empty and code is "NO_MARK" or "BAD_LENGTH"; bits holds
     * the bit count actually found.
     */
    data class Trace(
        val ok: Boolean,
        val deviceId: String,
        val code: String,
        val bits: Int,
        val channel: String,
    )

    fun payloadFor(deviceId: String): String {
        /**
         * Keeps only hex digits after upper-casing, so "8f3a·c2e1" becomes "8F3AC2E1"; longer
         * input is cut to its first eight digits and shorter input is right-padded with '0', so
         * "AB" gives "AB000000".
         */
        val raw = deviceId.uppercase(Locale.ROOT)
            .filter { it in '0'..'9' || it in 'A'..'F' }
        return when {
            raw.length >= 8 -> raw.take(8)
            raw.isEmpty() -> "00000000"
            else -> raw.padEnd(8, '0')
        }
    }

    fun bitsFor(payloadHex: String): String {
        return buildString(payloadHex.length * 4) {
            payloadHex.forEach { ch ->
                // Non-hex characters count as 0.
                val value = Character.digit(ch, 16).coerceAtLeast(0)
                // Writes the most significant bit first, so 'C' (12) becomes "1100".
                for (shift in 3 downTo 0) {
                    append(if (((value shr shift) and 1) == 1) '1' else '0')
                }
            }
        }
    }

    fun embed(text: String, deviceId: String): Mark {
        val payload = payloadFor(deviceId)
        val bits = bitsFor(payload)
        val marks = buildString(bits.length + 2) {
            bits.forEach { bit ->
                append(if (bit == '1') ZW_ONE else ZW_ZERO)
            }
        }
        // Stripping first means that embedding again replaces an earlier mark instead of leaving
        // two start markers in the text.
        return Mark(
            text = strip(text) + ZW_START + marks + ZW_END,
            payloadHex = payload,
            bits = bits,
            spacingPattern = spacingPattern(deviceId),
        )
    }

    fun extract(text: String): Trace {
        val start = text.indexOf(ZW_START)
        val end = text.lastIndexOf(ZW_END)
        // Uses the first start marker and the last end marker; a missing marker, or an end at or
        // before the start, means no mark.
        if (start < 0 || end <= start) {
            return Trace(false, "", "NO_MARK", 0, CHANNEL_ZERO_WIDTH)
        }

        val body = text.substring(start + 1, end)
        val bits = StringBuilder()
        // Other characters between the markers are skipped, so visible text inside the span does
        // not change the bits.
        body.forEach { ch ->
            when (ch) {
                ZW_ZERO -> bits.append('0')
                ZW_ONE -> bits.append('1')
            }
        }

        // Exactly 32 bits are required, so a truncated or doubled mark fails here.
        if (bits.length != PAYLOAD_HEX * 4) {
            return Trace(false, "", "BAD_LENGTH", bits.length, CHANNEL_ZERO_WIDTH)
        }

        return Trace(
            ok = true,
            deviceId = format(bits.toString()),
            code = "TRACE_OK",
            bits = bits.length,
            channel = CHANNEL_ZERO_WIDTH,
        )
    }

    fun spacingPattern(deviceId: String): List<Int> {
        val bits = bitsFor(payloadFor(deviceId))
        return bits.map { if (it == '1') 1 else 0 }
    }

    fun extractFromSpacing(pattern: List<Int>): Trace {
        if (pattern.size != PAYLOAD_HEX * 4) {
            return Trace(false, "", "BAD_LENGTH", pattern.size, CHANNEL_SPACING)
        }

        // Any positive entry reads as 1, so entries other than 0 and 1 are also accepted.
        val bits = pattern.joinToString("") { emilli ->
            if (emilli > 0) "1" else "0"
        }

        return Trace(
            ok = true,
            deviceId = format(bits),
            code = "TRACE_OK",
            bits = bits.length,
            channel = CHANNEL_SPACING,
        )
    }

    fun strip(text: String): String {
        return text.filterNot { ch ->
            ch == ZW_ZERO || ch == ZW_ONE || ch == ZW_START || ch == ZW_END
        }
    }

    fun selfTest(): Boolean {
        return runCatching {
            val mark = embed("작전 개시 0600", "8F3A·C2E1")
            val zero = extract(mark.text)
            val spacing = extractFromSpacing(mark.spacingPattern)
            val stripped = extract(strip(mark.text))
            // Compares against the formatted payload with the middle dot, because format returns
            // that form; the last check confirms that strip leaves no readable mark.
            zero.ok && spacing.ok && zero.deviceId == "8F3A·C2E1" && spacing.deviceId == "8F3A·C2E1" && !stripped.ok
        }.getOrDefault(false)
    }

    fun format(bits: String): String {
        val hex = StringBuilder()
        var i = 0
        // Trailing bits that do not fill a whole nibble are dropped.
        while (i + 3 < bits.length) {
            val nibble = bits.substring(i, i + 4)
            hex.append(nibble.toInt(2).toString(16).uppercase())
            i += 4
        }
        val raw = hex.toString()
        // Results shorter than eight hex digits are returned without the dot.
        return if (raw.length >= 8) raw.substring(0, 4) + "·" + raw.substring(4, 8) else raw
    }
}

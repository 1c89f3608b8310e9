package com.belretra.pulsar.core

/**
 * Torch codec for [OpticalLiFiBeacon].
 *
 * Packet: magic 0xA5, text length (1 byte), UTF-8 text (at most 255 bytes), CRC-16/CCITT-FALSE
 * (big-endian) over the length and text.
 * Pulses: an 8-unit light preamble and a 4-unit dark gap, then each bit MSB first as a light
 * pulse of 1 unit (0) or 3 units (1) followed by 1 dark unit.
 * Morse: letters separated by ' ', words by '/'; characters without a Morse code are skipped.
 */
object OpticalCodec {
    private const val MAGIC = 0xA5
    private const val PREAMBLE_UNITS = 8
    private const val GAP_UNITS = 4

    fun encodePacket(text: String): OpticalPacket {
        val body = utf8Prefix(text, 255)
        val out = ByteArray(2 + body.size + 2)
        out[0] = MAGIC.toByte()
        out[1] = body.size.toByte()
        body.copyInto(out, 2)
        val crc = crc16(out, 1, 2 + body.size)
        out[out.size - 2] = (crc shr 8).toByte()
        out[out.size - 1] = crc.toByte()
        return OpticalPacket(out, hex(out), "%04X".format(crc), String(body, Charsets.UTF_8))
    }

    fun encodeDurations(bytes: ByteArray): List<OpticalPulse> {
        val pulses = ArrayList<OpticalPulse>(2 + bytes.size * 16)
        pulses += OpticalPulse(true, PREAMBLE_UNITS)
        pulses += OpticalPulse(false, GAP_UNITS)
        for (b in bytes) {
            for (bit in 7 downTo 0) {
                val one = (b.toInt() shr bit) and 1 == 1
                pulses += OpticalPulse(true, if (one) 3 else 1)
                pulses += OpticalPulse(false, 1)
            }
        }
        return pulses
    }

    /** Reads pulses back into a packet; null without a preamble, on a bad magic, length or CRC. */
    fun decodeDurations(pulses: List<OpticalPulse>): OpticalPacket? {
        val start = pulses.indexOfFirst { it.on && it.units >= PREAMBLE_UNITS - 2 }
        if (start < 0) return null
        val bits = pulses.drop(start + 1).filter { it.on }.map { it.units >= 2 }
        val bytes = ByteArray(bits.size / 8) { i ->
            var v = 0
            for (k in 0 until 8) v = (v shl 1) or (if (bits[i * 8 + k]) 1 else 0)
            v.toByte()
        }
        if (bytes.size < 4 || (bytes[0].toInt() and 0xFF) != MAGIC) return null
        val len = bytes[1].toInt() and 0xFF
        if (bytes.size < 2 + len + 2) return null
        val crc = crc16(bytes, 1, 2 + len)
        val got = ((bytes[2 + len].toInt() and 0xFF) shl 8) or (bytes[3 + len].toInt() and 0xFF)
        if (crc != got) return null
        val packet = bytes.copyOfRange(0, 4 + len)
        return OpticalPacket(packet, hex(packet), "%04X".format(crc), String(bytes, 2, len, Charsets.UTF_8))
    }

    fun morse(text: String): String =
        text.uppercase().trim().split(Regex("\\s+"))
            .map { word -> word.mapNotNull { MORSE[it] }.joinToString(" ") }
            .filter { it.isNotEmpty() }
            .joinToString("/")

    private val MORSE: Map<Char, String> = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
        'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
        'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
        'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
        'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
        '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '/' to "-..-.", '-' to "-....-",
        '@' to ".--.-.",
    )

    /** The longest UTF-8 prefix of [text] that fits [max] bytes without splitting a character. */
    private fun utf8Prefix(text: String, max: Int): ByteArray {
        val sb = StringBuilder()
        var size = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val n = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
            if (size + n > max) break
            sb.appendCodePoint(cp)
            size += n
            i += Character.charCount(cp)
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private fun crc16(bytes: ByteArray, from: Int, to: Int): Int {
        var crc = 0xFFFF
        for (i in from until to) {
            crc = crc xor ((bytes[i].toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return crc
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}

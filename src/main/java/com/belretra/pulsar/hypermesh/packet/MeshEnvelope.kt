/*
 * Serializes mesh packets into a binary frame with a fixed 65-byte header and parses them back
 * with validation. encode writes the header fields big-endian in a fixed order, then the payload,
 * then a CRC32 over everything before it. decode reads the same layout in the same order and
 * returns a Decoded holding an envelope or the first ParseError it hits. Enums travel as ordinals,
 * so the order of MeshTrafficClass and DeliveryMode is part of the wire format. Equality compares
 * array contents, because a data class's default equals compares array identity.
 */
package com.belretra.pulsar.hypermesh.packet

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.CRC32

/**
 * Binary HyperMesh envelope.
 *
 * The routing fields stay compact: magic, fixed enums, hop limit, expiry, IDs, length, CRC32,
 * bounded payload.
 */
data class MeshEnvelope(
    val version: Int = VERSION,
    val packetId: ByteArray,
    val destinationId: ByteArray,
    val trafficClass: MeshTrafficClass,
    val deliveryMode: DeliveryMode,
    val hopLimit: Int,
    val expiryEpochSeconds: Long?,
    val payload: ByteArray,
    /**
     * Sender wall-clock at creation, in epoch seconds; 0 when unknown.
     */
    val createdAtEpochSeconds: Long = 0L,
) {
    /**
     * The buffer is sized to exactly HEADER_BYTES plus the payload, so a 10-byte payload gives a
     * 75-byte frame whose last 4 bytes hold the CRC. encode does not enforce MAX_PAYLOAD_BYTES,
     * but decode rejects larger payloads.
     */
    fun encode(): ByteArray {
        val out = ByteBuffer.allocate(HEADER_BYTES + payload.size).order(ByteOrder.BIG_ENDIAN)
        out.put(MAGIC_BYTES)
        out.put(version.toByte())
        out.put(trafficClass.ordinal.toByte())
        out.put(deliveryMode.ordinal.toByte())
        // Clamping keeps the value within one unsigned byte, so 300 is written as 255, yet decode
        // rejects anything above MAX_HOP_LIMIT.
        out.put(hopLimit.coerceIn(0, 255).toByte())
        // The expiry slot is always written, so this flag is what tells "no expiry" apart from a
        // stored zero.
        out.put(if (expiryEpochSeconds != null) FLAG_HAS_EXPIRY.toByte() else 0)
        // Negative times are written as 0, the value meaning unknown, which decode accepts while
        // it rejects negatives.
        out.putLong(createdAtEpochSeconds.coerceAtLeast(0L))
        out.putLong(expiryEpochSeconds ?: 0L)
        // padTo zero-pads shorter IDs and truncates longer ones to 16 bytes, which keeps the
        // header length fixed.
        out.put(packetId.padTo(ID_BYTES))
        out.put(destinationId.padTo(ID_BYTES))
        out.putInt(payload.size)
        out.put(payload)

        // At this point position equals HEADER_BYTES minus 4 plus the payload size, so the CRC
        // covers everything from the magic through the payload.
        val checksum = CRC32().apply { update(out.array(), 0, out.position()) }
        // CRC32 holds an unsigned 32-bit value in a Long, and toInt keeps its low 32 bits,
        // matching how decode compares.
        out.putInt(checksum.value.toInt())
        return out.array()
    }

    /**
     * Floors at zero and returns the same instance when no hops remain.
     */
    fun hopDecremented(): MeshEnvelope =
        if (hopLimit <= 0) this else copy(hopLimit = hopLimit - 1)

    /**
     * Expiry is inclusive, so the envelope counts as expired at exactly the expiry second; without
     * an expiry it never expires.
     */
    fun isExpired(nowEpochSeconds: Long): Boolean =
        expiryEpochSeconds?.let { nowEpochSeconds >= it } ?: false

    fun remainingSeconds(nowEpochSeconds: Long): Long? =
        expiryEpochSeconds?.minus(nowEpochSeconds)

    fun payloadFits(maxPayloadBytes: Int): Boolean = payload.size <= maxPayloadBytes

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeshEnvelope) return false
        return version == other.version &&
            trafficClass == other.trafficClass &&
            deliveryMode == other.deliveryMode &&
            hopLimit == other.hopLimit &&
            expiryEpochSeconds == other.expiryEpochSeconds &&
            createdAtEpochSeconds == other.createdAtEpochSeconds &&
            packetId.contentEquals(other.packetId) &&
            destinationId.contentEquals(other.destinationId) &&
            payload.contentEquals(other.payload)
    }

    /**
     * Leaves out createdAtEpochSeconds, but equal envelopes still hash equal because equals checks
     * every field used here.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + trafficClass.hashCode()
        result = 31 * result + deliveryMode.hashCode()
        result = 31 * result + hopLimit
        result = 31 * result + (expiryEpochSeconds?.hashCode() ?: 0)
        result = 31 * result + packetId.contentHashCode()
        result = 31 * result + destinationId.contentHashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }

    companion object {
        const val MAGIC = "PHM1"
        const val VERSION = 1
        const val ID_BYTES = 16
        /**
         * The fields sum to 65 bytes.
         */
        const val HEADER_BYTES =
            4 + 1 + 1 + 1 + 1 + 1 + 8 + 8 + ID_BYTES + ID_BYTES + 4 + 4 // magic version class mode hop flags createdAt expiry packetId destination payloadLen crc
        const val MAX_PAYLOAD_BYTES = 256 * 1024
        const val MAX_HOP_LIMIT = 16
        private const val FLAG_HAS_EXPIRY = 0x01
        val MAGIC_BYTES = MAGIC.toByteArray(Charsets.US_ASCII)

        fun looksLike(bytes: ByteArray): Boolean {
            if (bytes.size < MAGIC_BYTES.size) return false
            return MAGIC_BYTES.indices.all { index -> bytes[index] == MAGIC_BYTES[index] }
        }

        fun randomId(random: Random = Random()): ByteArray =
            ByteArray(ID_BYTES).also { random.nextBytes(it) }

        /**
         * Checks run in this order: size, magic, version, enums, hop limit, timestamps, payload
         * length, exact total length and CRC. The first failure is returned, so the CRC is checked
         * only on a well-formed frame.
         */
        fun decode(bytes: ByteArray): Decoded {
            if (bytes.size < HEADER_BYTES) return Decoded(error = ParseError.TOO_SHORT)
            if (!looksLike(bytes)) return Decoded(error = ParseError.BAD_MAGIC)

            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            buf.position(MAGIC_BYTES.size)
            // Masking with 0xff reads each byte as unsigned (0..255).
            val version = buf.get().toInt() and 0xff
            if (version != VERSION) return Decoded(error = ParseError.UNSUPPORTED_VERSION)
            val trafficClassRaw = buf.get().toInt() and 0xff
            val deliveryModeRaw = buf.get().toInt() and 0xff
            val hopLimit = buf.get().toInt() and 0xff
            // This bounds check guarantees that the entries lookup at the end cannot go out of
            // range.
            if (trafficClassRaw >= MeshTrafficClass.entries.size) {
                return Decoded(error = ParseError.UNKNOWN_TRAFFIC_CLASS)
            }
            if (deliveryModeRaw >= DeliveryMode.entries.size) {
                return Decoded(error = ParseError.UNKNOWN_DELIVERY_MODE)
            }
            if (hopLimit > MAX_HOP_LIMIT) return Decoded(error = ParseError.HOP_LIMIT_OUT_OF_RANGE)
            val flags = buf.get().toInt() and 0xff
            val createdAtEpochSeconds = buf.long
            if (createdAtEpochSeconds < 0L) return Decoded(error = ParseError.BAD_TIMESTAMP)
            val expiryRaw = buf.long
            // When the flag bit is clear, expiryRaw is ignored whatever it holds.
            val expiry = if (flags and FLAG_HAS_EXPIRY == 0) {
                null
            } else if (expiryRaw <= 0L) {
                return Decoded(error = ParseError.BAD_TIMESTAMP)
            } else expiryRaw
            // A createdAt of 0 means unknown, so the ordering check is skipped; created 1000 with
            // expiry 999 is rejected.
            if (expiry != null && createdAtEpochSeconds > 0L && expiry < createdAtEpochSeconds) {
                return Decoded(error = ParseError.BAD_TIMESTAMP)
            }
            val packetId = ByteArray(ID_BYTES).also(buf::get)
            val destinationId = ByteArray(ID_BYTES).also(buf::get)
            val payloadLen = buf.int
            if (payloadLen < 0 || payloadLen > MAX_PAYLOAD_BYTES) {
                return Decoded(error = ParseError.PAYLOAD_TOO_LARGE)
            }
            // The length must match exactly, so trailing bytes are rejected; payloadLen 10
            // requires exactly 75 bytes.
            if (bytes.size != HEADER_BYTES + payloadLen) {
                return Decoded(error = ParseError.LENGTH_MISMATCH)
            }

            val crcOffset = bytes.size - 4
            // The CRC is read from its own wrapped view, so buf stays at the payload start for the
            // read below.
            val expectedCrc = ByteBuffer.wrap(bytes, crcOffset, 4).order(ByteOrder.BIG_ENDIAN).int
            val crc = CRC32().apply { update(bytes, 0, crcOffset) }
            if (crc.value.toInt() != expectedCrc) return Decoded(error = ParseError.CHECKSUM_MISMATCH)

            val payload = ByteArray(payloadLen).also(buf::get)
            return Decoded(
                MeshEnvelope(
                    version = version,
                    packetId = packetId,
                    destinationId = destinationId,
                    trafficClass = MeshTrafficClass.entries[trafficClassRaw],
                    deliveryMode = DeliveryMode.entries[deliveryModeRaw],
                    hopLimit = hopLimit,
                    expiryEpochSeconds = expiry,
                    payload = payload,
                    createdAtEpochSeconds = createdAtEpochSeconds,
                ),
            )
        }

        /**
         * Returns the same array when it is already the right size.
         */
        private fun ByteArray.padTo(size: Int): ByteArray =
            if (this.size == size) this else copyOf(size)
    }

    /**
     * decode sets exactly one of these two fields.
     */
    data class Decoded(
        val envelope: MeshEnvelope? = null,
        val error: ParseError? = null,
    ) {
        val ok: Boolean get() = envelope != null
    }

    enum class ParseError {
        TOO_SHORT,
        BAD_MAGIC,
        UNSUPPORTED_VERSION,
        UNKNOWN_TRAFFIC_CLASS,
        UNKNOWN_DELIVERY_MODE,
        HOP_LIMIT_OUT_OF_RANGE,
        BAD_TIMESTAMP,
        PAYLOAD_TOO_LARGE,
        LENGTH_MISMATCH,
        CHECKSUM_MISMATCH,
    }
}

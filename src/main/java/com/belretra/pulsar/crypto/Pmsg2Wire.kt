package com.belretra.pulsar.crypto

import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.mesh.PeerWire
import java.security.MessageDigest

/**
 * pmsg2 wire format.
 *
 * - INIT   (code-sealed): the initiator's public bundle.
 * - RESP   (code-sealed): the responder's bundle plus the session tag.
 * - CHAT   (session-ratcheted): Double-Ratchet frames per message.
 */
object Pmsg2Wire {

    const val VERSION = 1
    const val HEADER_BYTES = 19
    const val TYPE_INIT = 0x01
    const val TYPE_RESPONSE = 0x02

    /** magic prefix of message frames. */
    const val MESSAGE_MAGIC = "PMSG2"
    const val HANDSHAKE_MAGIC = "PHSK1"
    /** leg-1 type that also carries the sender's own code. */
    const val TYPE_INIT_V2 = 0x03

    fun looksLikeHandshake(bytes: ByteArray) = PeerWire.looksLikeMagic(bytes, HANDSHAKE_MAGIC)
    fun looksLikeMessage(bytes: ByteArray) = PeerWire.looksLikeMagic(bytes, MESSAGE_MAGIC)

    data class InitPacket(
        val senderCode: String,
        val bundle: HybridCryptoEngine.PublicBundle,
        val legacy: Boolean
    )
    data class ResponsePacket(val tag: Int, val bundle: HybridCryptoEngine.ResponseBundle)

    data class Header(val tag: Int, val ratchet: Int, val index: Int)

    private val TAG_INFO = "PULSAR/v5/pmsg2/session-tag".toByteArray()

    /** first four bytes (little-endian) of SHA-256 over the tag label and both bundles. */
    fun sessionTag(initiatorBundle: ByteArray, responderBundle: ByteArray): Int {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(TAG_INFO + initiatorBundle + responderBundle)
        return (d[0].toInt() and 0xFF) or ((d[1].toInt() and 0xFF) shl 8) or
            ((d[2].toInt() and 0xFF) shl 16) or ((d[3].toInt() and 0xFF) shl 24)
    }

    // ---------- handshake legs (code-sealed) ----------

    /** legacy leg 1 (no return address). */
    fun encodeInit(code: String, bundle: HybridCryptoEngine.PublicBundle): ByteArray? = runCatching {
        val body = byteArrayOf(TYPE_INIT.toByte()) + bundle.encode()
        PeerWire.sealRaw(HANDSHAKE_MAGIC, code, body)
    }.getOrNull()

    /**
     * leg 1 with the sender's own handshake code as a return address.
     * `null` when the normalized sender code is not 4..64 characters long.
     */
    fun encodeInitV2(code: String, bundle: HybridCryptoEngine.PublicBundle, senderCode: String): ByteArray? =
        runCatching {
            val sender = InviteCodes.normalizePeer(senderCode)
            if (sender.length !in 4..64) return null
            val encoded = bundle.encode()
            val codeBytes = sender.toByteArray(Charsets.US_ASCII)
            val body = ByteArray(2 + codeBytes.size + encoded.size)
            body[0] = TYPE_INIT_V2.toByte()
            body[1] = codeBytes.size.toByte()
            System.arraycopy(codeBytes, 0, body, 2, codeBytes.size)
            System.arraycopy(encoded, 0, body, 2 + codeBytes.size, encoded.size)
            PeerWire.sealRaw(HANDSHAKE_MAGIC, code, body)
        }.getOrNull()

    fun decodeInitV2(bytes: ByteArray, code: String): InitPacket? = runCatching {
        val body = PeerWire.openRaw(bytes, HANDSHAKE_MAGIC, code) ?: return null
        if (body.size < 3 || (body[0].toInt() and 0xFF) != TYPE_INIT_V2) return null
        val idLen = body[1].toInt() and 0xFF
        // the same 4..64 window `encodeInitV2` accepts the identifier length in.
        if (idLen !in 4..64) return null
        if (body.size != 2 + idLen + 32 + 1184) return null
        val sender = InviteCodes.normalizePeer(String(body, 2, idLen, Charsets.US_ASCII))
        if (sender.length < 4) return null
        val bundle = HybridCryptoEngine.PublicBundle.decode(body.copyOfRange(2 + idLen, body.size))
        InitPacket(sender, bundle, legacy = false)
    }.getOrNull()

    /** Accepts leg-1 in either shape; a legacy leg yields an empty sender code. */
    fun decodeInitAny(bytes: ByteArray, code: String): InitPacket? =
        decodeInitV2(bytes, code)
            ?: decodeInit(bytes, code)?.let { InitPacket("", it, legacy = true) }

    fun decodeInit(bytes: ByteArray, code: String): HybridCryptoEngine.PublicBundle? = runCatching {
        val body = PeerWire.openRaw(bytes, HANDSHAKE_MAGIC, code) ?: return null
        if (body.isEmpty() || (body[0].toInt() and 0xFF) != TYPE_INIT) return null
        if (body.size != 1217) return null
        HybridCryptoEngine.PublicBundle.decode(body.copyOfRange(1, body.size))
    }.getOrNull()

    fun encodeResponse(code: String, tag: Int, response: HybridCryptoEngine.ResponseBundle): ByteArray? =
        runCatching {
            val body = byteArrayOf(TYPE_RESPONSE.toByte()) + ByteArray(4).also { writeInt(it, 0, tag) } +
                response.encode()
            PeerWire.sealRaw(HANDSHAKE_MAGIC, code, body)
        }.getOrNull()

    fun decodeResponse(bytes: ByteArray, code: String): ResponsePacket? = runCatching {
        val body = PeerWire.openRaw(bytes, HANDSHAKE_MAGIC, code) ?: return null
        if (body.size != 1125) return null
        if ((body[0].toInt() and 0xFF) != TYPE_RESPONSE) return null
        val tag = readInt(body, 1)
        val response = HybridCryptoEngine.ResponseBundle.decode(body.copyOfRange(5, body.size))
        ResponsePacket(tag, response)
    }.getOrNull()

    /** body[0] type, or 0 when the frame does not open with this code or is empty. */
    fun handshakeType(bytes: ByteArray, code: String): Int {
        val body = PeerWire.openRaw(bytes, HANDSHAKE_MAGIC, code) ?: return 0
        return if (body.isEmpty()) 0 else body[0].toInt() and 0xFF
    }

    // ---------- session messages (ratchet-protected) ----------

    /** chat message; `domain` selects the AAD label. */
    fun encodeMessage(
        ratchet: DoubleRatchetSession,
        tag: Int,
        plaintext: ByteArray,
        domain: String = "PULSAR/V5/MESSAGE"
    ): ByteArray? = runCatching {
        val sealed = ratchet.encrypt(plaintext, messageAad(tag, domain))
        val out = ByteArray(HEADER_BYTES + sealed.blob.size)
        val magic = MESSAGE_MAGIC.toByteArray(Charsets.US_ASCII)
        System.arraycopy(magic, 0, out, 0, magic.size)
        out[5] = VERSION.toByte()
        out[6] = 0
        writeInt(out, 7, tag)
        writeInt(out, 11, sealed.ratchet)
        writeInt(out, 15, sealed.index)
        System.arraycopy(sealed.blob, 0, out, HEADER_BYTES, sealed.blob.size)
        out
    }.getOrNull()

    fun decodeMessage(
        ratchet: DoubleRatchetSession,
        tag: Int,
        bytes: ByteArray,
        domain: String = "PULSAR/V5/MESSAGE"
    ): ByteArray? = runCatching {
        val h = headerOf(bytes) ?: return null
        if (h.tag != tag) return null
        if (bytes.size <= HEADER_BYTES) return null
        val blob = bytes.copyOfRange(HEADER_BYTES, bytes.size)
        val message = DoubleRatchetSession.RatchetMessage(h.index, h.ratchet, blob)
        ratchet.decrypt(message, messageAad(tag, domain))
    }.getOrNull()

    /**
     * header of an encoded pmsg2 message, read without decrypting anything.
     */
    fun headerOf(bytes: ByteArray): Header? {
        if (bytes.size < HEADER_BYTES) return null
        if (!looksLikeMessage(bytes)) return null
        if ((bytes[5].toInt() and 0xFF) != VERSION) return null
        return Header(
            tag = readInt(bytes, 7),
            ratchet = readInt(bytes, 11),
            index = readInt(bytes, 15)
        )
    }

    /** routing tag of an encoded pmsg2 message, or `null` for anything else. */
    fun tagOf(bytes: ByteArray): Int? = headerOf(bytes)?.tag

    // AAD head for the default message domain, built once.
    private val MESSAGE_AAD_HEAD = CryptoDomain.label("PULSAR/V5/MESSAGE", "") + byteArrayOf()

    private fun messageAad(tag: Int, domain: String): ByteArray {
        val head = if (domain == "PULSAR/V5/MESSAGE") MESSAGE_AAD_HEAD
        else CryptoDomain.label(domain, "") + byteArrayOf()
        val aad = ByteArray(head.size + 4)
        System.arraycopy(head, 0, aad, 0, head.size)
        writeInt(aad, head.size, tag)
        return aad
    }

    private fun writeInt(out: ByteArray, offset: Int, value: Int) {
        out[offset] = (value and 0xFF).toByte()
        out[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        out[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        out[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }

    private fun readInt(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
}

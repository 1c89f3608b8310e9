/*
 * Packs chat, voice, call, policy, file, receipt, capability and pulse payloads into encrypted
 * frames that start with a five-character ASCII magic, and unpacks them again. Each encoder
 * normalizes the shared code, builds a small type-specific plaintext and hands it to frame. frame
 * derives a key from the code and the current epoch, seals the plaintext with associated data that
 * mirrors the header, and writes a version-2 header carrying a code hint and a message index.
 * Decoders run parse, then resolveCode, then open, which also tries the neighbouring epochs, and
 * finally a type-specific reader. Legacy frames that carry the code in clear are still accepted on
 * receive, and most encoders and decoders turn any exception into null.
 */
package com.belretra.pulsar.mesh

import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.crypto.EpochClock
import com.belretra.pulsar.crypto.Hkdf
import com.belretra.pulsar.crypto.HybridCryptoEngine
import com.belretra.pulsar.crypto.MessageKeyLadder
import com.belretra.pulsar.crypto.SignatureVerifier
import java.security.MessageDigest

/**
 * Holds no mutable state of its own; each call reads the clock afresh, and keys come from Hkdf and
 * MessageKeyLadder.
 */
object PeerWire {
    /**
     * Each magic occupies the first five bytes of a frame; isCodeFreeFrame and indexOf read the
     * version byte at offset 5, so every magic must stay five ASCII characters.
     */
    const val CHAT_MAGIC = "PMSG1"
    const val VOICE_MAGIC = "PVOI1"
    const val CALL_MAGIC = "PCAL1"
    const val VOICE_BLOCK_MAGIC = "PVOI2"
    const val VOICE_NOTE_MAGIC = "PVNT1"
    const val POLICY_MAGIC = "PPSY1"
    const val FILE_MAGIC = "PFIL1"
    const val RECEIPT_MAGIC = "PRCP1"
    const val CAP_MAGIC = "PCAP1"
    // Signed chat plaintext: [0x01][32-byte sender pubkey][64-byte sig][author\u0001text].
    private const val SIGNED = 0x01
    // Signature v2 also binds the message index into the signed payload.
    private const val SIGNED_V2 = 0x02
    const val PULSE_MAGIC = "PPUL1"
    /**
     * Written as the first plaintext byte of a capability frame; decodeCapability rejects any
     * other value.
     */
    const val CAP_VERSION = 1
    /**
     * Value stored in Chat.signatureVersion for a SIGNED_V2 body, where 1 marks a v1 signature and
     * 0 an unsigned body.
     */
    const val SIGNATURE_VERSION_BOUND = 2
    /**
     * Prefix of the v1 signed payload; signer and verifier must use identical bytes, so changing
     * it invalidates every v1 signature.
     */
    private const val SIGN_CONTEXT = "PULSAR-MSG-SIG-v1"

    // Signed over the context, the code fingerprint, the author and the text.
    fun chatSignaturePayload(code: String, author: String, text: String): ByteArray =
        SIGN_CONTEXT.toByteArray() + sha256(normalizeCode(code).toByteArray()) +
                author.toByteArray() + byteArrayOf(1) + text.toByteArray()

    /**
     * Written after the magic in every frame this object builds; legacy frames put a code length
     * of 4 to 64 in that byte, so the value 2 cannot be mistaken for one.
     */
    const val FRAME_VERSION = 2
    /**
     * Fixed label fed to Hkdf for the code key; changing it yields different keys and peers using
     * the old label can no longer open frames.
     */
    private val INFO = "PULSAR-PEER-PSK-v1".toByteArray()

    /**
     * Splits author from text in chat plaintext; decoding splits at its first occurrence.
     */
    private const val SEPARATOR = '\u0001'
    /**
     * Result of decodeCapability; signatureV2 is bit 0 of the second plaintext byte.
     */
    data class Capability(val code: String, val signatureV2: Boolean)
    /**
     * senderPublicKey and signature are null for unsigned bodies, messageIndex comes from the
     * frame header or the caller of decodeChatBody, and signatureVersion is 0, 1 or 2.
     */
    data class Chat(
        val code: String,
        val author: String,
        val text: String,
        val senderPublicKey: ByteArray? = null,
        val signature: ByteArray? = null,
        val messageIndex: Long = 0,
        val legacy: Boolean = false,
        val ratchet: Boolean = false,
        val signatureVersion: Int = 0
    )
    data class Voice(val code: String, val pcm: ByteArray)
    /** A live voice block of ADPCM audio. */
    data class VoiceBlock(val code: String, val sequence: Int, val `final`: Boolean, val adpcm: ByteArray)
    /** Voice note: ADPCM body with duration and mask id. */
    data class VoiceNoteFrame(val code: String, val durationMillis: Int, val maskId: Int, val adpcm: ByteArray)
    /**
     * kind is the first plaintext byte turned back into a Char, and body holds the bytes after it.
     */
    data class Call(val code: String, val kind: Char, val body: ByteArray) {
        /**
         * Decodes the body as UTF-8 and falls back to an empty string if decoding throws.
         */
        val text: String
            get() = runCatching { String(body, Charsets.UTF_8) }.getOrDefault("")
    }
    /**
     * sentAtMillis and epoch are the two 64-bit little-endian fields written by encodePulse.
     */
    data class Pulse(val code: String, val kind: Char, val sentAtMillis: Long, val epoch: Long)
    /** Per-code policy payload carried inside the encrypted frame. */
    data class PolicySync(val code: String, val payload: String)
    data class FileChunk(val code: String, val chunk: FileTransferManager.Chunk)
    data class Receipt(val code: String, val wireHash: String)

    /**
     * For v2 frames code is null and hint and index come from the header; for legacy frames code
     * is the clear-text code, index is 0 and hint stays 0.
     */
    private data class Parsed(
        val code: String?,
        val sealed: ByteArray,
        val index: Long,
        val legacy: Boolean,
        val hint: Int = 0
    )

    /**
     * Derives 32 bytes from the hyphen-free normalized code and a label tagged with the epoch, so
     * "ab-cd" and "ABCD" share a key while each epoch gets a different one.
     */
    fun key(code: String, epoch: Long = EpochClock.of(System.currentTimeMillis())): ByteArray =
        Hkdf.derive(normalizeCode(code).replace("-", "").toByteArray(), INFO, INFO + ":epoch:$epoch".toByteArray(), 32)

    /**
     * Trims, uppercases and keeps only letters, digits and hyphens: " ab-c d!" becomes "AB-CD".
     */
    fun normalizeCode(code: String): String = code.trim().uppercase().filter { it.isLetterOrDigit() || it == '-' }

    /**
     * Ignores case, hyphens and punctuation; two blank or null inputs do not match because the
     * left side must be non-empty.
     */
    fun sameCode(a: String?, b: String?): Boolean {
        val left = normalizeCode(a.orEmpty()).replace("-", "")
        val right = normalizeCode(b.orEmpty()).replace("-", "")
        return left.isNotEmpty() && left == right
    }

    /**
     * Builds a padded chat body, signed when a signer is given, and seals it under a per-message
     * key tied to the next ladder index, which frame also writes into the header for the receiver.
     */
    fun encodeChat(
        code: String,
        author: String,
        text: String,
        padBlock: Int = 0,
        signer: SignatureVerifier.KeyPair? = null,
        signatureVersion: Int = 1
    ): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            // Codes under four characters after normalizing are refused; this return leaves
            // encodeChat itself with null.
            if (c.length < 4) return null
            // Taken once and used for both the v2 signature payload and the key, so signature and
            // header carry the same index.
            val index = MessageKeyLadder.nextIndex()
            // Unsigned bodies record version 0; otherwise out-of-range requests are clamped, so 5
            // becomes 2 and 0 becomes 1.
            val version = if (signer == null) 0 else signatureVersion.coerceIn(1, 2)
            // Padding is added after signing, so the signed payload never includes the zero bytes
            // and the decoder trims them before splitting.
            frame(CHAT_MAGIC, c, pad(chatBody(c, author, text, signer, version, index), padBlock), index, perMessageKey = true)
        }.getOrNull()

    // Builds the chat plaintext: flag byte, optional public key and signature, then author and text.
    fun chatBody(code: String, author: String, text: String, signer: SignatureVerifier.KeyPair? = null, signatureVersion: Int = 1, index: Long = 0): ByteArray {
        // The normalized code feeds only the signature payload; the unsigned branch does not use
        // it.
        val c = normalizeCode(code)
        // Blank authors become the same default name the decoder substitutes, so the signed author
        // and the decoded author agree.
        val who = author.ifBlank { "상대" }
        val rest = (who + SEPARATOR + text).toByteArray()
        return if (signer != null) {
            val bound = signatureVersion >= 2
            val signable = if (bound) chatSignaturePayloadV2(c, who, text, index)
            else chatSignaturePayload(c, who, text)
            val sig = SignatureVerifier.sign(signer.privateKey, signable)
            // Layout is flag byte, public key, signature, then author, separator and text; with a
            // 32-byte key and 64-byte signature the author starts at offset 97, which
            // chatFromPlain assumes.
            ByteArray(1 + signer.publicKey.size + sig.size + rest.size).also {
                it[0] = if (bound) SIGNED_V2.toByte() else SIGNED.toByte()
                System.arraycopy(signer.publicKey, 0, it, 1, signer.publicKey.size)
                System.arraycopy(sig, 0, it, 1 + signer.publicKey.size, sig.size)
                System.arraycopy(rest, 0, it, 1 + signer.publicKey.size + sig.size, rest.size)
            }
        } else ByteArray(1 + rest.size).also { it[0] = 0; System.arraycopy(rest, 0, it, 1, rest.size) }
    }

    /** Decodes an already decrypted chat plaintext. */
    fun decodeChatBody(plain: ByteArray, code: String, index: Long = 0, legacy: Boolean = false, ratchet: Boolean = false): Chat? =
        chatFromPlain(plain, normalizeCode(code), Parsed(null, ByteArray(0), index, legacy), ratchet)

    /** Signature v2 binds version, code hash, transcript index, sender and text. */
    fun chatSignaturePayloadV2(code: String, author: String, text: String, index: Long): ByteArray {
        val context = "PULSAR-MSG-SIG-v2".toByteArray()
        // Sized exactly for the context, a 32-byte SHA-256 of the code, 8 index bytes, author, one
        // separator byte and text.
        val out = ByteArray(context.size + 32 + 8 + author.toByteArray().size + 1 + text.toByteArray().size)
        var offset = 0
        System.arraycopy(context, 0, out, offset, context.size); offset += context.size
        System.arraycopy(sha256(normalizeCode(code).toByteArray()), 0, out, offset, 32); offset += 32
        // Little-endian index: 258 is written as 02 01 00 00 00 00 00 00.
        repeat(8) { i -> out[offset + i] = ((index ushr (i * 8)) and 0xff).toByte() }; offset += 8
        author.toByteArray().copyInto(out, offset); offset += author.toByteArray().size
        // The separator byte keeps author "ab" with text "c" distinct from author "a" with text
        // "bc".
        out[offset] = 1; offset += 1
        text.toByteArray().copyInto(out, offset)
        return out
    }

    // Zero-pads the plaintext up to the next multiple of the block size; receivers strip trailing NULs.
    private fun pad(plain: ByteArray, block: Int): ByteArray =
        if (block <= 0) plain else plain.copyOf((plain.size / block + 1) * block)

    /**
     * Seals raw PCM under the code key with header index 0; empty audio is refused.
     */
    fun encodeVoice(code: String, pcm: ByteArray): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            if (c.length < 4 || pcm.isEmpty()) return null
            frame(VOICE_MAGIC, c, pcm)
        }.getOrNull()

    fun encodeCall(code: String, kind: Char, body: ByteArray = ByteArray(0)): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            if (c.length < 4) return null
            // The kind is cut to one byte; decodeCall sign-extends it, so only kinds below 128
            // come back unchanged.
            val plain = ByteArray(1 + body.size).also { it[0] = kind.code.toByte(); System.arraycopy(body, 0, it, 1, body.size) }
            frame(CALL_MAGIC, c, plain)
        }.getOrNull()

    /**
     * Accepts v2 frames opened with the caller's code and legacy frames whose embedded code
     * matches it; an empty plaintext yields null.
     */
    fun decodeCall(bytes: ByteArray, code: String): Call? =
        runCatching {
            val parsed = parse(bytes, CALL_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, CALL_MAGIC) ?: return null
            if (plain.isEmpty()) return null
            Call(c, plain[0].toInt().toChar(), plain.copyOfRange(1, plain.size))
        }.getOrNull()

    /** Legacy receive-only path: decrypts frames that carry their own code. */
    fun decodeCall(bytes: ByteArray): Call? = runCatching {
        val parsed = parse(bytes, CALL_MAGIC) ?: return null
        // A v2 frame has no embedded code, so this overload returns null for it.
        val code = parsed.code ?: return null
        val plain = open(parsed, code, CALL_MAGIC) ?: return null
        if (plain.isEmpty()) null else Call(code, plain[0].toInt().toChar(), plain.copyOfRange(1, plain.size))
    }.getOrNull()

    fun decodeChat(bytes: ByteArray, code: String): Chat? =
        runCatching {
            val parsed = parse(bytes, CHAT_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            // v2 chat frames were sealed with the per-message key for the header index, legacy
            // frames with the code key.
            val plain = open(parsed, c, CHAT_MAGIC, perMessageKey = !parsed.legacy) ?: return null
            // ratchet is false on this path; only decodeChatBody lets the caller set it.
            chatFromPlain(plain, c, parsed, ratchet = false)
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped chat frame. */
    fun decodeChat(bytes: ByteArray): Chat? = runCatching {
        val parsed = parse(bytes, CHAT_MAGIC) ?: return null
        val code = parsed.code ?: return null
        // Legacy frames never use the per-message key.
        val plain = open(parsed, code, CHAT_MAGIC, perMessageKey = false) ?: return null
        chatFromPlain(plain, code, parsed, ratchet = false)
    }.getOrNull()

    private fun chatFromPlain(plain: ByteArray, code: String, parsed: Parsed, ratchet: Boolean = false): Chat? {
        var senderKey: ByteArray? = null
        var signature: ByteArray? = null
        var signatureVersion = 0
        // Legacy plaintext has no flag byte: the whole buffer is author, separator and text, with
        // padding NULs trimmed.
        val text = if (parsed.legacy) String(plain).trimEnd('\u0000')
        else {
            if (plain.isEmpty()) return null
            // Flag byte 0x01 or 0x02 marks a signed body; any other value is treated as unsigned.
            val signed = when (plain[0].toInt() and 0xff) {
                SIGNED, SIGNED_V2 -> true
                else -> false
            }
            if (signed) {
                // SIGNED_V2 shares the v1 layout; only the signed payload differs.
                senderKey = if (plain.size < 97) return null else plain.copyOfRange(1, 33)
                signature = plain.copyOfRange(33, 97)
                // Both flags parse the same way; only the recorded version differs, which tells a
                // verifier which payload builder to use.
                signatureVersion = if ((plain[0].toInt() and 0xff) == SIGNED_V2) SIGNATURE_VERSION_BOUND else 1
                String(plain, 97, plain.size - 97).trimEnd('\u0000')
            } else {
                // Unsigned body: skips only the flag byte.
                String(plain, 1, plain.size - 1).trimEnd('\u0000')
            }
        }
        val idx = text.indexOf(SEPARATOR)
        val author = if (idx > 0) text.substring(0, idx).ifBlank { "상대" } else "상대"
        val body = if (idx < 0) text else text.substring(idx + 1)
        // Blank messages are dropped, including bodies that held only padding.
        if (body.isBlank()) return null
        // The message index comes from the frame header.
        val fromFrame = parsed.index
        return Chat(code, author, body, senderKey, signature, fromFrame, parsed.legacy, ratchet, signatureVersion)
    }

    fun decodeVoice(bytes: ByteArray, code: String): Voice? =
        runCatching {
            val parsed = parse(bytes, VOICE_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val pcm = open(parsed, c, VOICE_MAGIC) ?: return null
            // Empty PCM after decryption yields null, matching the encoder's check.
            if (pcm.isEmpty()) null else Voice(c, pcm)
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped frame. */
    fun decodeVoice(bytes: ByteArray): Voice? = runCatching {
        val parsed = parse(bytes, VOICE_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val pcm = open(parsed, code, VOICE_MAGIC) ?: return null
        if (pcm.isEmpty()) null else Voice(code, pcm)
    }.getOrNull()

    // Live voice block body: sequence u32 LE, flags (bit 0 = final), then ADPCM.
    fun encodeVoiceBlock(code: String, sequence: Int, isFinal: Boolean, adpcm: ByteArray): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            if (c.length < 4 || adpcm.isEmpty()) return null
            val plain = ByteArray(5 + adpcm.size)
            // Sequence is stored as 32 bits little-endian; ushr keeps the bit pattern, so -1
            // writes FF FF FF FF and decodes back to -1.
            for (i in 0 until 4) plain[i] = ((sequence ushr (i * 8)) and 0xff).toByte()
            // Flags byte: bit 0 set marks the last block of a stream.
            plain[4] = if (isFinal) 1 else 0
            System.arraycopy(adpcm, 0, plain, 5, adpcm.size)
            frame(VOICE_BLOCK_MAGIC, c, plain)
        }.getOrNull()

    fun decodeVoiceBlock(bytes: ByteArray, code: String): VoiceBlock? =
        runCatching {
            val parsed = parse(bytes, VOICE_BLOCK_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, VOICE_BLOCK_MAGIC) ?: return null
            // Needs the five header bytes plus at least one ADPCM byte.
            if (plain.size <= 5) return null
            var seq = 0
            // Rebuilds the little-endian sequence; masking with 0xff stops negative bytes from
            // spilling into higher bits.
            for (i in 0 until 4) seq = seq or ((plain[i].toInt() and 0xff) shl (i * 8))
            // Only bit 0 of the flags byte is read; other bits are ignored.
            VoiceBlock(c, seq, (plain[4].toInt() and 0x01) == 1, plain.copyOfRange(5, plain.size))
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped voice block. */
    fun decodeVoiceBlock(bytes: ByteArray): VoiceBlock? = runCatching {
        val parsed = parse(bytes, VOICE_BLOCK_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val plain = open(parsed, code, VOICE_BLOCK_MAGIC) ?: return null
        if (plain.size <= 5) return null
        var seq = 0
        for (i in 0 until 4) seq = seq or ((plain[i].toInt() and 0xff) shl (i * 8))
        VoiceBlock(code, seq, (plain[4].toInt() and 0x01) == 1, plain.copyOfRange(5, plain.size))
    }.getOrNull()

    /**
     * Checks only the magic prefix, with no length check or decryption.
     */
    fun looksLikeVoiceBlock(bytes: ByteArray): Boolean = hasMagic(bytes, VOICE_BLOCK_MAGIC)

    fun encodeVoiceNote(code: String, durationMillis: Int, maskId: Int, adpcm: ByteArray): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            if (c.length < 4 || adpcm.isEmpty()) return null
            // Layout is duration as u32 little-endian, mask id byte, a reserved zero byte, then
            // ADPCM.
            val plain = ByteArray(4 + 1 + 1 + adpcm.size)
            for (i in 0 until 4) plain[i] = ((durationMillis ushr (i * 8)) and 0xff).toByte()
            // Only the low 8 bits of maskId survive: 300 is stored and decoded as 44.
            plain[4] = (maskId and 0xff).toByte()
            // Reserved byte is written as zero and skipped by the decoder without being checked.
            plain[5] = 0
            System.arraycopy(adpcm, 0, plain, 6, adpcm.size)
            frame(VOICE_NOTE_MAGIC, c, plain)
        }.getOrNull()

    fun decodeVoiceNote(bytes: ByteArray, code: String): VoiceNoteFrame? =
        runCatching {
            val parsed = parse(bytes, VOICE_NOTE_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, VOICE_NOTE_MAGIC) ?: return null
            voiceNoteFromPlain(plain, c)
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped voice-note frame. */
    fun decodeVoiceNote(bytes: ByteArray): VoiceNoteFrame? = runCatching {
        val parsed = parse(bytes, VOICE_NOTE_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val plain = open(parsed, code, VOICE_NOTE_MAGIC) ?: return null
        voiceNoteFromPlain(plain, code)
    }.getOrNull()

    fun looksLikeVoiceNote(bytes: ByteArray): Boolean = hasMagic(bytes, VOICE_NOTE_MAGIC)

    private fun voiceNoteFromPlain(plain: ByteArray, code: String): VoiceNoteFrame? {
        // At least one ADPCM byte must follow the six header bytes.
        if (plain.size <= 6) return null
        var duration = 0
        for (i in 0 until 4) duration = duration or ((plain[i].toInt() and 0xff) shl (i * 8))
        val maskId = plain[4].toInt() and 0xff
        val adpcm = plain.copyOfRange(6, plain.size)
        if (adpcm.isEmpty()) return null
        return VoiceNoteFrame(code, duration, maskId, adpcm)
    }

    fun encodePolicy(code: String, payload: String): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            // Blank payloads are refused; the text travels as UTF-8 under the code key.
            if (c.length < 4 || payload.isBlank()) return null
            frame(POLICY_MAGIC, c, payload.toByteArray(Charsets.UTF_8))
        }.getOrNull()

    fun decodePolicy(bytes: ByteArray, code: String): PolicySync? =
        runCatching {
            val parsed = parse(bytes, POLICY_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, POLICY_MAGIC) ?: return null
            // Trailing NULs are trimmed and a blank result becomes null through takeIf.
            PolicySync(c, String(plain, Charsets.UTF_8).trimEnd('\u0000')).takeIf { it.payload.isNotBlank() }
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped policy snapshot. */
    fun decodePolicy(bytes: ByteArray): PolicySync? = runCatching {
        val parsed = parse(bytes, POLICY_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val plain = open(parsed, code, POLICY_MAGIC) ?: return null
        val payload = String(plain, Charsets.UTF_8).trimEnd('\u0000')
        if (payload.isBlank()) null else PolicySync(code, payload)
    }.getOrNull()

    fun looksLikePolicy(bytes: ByteArray): Boolean = hasMagic(bytes, POLICY_MAGIC)

    fun encodeFileChunk(code: String, chunk: FileTransferManager.Chunk): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            // Chunk serialization belongs to FileTransferManager.Chunk; this method refuses empty
            // payloads and seals the encoded bytes.
            if (c.length < 4 || chunk.payload.isEmpty()) return null
            frame(FILE_MAGIC, c, chunk.encode())
        }.getOrNull()

    fun decodeFileChunk(bytes: ByteArray, code: String): FileChunk? =
        runCatching {
            val parsed = parse(bytes, FILE_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, FILE_MAGIC) ?: return null
            // If Chunk.decode rejects the plaintext, the whole call returns null.
            FileChunk(c, FileTransferManager.Chunk.decode(plain) ?: return null)
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped file chunk. */
    fun decodeFileChunk(bytes: ByteArray): FileChunk? = runCatching {
        val parsed = parse(bytes, FILE_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val plain = open(parsed, code, FILE_MAGIC) ?: return null
        FileChunk(code, FileTransferManager.Chunk.decode(plain) ?: return null)
    }.getOrNull()

    fun looksLikeFile(bytes: ByteArray): Boolean = hasMagic(bytes, FILE_MAGIC)

    fun encodeReceipt(code: String, wireHash: String): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            // The hash is trimmed and lowercased before the length check and before sealing, so "
            // ABCDEF12 " is sent as "abcdef12".
            if (c.length < 4 || wireHash.trim().lowercase().length < 8) return null
            sealRaw(RECEIPT_MAGIC, c, wireHash.trim().lowercase().toByteArray(Charsets.US_ASCII))
        }.getOrNull()

    fun decodeReceipt(bytes: ByteArray, code: String): Receipt? =
        runCatching {
            // Decryption goes through openRaw first; the frame is parsed again only to recover the
            // resolved code.
            val plain = openRaw(bytes, RECEIPT_MAGIC, code) ?: return null
            val c = parse(bytes, RECEIPT_MAGIC)?.let { resolveCode(it, code) } ?: return null
            // Hashes shorter than eight characters or holding anything but 0-9 and a-f are
            // refused.
            String(plain, Charsets.US_ASCII).trim().lowercase().let { hash ->
                if (hash.length < 8 || hash.any { !(it.isDigit() || it in 'a'..'f') }) null
                else Receipt(normalizeCode(c), hash)
            }
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped acknowledgement. */
    fun decodeReceipt(bytes: ByteArray): Receipt? = runCatching {
        val parsed = parse(bytes, RECEIPT_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val plain = open(parsed, code, RECEIPT_MAGIC) ?: return null
        // This overload checks only the length, not that the hash is hex.
        String(plain, Charsets.US_ASCII).trim().lowercase().let { hash ->
            if (hash.length < 8) null else Receipt(code, hash)
        }
    }.getOrNull()

    fun looksLikeReceipt(bytes: ByteArray): Boolean = hasMagic(bytes, RECEIPT_MAGIC)

    fun encodeCapability(code: String, signatureV2: Boolean = true): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            if (c.length < 4) return null
            // Plaintext is two bytes: the capability version, then 1 or 0 for signature v2
            // support.
            sealRaw(CAP_MAGIC, c, byteArrayOf(CAP_VERSION.toByte(), if (signatureV2) 1 else 0))
        }.getOrNull()

    fun decodeCapability(bytes: ByteArray, code: String): Capability? =
        runCatching {
            val parsed = parse(bytes, CAP_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, CAP_MAGIC) ?: return null
            // Shorter plaintexts or a different version byte give null; only bit 0 of the second
            // byte is read.
            if (plain.size < 2 || (plain[0].toInt() and 0xff) != CAP_VERSION) null
            else Capability(c, (plain[1].toInt() and 1) == 1)
        }.getOrNull()

    fun looksLikeCapability(bytes: ByteArray): Boolean = hasMagic(bytes, CAP_MAGIC)

    fun looksLikeChat(bytes: ByteArray): Boolean = hasMagic(bytes, CHAT_MAGIC)

    fun looksLikeVoice(bytes: ByteArray): Boolean = hasMagic(bytes, VOICE_MAGIC)

    fun looksLikeCall(bytes: ByteArray): Boolean = hasMagic(bytes, CALL_MAGIC)
    fun looksLikePulse(bytes: ByteArray): Boolean = hasMagic(bytes, PULSE_MAGIC)

    /** True for v2 frames: version byte 2 after the magic, followed by zero flags. */
    fun isCodeFreeFrame(bytes: ByteArray): Boolean = bytes.size > 6 && (bytes[5].toInt() and 0xff) == FRAME_VERSION && bytes[6].toInt() == 0

    /**
     * Returns the code embedded in a legacy frame, or null for v2 frames and
     * invalid code lengths.
     */
    fun embeddedLegacyCode(bytes: ByteArray): String? {
        if (bytes.size < 6) return null
        val marker = bytes[5].toInt() and 0xff
        // Version byte 2 marks a v2 frame, which carries no code.
        if (marker == FRAME_VERSION) return null
        val length = marker
        // The legacy length byte must be 4 to 64, and the buffer must actually hold that many code
        // bytes.
        if (length !in 4..64 || bytes.size < 6 + length) return null
        val code = String(bytes, 6, length, Charsets.US_ASCII).trim()
        // The code is returned trimmed but not normalized, and it must normalize to at least four
        // characters.
        return code.takeIf { it.isNotEmpty() && normalizeCode(it).length >= 4 }
    }

    fun encodePulse(code: String, kind: Char, sentAtMillis: Long, epoch: Long): ByteArray? =
        runCatching {
            val c = normalizeCode(code)
            if (c.length < 4) return null
            // 17 bytes: kind byte, sentAtMillis at offsets 1 to 8 and epoch at 9 to 16, both
            // little-endian.
            val plain = ByteArray(17)
            plain[0] = kind.code.toByte()
            for (i in 0 until 8) {
                plain[i + 1] = ((sentAtMillis ushr (i * 8)) and 0xff).toByte()
                plain[i + 9] = ((epoch ushr (i * 8)) and 0xff).toByte()
            }
            frame(PULSE_MAGIC, c, plain)
        }.getOrNull()

    fun decodePulse(bytes: ByteArray, code: String): Pulse? =
        runCatching {
            val parsed = parse(bytes, PULSE_MAGIC) ?: return null
            val c = resolveCode(parsed, code) ?: return null
            val plain = open(parsed, c, PULSE_MAGIC) ?: return null
            pulseFromPlain(plain, c)
        }.getOrNull()

    /** Legacy receive-only path for one code-wrapped pulse. */
    fun decodePulse(bytes: ByteArray): Pulse? = runCatching {
        val parsed = parse(bytes, PULSE_MAGIC) ?: return null
        val code = parsed.code ?: return null
        val plain = open(parsed, code, PULSE_MAGIC) ?: return null
        pulseFromPlain(plain, code)
    }.getOrNull()

    private fun pulseFromPlain(plain: ByteArray, code: String): Pulse? {
        // Shorter plaintexts are refused; trailing extra bytes are ignored.
        if (plain.size < 17) return null
        var sent = 0L
        var epoch = 0L
        for (i in 0 until 8) {
            // Masking each byte with 0xff before shifting keeps a negative byte from setting
            // higher bits.
            sent = sent or ((plain[i + 1].toLong() and 0xff) shl (i * 8))
            epoch = epoch or ((plain[i + 9].toLong() and 0xff) shl (i * 8))
        }
        return Pulse(code, plain[0].toInt().toChar(), sent, epoch)
    }

    /**
     * Legacy frames use their embedded code when the caller passed a blank code or one equal under
     * sameCode; v2 frames use the caller's normalized code if it has four or more characters,
     * leaving the hint and decryption to decide.
     */
    private fun resolveCode(parsed: Parsed, code: String): String? =
        if (parsed.legacy) parsed.code?.takeIf { code.isBlank() || sameCode(code, it) }
        else normalizeCode(code).takeIf { it.length >= 4 }

    private fun frame(magic: String, code: String, plain: ByteArray, forcedIndex: Long = 0, perMessageKey: Boolean = false): ByteArray {
        // The epoch is read once, so hint, key and associated data all use the same value.
        val epoch = EpochClock.of(System.currentTimeMillis())
        val hint = codeHint(code, epoch)
        // Callers other than encodeChat pass no index, so their header index is 0.
        val index = forcedIndex
        val secret = if (perMessageKey) MessageKeyLadder.messageKey(code, epoch, index)
        else key(code, epoch)
        val sealed = HybridCryptoEngine.seal(
            secret,
            plain,
            aad(magic, code, epoch, index, hint)
        )
        // Key bytes are zeroed right after sealing so the array no longer holds them.
        secret.fill(0)
        val magicBytes = magic.toByteArray(Charsets.US_ASCII)
        // Header is magic, version 2, zero flags, 4-byte hint and 8-byte index, 14 bytes after the
        // magic, then the sealed bytes; parse reads exactly this layout.
        return ByteArray(magicBytes.size + 14 + sealed.size).also {
            System.arraycopy(magicBytes, 0, it, 0, magicBytes.size)
            var offset = magicBytes.size
            it[offset++] = FRAME_VERSION.toByte()
            it[offset++] = 0
            repeat(4) { i -> it[offset + i] = ((hint ushr (i * 8)) and 0xff).toByte() }
            offset += 4
            repeat(8) { i -> it[offset + i] = ((index ushr (i * 8)) and 0xff).toByte() }
            offset += 8
            System.arraycopy(sealed, 0, it, offset, sealed.size)
        }
    }

    private fun open(parsed: Parsed, code: String, magic: String, perMessageKey: Boolean = false): ByteArray? {
        val normalizedCode = normalizeCode(code)
        val now = EpochClock.of(System.currentTimeMillis())
        // Tries the current epoch first, then the one before and the one after, so a frame sealed
        // near an epoch change still opens.
        listOf(now, now - 1, now + 1).forEach { epoch ->
            if (parsed.legacy) {
                val secret = key(normalizedCode, epoch)
                // Legacy frames were sealed with the normalized code bytes as associated data and
                // the code key only.
                val plain = HybridCryptoEngine.open(secret, parsed.sealed, normalizedCode.toByteArray())
                secret.fill(0)
                plain?.let { return it }
            } else {
                val hint = codeHint(normalizedCode, epoch)
                // A hint mismatch skips this epoch without attempting decryption.
                if (hint != parsed.hint) return@forEach
                val messageKey = if (perMessageKey) MessageKeyLadder.messageKey(normalizedCode, epoch, parsed.index)
                else key(normalizedCode, epoch)
                val plain = HybridCryptoEngine.open(messageKey, parsed.sealed, aad(magic, normalizedCode, epoch, parsed.index, hint))
                messageKey.fill(0)
                // The first epoch that opens wins; if all three fail the method returns null.
                plain?.let { return it }
            }
        }
        return null
    }

    private fun aad(magic: String, code: String, epoch: Long, index: Long, hint: Int): ByteArray {
        val magicBytes = magic.toByteArray(Charsets.US_ASCII)
        // For a five-byte magic this is 59 bytes; the first 19 repeat the frame header and the
        // receiver rebuilds them from the header it parsed, so both sides must produce identical
        // bytes.
        return ByteArray(magicBytes.size + 2 + 4 + 8 + 32 + 8).also {
            System.arraycopy(magicBytes, 0, it, 0, magicBytes.size)
            var offset = magicBytes.size
            it[offset++] = FRAME_VERSION.toByte()
            it[offset++] = 0
            repeat(4) { i -> it[offset + i] = ((hint ushr (i * 8)) and 0xff).toByte() }
            offset += 4
            repeat(8) { i -> it[offset + i] = ((index ushr (i * 8)) and 0xff).toByte() }
            offset += 8
            // This hash keeps hyphens, whereas key strips them.
            System.arraycopy(sha256(normalizeCode(code).toByteArray()), 0, it, offset, 32)
            offset += 32
            repeat(8) { i -> it[offset + i] = ((epoch ushr (i * 8)) and 0xff).toByte() }
        }
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Depends only on the normalized code and not on the epoch, so the result stays the same over
     * time.
     */
    fun fileDekKey(code: String): ByteArray {
        val material = sha256(normalizeCode(code).toByteArray())
        return Hkdf.derive(material, ByteArray(0), "PULSAR/v6/file-dek-code".toByteArray(), 32)
    }

    fun codeHint(code: String, epoch: Long): Int {
        val input = "PULSAR-WIRE-CODEID-v1|${MessageKeyLadder.codeHash(code)}|$epoch".toByteArray()
        val digest = sha256(input)
        // Reads the first four digest bytes little-endian into an Int, the byte order frame writes
        // and parse reads.
        return ((digest[0].toInt() and 0xff) or ((digest[1].toInt() and 0xff) shl 8) or ((digest[2].toInt() and 0xff) shl 16) or ((digest[3].toInt() and 0xff) shl 24))
    }

    /** Message index from the frame header, or null if the frame cannot be parsed. */
    fun indexOf(bytes: ByteArray): Long? {
        // Takes the first five bytes as the magic; legacy frames report 0 and unparsable ones
        // null.
        if (bytes.size < 6) return null
        val magic = String(bytes, 0, 5, Charsets.US_ASCII)
        return parse(bytes, magic)?.index
    }

    fun matchesCodeHint(bytes: ByteArray, code: String): Boolean {
        // Frames without a hint cannot be screened here, so they pass and decryption decides.
        if (!isCodeFreeFrame(bytes)) return true
        if (bytes.size < 5) return false
        val magic = String(bytes, 0, 5, Charsets.US_ASCII)
        val parsed = parse(bytes, magic) ?: return false
        val now = EpochClock.of(System.currentTimeMillis())
        // Uses the same three-epoch window as open.
        return listOf(now, now - 1, now + 1).any { codeHint(code, it) == parsed.hint }
    }

    private fun hasMagic(bytes: ByteArray, magic: String): Boolean {
        val expected = magic.toByteArray(Charsets.US_ASCII)
        // Compares only the prefix; bytes after the magic are not looked at.
        return bytes.size >= expected.size && expected.indices.all { bytes[it] == expected[it] }
    }

    // Raw typed frames use the same code-derived key without block padding.
    fun sealRaw(magic: String, code: String, plain: ByteArray): ByteArray? = runCatching {
        val normalizedCode = normalizeCode(code)
        // Short codes and empty plaintexts give null; otherwise a normal frame with index 0 under
        // the code key.
        if (normalizedCode.length < 4 || plain.isEmpty()) null else frame(magic, normalizedCode, plain)
    }.getOrNull()

    /**
     * Calls open without the per-message key, so a v2 chat frame does not open here.
     */
    fun openRaw(bytes: ByteArray, magic: String, code: String): ByteArray? = runCatching {
        val parsed = parse(bytes, magic) ?: return null
        val resolved = resolveCode(parsed, code) ?: return null
        open(parsed, resolved, magic)
    }.getOrNull()

    fun looksLikeMagic(bytes: ByteArray, magic: String): Boolean = hasMagic(bytes, magic)

    private fun parse(bytes: ByteArray, magic: String): Parsed? {
        if (!hasMagic(bytes, magic)) return null
        val magicLength = magic.length
        // Quick floor before reading the version byte: magic, two bytes and 28 sealed bytes.
        if (bytes.size < magicLength + 2 + 28) return null
        val version = bytes[magicLength].toInt() and 0xff
        return when (version) {
            FRAME_VERSION -> {
                // Non-zero flags reject the frame.
                if ((bytes[magicLength + 1].toInt() and 0xff) != 0) return null
                // v2 needs the 14-byte header plus at least 28 sealed bytes, 47 bytes in all for a
                // five-byte magic.
                if (bytes.size < magicLength + 14 + 28) return null
                // Hint and index are read little-endian, mirroring frame.
                val hint = (0 until 4).fold(0) { acc, i -> acc or ((bytes[magicLength + 2 + i].toInt() and 0xff) shl (i * 8)) }
                val index = (0 until 8).fold(0L) { acc, i -> acc or ((bytes[magicLength + 6 + i].toLong() and 0xff) shl (i * 8)) }
                Parsed(null, bytes.copyOfRange(magicLength + 14, bytes.size), index, false, hint)
            }
            in 4..64 -> {
                // Legacy frames use the version byte as the code length; with length 6 and a
                // five-byte magic the code sits at offsets 6 to 11 and sealed data starts at 12.
                val start = magicLength + 1
                if (bytes.size < start + version + 28) return null
                // The code is read as ASCII and trimmed; an all-space code rejects the frame.
                val code = String(bytes, start, version, Charsets.US_ASCII).trim().takeIf { it.isNotEmpty() } ?: return null
                Parsed(code, bytes.copyOfRange(start + version, bytes.size), 0, true)
            }
            else -> null
        }
    }
}

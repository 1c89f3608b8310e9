/*
 * Packs a group epoch secret into a fixed byte layout for one named recipient and seals it under a
 * code with PeerWire; open reverses this and checks every field. Plaintext is version, status,
 * four-byte little-endian epoch, length-prefixed group id, length-prefixed recipient id, then 32
 * hex characters. Any failure, thrown or checked, becomes null through runCatching.
 */
package com.belretra.pulsar.crypto

import com.belretra.pulsar.mesh.PeerWire

/**
 * 그룹 에포크 키 배포 봉투. magic "PGRP1" 로 PeerWire.sealRaw 봉인한다.
 *
 * 얼개 (plaintext):
 *   v u8=1 · status u8 · epoch u32le(≥1)
 *   · gid_len u8(1..32) + gid utf8 · rid_len u8(1..40) + recipient utf8 · epoch_secret hex 32자
 */
object GroupKeyEnvelope {

    const val MAGIC = "PGRP1"
    const val VERSION = 1

    const val SECRET_HEX_CHARS = 32
    private const val MAX_GROUP_CHARS = 32
    private const val MAX_ID_CHARS = 40

    fun seal(code: String, groupId: String, epoch: Int, epochSecretHex: String, recipient: String): ByteArray? = runCatching {
        require(epoch >= 1) { "epoch >= 1" }
        if (!isSecret(epochSecretHex)) return@runCatching null
        val gid = groupId.trim().take(MAX_GROUP_CHARS)
        val rid = recipient.trim().take(MAX_ID_CHARS)
        require(gid.isNotEmpty() && rid.isNotEmpty()) { "gid·rid" }
        val gb = gid.toByteArray(Charsets.UTF_8)
        val rb = rid.toByteArray(Charsets.UTF_8)
        // Trimming limits characters, not bytes, so 20 Korean characters (60 UTF-8 bytes) pass
        // take(32) but fail here.
        require(gb.size <= MAX_GROUP_CHARS && rb.size <= MAX_ID_CHARS) { "gid·rid bytes" }
        // With a 3-byte group id and a 5-byte recipient: 1+1+4+1+3+1+5+32 = 48 bytes.
        val pt = ByteArray(1 + 1 + 4 + 1 + gb.size + 1 + rb.size + SECRET_HEX_CHARS)
        var p = 0
        pt[p++] = VERSION.toByte()
        pt[p++] = 0 // status (항상 0)
        // Little-endian: epoch 258 is written as 02 01 00 00.
        for (i in 0 until 4) pt[p++] = ((epoch ushr (8 * i)) and 0xFF).toByte()
        pt[p++] = gb.size.toByte()
        System.arraycopy(gb, 0, pt, p, gb.size); p += gb.size
        pt[p++] = rb.size.toByte()
        System.arraycopy(rb, 0, pt, p, rb.size); p += rb.size
        val hex = epochSecretHex.uppercase().toByteArray(Charsets.US_ASCII)
        // isSecret already guaranteed exactly 32 ASCII hex characters, so the copy fills the
        // buffer to its end.
        System.arraycopy(hex, 0, pt, p, SECRET_HEX_CHARS) // 남은 32바이트를 채움
        PeerWire.sealRaw(MAGIC, code, pt)
    }.getOrNull()

    /** 복호 결과. 잘못된 코드/변조/다른 버전이면 open 이 null. */
    data class Envelope(
        val code: String,          // 정규화된 코드
        val groupId: String,
        val epoch: Int,
        val epochSecretHex: String, // 대문자
        val recipient: String,
    )

    fun open(bytes: ByteArray, code: String, myId: String): Envelope? = runCatching {
        val pt = PeerWire.openRaw(bytes, MAGIC, code) ?: return@runCatching null
        var p = 0
        // Floor of 40 bytes assumes empty ids; the exact length is checked below.
        if (pt.size < 1 + 1 + 4 + 1 + 1 + SECRET_HEX_CHARS) return@runCatching null
        if ((pt[p++].toInt() and 0xFF) != VERSION) return@runCatching null
        p++ // status 건너뜀
        var epoch = 0
        for (i in 0 until 4) epoch = epoch or ((pt[p++].toInt() and 0xFF) shl (8 * i))
        val gl = pt[p++].toInt() and 0xFF
        // The extra 1 ensures the recipient length byte is present.
        if (gl !in 1..MAX_GROUP_CHARS || p + gl + 1 > pt.size) return@runCatching null
        val gid = String(pt, p, gl, Charsets.UTF_8); p += gl
        val rl = pt[p++].toInt() and 0xFF
        // Requiring equality rejects trailing bytes after the secret.
        if (rl !in 1..MAX_ID_CHARS || p + rl + SECRET_HEX_CHARS != pt.size) return@runCatching null
        val rid = String(pt, p, rl, Charsets.UTF_8); p += rl
        // Compared against the trimmed myId, as seal trims the recipient.
        if (rid != myId.trim()) return@runCatching null   // 수신자가 내가 아니면 null
        val hex = String(pt, p, SECRET_HEX_CHARS, Charsets.US_ASCII)
        if (!isSecret(hex)) return@runCatching null
        Envelope(PeerWire.normalizeCode(code), gid, epoch, hex.uppercase(), rid)
    }.getOrNull()

    /** magic "PGRP1" 여부 감식. */
    fun looksLike(bytes: ByteArray) = PeerWire.looksLikeMagic(bytes, MAGIC)

    /**
     * Either hex case is accepted; seal stores uppercase.
     */
    fun isSecret(value: String): Boolean =
        value.length == SECRET_HEX_CHARS && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}

package com.belretra.pulsar.crypto

import java.security.SecureRandom

/**
 * OTP 믹서 — 일회용 패드를 발급·교환하고 C = P ⊕ K 로 봉인/복호.
 *
 * 사용 흐름:
 *  1) 한쪽이 [generate] 로 패드 블록 생성, [export]/[importPad] 로 상대와 교환.
 *  2) [seal] 로 봉인하고 [open] 로 복호.
 *
 * ⚠ 키 재사용 금지 — [open]은 복호 후 패드를 즉시 0으로 덮어 소각.
 */
class OneTimePadMixer {

    private val random = SecureRandom()
    private val pads = mutableMapOf<String, OneTimePadBlock>()

    var sealedCount = 0; private set
    var openedCount = 0; private set
    var rejectedCount = 0; private set

    /** 길이 [size]바이트 난수 패드를 생성하고 ID와 함께 등록. */
    fun generate(size: Int = 256): OneTimePadBlock {
        // Pad sizes are limited to 16..65536 bytes. The default is 256.
        require(size in 16..65536) { "패드 길이는 16~65536B" }
        val id = newId()
        val bytes = ByteArray(size).also { random.nextBytes(it) }
        val block = OneTimePadBlock(id, bytes)
        pads[id] = block
        return block
    }

    /** 남은 OTP 바이트 총량. */
    fun availableBytes() = pads.values.sumOf { if (it.used) 0 else it.size }

    /** 남은(미사용) OTP 블록 개수. */
    fun padCount() = pads.values.count { !it.used }

    /** 패킹된 패드를 받아 등록.
     *  layout: [OTP1] [idLen:1] [id:N] [pad:len]
     *  형식이 맞지 않으면 null. */
    fun importPad(packed: ByteArray): OneTimePadBlock? {
        // The shortest accepted input is 21 bytes: the 4-byte magic, 1 length byte and 16 more
        // bytes.
        if (packed.size < 4 + 1 + 16) return null
        if (packed[0] != 'O'.code.toByte() || packed[1] != 'T'.code.toByte() ||
            packed[2] != 'P'.code.toByte() || packed[3] != '1'.code.toByte()) return null
        // Masking with 0xFF reads the length byte as unsigned, giving 0..255.
        val idLen = packed[4].toInt() and 0xFF
        // Requiring 5 + idLen < size leaves at least one pad byte after the id.
        if (idLen <= 0 || 5 + idLen >= packed.size) return null
        val id = String(packed, 5, idLen)
        val bytes = packed.copyOfRange(5 + idLen, packed.size)
        val block = OneTimePadBlock(id, bytes)
        // If the id is already registered, the existing pad is replaced.
        pads[id] = block
        return block
    }

    /** 지정한 미사용 패드를 교환용으로 패킹. 없거나 사용됐으면 null.
     *  layout: [OTP1] [idLen:1] [id:N] [pad:len] */
    fun export(id: String): ByteArray? {
        val block = pads[id] ?: return null
        if (block.used) return null
        val idBytes = block.id.toByteArray()
        val packed = ByteArray(4 + 1 + idBytes.size + block.bytes.size)
        packed[0] = 'O'.code.toByte(); packed[1] = 'T'.code.toByte(); packed[2] = 'P'.code.toByte(); packed[3] = '1'.code.toByte()
        // The id length is stored in one byte. Ids from newId are 12 bytes, so a 256-byte pad
        // packs to 273 bytes.
        packed[4] = idBytes.size.toByte()
        System.arraycopy(idBytes, 0, packed, 5, idBytes.size)
        System.arraycopy(block.bytes, 0, packed, 4 + 1 + idBytes.size, block.bytes.size)
        return packed
    }

    /** 평문을 미사용 패드로 봉인(C = P ⊕ K). 메시지 이상 길이의 미사용 패드가 없으면 null. */
    fun seal(message: ByteArray): OtpSealed? {
        if (message.isEmpty()) return null
        // This picks the first unused pad that is long enough. The ciphertext has the message's
        // length, not the pad's.
        val block = pads.values.firstOrNull { !it.used && it.size >= message.size } ?: return null
        block.used = true
        val cipher = xor(message, block.bytes)
        sealedCount++
        return OtpSealed(block.id, cipher, message.size)
    }

    /** 패드로 복호. 1회성 — 복호 후 소각, 이미 소각된 패드는 기각. */
    fun open(sealed: OtpSealed): ByteArray? {
        val block = pads[sealed.padId] ?: run { rejectedCount++; return null }
        // Opening is gated on consumed, not used, so a pad marked used by seal can still be opened
        // once.
        if (block.consumed) { rejectedCount++; return null }
        if (sealed.length < 0 || sealed.length > block.size) { rejectedCount++; return null }
        if (sealed.cipher.size > block.size) { rejectedCount++; return null }
        // The XOR must run before fill(0), because filling destroys the key bytes.
        val plain = xor(sealed.cipher, block.bytes)
        block.consumed = true
        block.used = true
        openedCount++
        // 패드를 태워서 다시는 쓰지 않게
        block.bytes.fill(0)
        // copyOf trims to length, or pads with zero bytes if length exceeds the cipher size.
        return plain.copyOf(sealed.length)
    }

    /** 모든 패드를 0으로 덮고 비우기. */
    fun wipe() {
        pads.values.forEach { it.bytes.fill(0) }
        pads.clear()
    }

    private fun xor(data: ByteArray, pad: ByteArray): ByteArray =
        ByteArray(data.size) { i -> (data[i].toInt() xor pad[i].toInt()).toByte() }

    private fun newId(): String {
        val b = ByteArray(6); random.nextBytes(b)
        // Six random bytes become 12 uppercase hex characters, for example 0x0A becomes "0A".
        return b.joinToString("") { (it.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0') }
    }
}

/*
 * Simulates group key management for a shared space: a member list, an epoch counter and a hex key
 * that is re-derived by SHA-256 from the previous key whenever membership changes, the epoch
 * rotates or a remote commit is applied. Call init first to set the epoch-1 key from the genesis
 * string. After that, each change increments epoch, draws a fresh 16-byte secret, and hashes the
 * old key, the canonical member list and that secret into the new key. seal and open XOR text with
 * SHA-256 blocks of key, nonce and block index, guarded by a SHA-256 hash over key, nonce and
 * ciphertext.
 */
package com.belretra.pulsar.crypto

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 그룹 스페이스의 MLS 유사 시뮬레이터.
 * - 라이브 그룹은 SHA-256 기반 키 파생
 * - 멤버 추가/제거 시 epochSecret 회전
 * - 암호는 SHA-256 counter keystream (2|hex)
 */
class MlsGroupSpace(private val random: SecureRandom = SecureRandom()) {

    companion object {
        const val VERSION_TAG = "PULSAR-MLS|v1"
        const val GENESIS = "$VERSION_TAG|genesis"
        const val CIPHER_V2_PREFIX = "2|"
        const val NONCE_BYTES = 6
        const val OPEN_CODE = "OPEN"
        const val TAG_MISMATCH = "AEAD_TAG_MISMATCH"

        /**
         * Sorting makes the string independent of member order: ids nodeB and me at epoch 2 both
         * give "PULSAR-MLS|v1|e=2|m=me,nodeB".
         */
        fun canonical(epoch: Int, ids: List<String>): String {
            return "$VERSION_TAG|e=$epoch|m=${ids.sorted().joinToString(",")}"
        }

        fun derive(prevKey: String, epoch: Int, ids: List<String>): String {
            return sha256Hex((prevKey + "|" + canonical(epoch, ids)).toByteArray(Charsets.UTF_8))
        }

        fun deriveWithSecret(prevKey: String, epoch: Int, ids: List<String>, secret: String): String {
            return sha256Hex(
                (prevKey + "|" + canonical(epoch, ids) + "|s=" + secret)
                    .toByteArray(Charsets.UTF_8)
            )
        }

        fun sha256Hex(bytes: ByteArray): String {
            val md = MessageDigest.getInstance("SHA-256")
            return hex(md.digest(bytes))
        }

        /**
         * Each byte is masked to 0..255, written uppercase and padded to two chars, so -1 becomes
         * "FF" and 10 becomes "0A".
         */
        fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { (it.toInt() and 0xff).toString(16).uppercase().padStart(2, '0') }

        private fun utf8(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
    }

    data class Member(val id: String, val name: String)

    data class SpaceItem(
        val id: String,
        val text: String,
        val nonce: String,
        val cipher: String,
        val hash: String,
        val done: Boolean = false,
        val tampered: Boolean = false
    )

    data class RemovedMember(val member: Member, val oldKey: String, val atEpoch: Int)

    data class OpenResult(val ok: Boolean, val code: String, val text: String = "")

    var epoch = 1
        private set
    var key = ""
        private set
    var epochSecretHex = ""
        private set

    private val members: MutableList<Member> = mutableListOf(
        Member("me", "나"),
        Member("nodeA", "노드-A"),
        Member("nodeB", "노드-B")
    )

    private val removed: MutableList<RemovedMember> = mutableListOf()

    val currentMembers: List<Member>
        get() = members.toList()

    val removedMembers: List<RemovedMember>
        get() = removed.toList()

    fun init(): String {
        // 초기화: 제네시스 -> 현재 epoch 키 + 난수 epochSecret
        val genesisHex = sha256Hex(GENESIS.toByteArray(Charsets.UTF_8))
        // The epoch-1 key uses derive without a secret, so it depends only on the genesis string
        // and the starting ids; the secret drawn next does not feed into it.
        key = derive(genesisHex, epoch, members.map { it.id })
        epochSecretHex = newEpochSecret()
        return key
    }

    fun addMember(name: String): Int {
        // The letter is 'A' shifted by members.size - 1 + removed.size, so with the three starting
        // members and no removals the first added id is "nodeC".
        val newId = "node${('A' + members.size - 1 + removed.size)}"
        members.add(Member(newId, name))
        epoch += 1
        epochSecretHex = newEpochSecret()
        key = deriveWithSecret(key, epoch, members.map { it.id }, epochSecretHex)
        return epoch
    }

    /**
     * 마지막 멤버 제거 (데모 편의용).
     */
    fun removeMember(): Int? {
        if (members.size <= 1) return null
        val removedMember = members.removeAt(members.size - 1)
        // The key is recorded before rotation, so oldKey is the last key the removed member held,
        // paired with the epoch it was valid in.
        removed.add(RemovedMember(removedMember, key, epoch))
        epoch += 1
        epochSecretHex = newEpochSecret()
        key = deriveWithSecret(key, epoch, members.map { it.id }, epochSecretHex)
        return epoch
    }

    /**
     * 특정 멤버 제거.
     */
    fun removeMember(memberId: String): Int? {
        if (members.size <= 1) return null
        // "me" can never be removed, even when other members remain.
        if (memberId == "me") return null  // 본인 제거 불가
        val idx = members.indexOfFirst { it.id == memberId }
        if (idx < 0) return null
        val removedMember = members.removeAt(idx)
        removed.add(RemovedMember(removedMember, key, epoch))
        epoch += 1
        epochSecretHex = newEpochSecret()
        key = deriveWithSecret(key, epoch, members.map { it.id }, epochSecretHex)
        return epoch
    }

    /**
     * 데모 교차검증: 제거자가 과거 키로 다음 epoch 키를 재현 가능한가?
     */
    fun excludedCanOpen(memberId: String): Boolean {
        if (members.any { it.id == memberId }) return false
        val rec = removed.lastOrNull { it.member.id == memberId } ?: return false
        // 관찰자가 제거 직전 키(rec.oldKey)로 현재 epoch 재계산 시도
        val reDerivedWithRemoved = derive(rec.oldKey, epoch, members.map { it.id } + memberId)
        val reDerivedWithoutRemoved = derive(rec.oldKey, epoch, members.map { it.id })
        // reDerived가 현재 key와 일치하면 제거자가 미래 키에 접근한 것
        return reDerivedWithRemoved == key || reDerivedWithoutRemoved == key
    }

    fun rotateEpoch(): Int {
        epoch += 1
        epochSecretHex = newEpochSecret()
        key = deriveWithSecret(key, epoch, members.map { it.id }, epochSecretHex)
        return epoch
    }

    /**
     * 데모 편의용 가정: 현재 멤버는 같은 epoch이면 모두 복호 가능.
     */
    fun canDecrypt(memberId: String, epoch: Int): Boolean {
        // Only the current epoch counts, so a current member asking about an earlier epoch gets
        // false.
        return epoch == this.epoch && members.any { it.id == memberId }
    }

    fun wasRemoved(memberId: String): Boolean {
        return removed.any { it.member.id == memberId }
    }

    fun seal(text: String, keyHex: String = key): SpaceItem {
        val nonce = ByteArray(NONCE_BYTES)
        random.nextBytes(nonce)
        val nonceHex = hex(nonce)
        val plain = utf8(text)
        val cipher = ByteArray(plain.size)
        var b = 0
        // Each SHA-256 block covers 32 bytes. A 70-byte text uses blocks 0, 1 and 2, and the last
        // block supplies only bytes 64..69. Empty text skips the loop and yields cipher "2|".
        while (b * 32 < plain.size) {
            val ks = blockStream(keyHex, nonceHex, b)
            for (i in 0 until 32) {
                val idx = b * 32 + i
                if (idx >= plain.size) break
                cipher[idx] = (plain[idx].toInt() xor ks[i].toInt()).toByte()
            }
            b += 1
        }
        val cipherStr = CIPHER_V2_PREFIX + hex(cipher)
        // Item ids fall in es1000..es9999.
        val id = "es${1000 + random.nextInt(9000)}"
        // The hash binds key, nonce and the prefixed cipher string. open recomputes it, so a
        // different key or an altered nonce or cipher fails before any decryption.
        val hash = sha256Hex((keyHex + "|" + nonceHex + "|" + cipherStr).toByteArray(Charsets.UTF_8))
        return SpaceItem(id = id, text = "", nonce = nonceHex, cipher = cipherStr, hash = hash)
    }

    fun open(item: SpaceItem, keyHex: String = key): OpenResult {
        val expectHash = sha256Hex((keyHex + "|" + item.nonce + "|" + item.cipher).toByteArray(Charsets.UTF_8))
        if (expectHash != item.hash) {
            return OpenResult(false, TAG_MISMATCH)
        }
        // The "2|" prefix selects the block keystream format; any other cipher string is decoded
        // by openLegacy.
        val plain = if (item.cipher.startsWith(CIPHER_V2_PREFIX)) {
            val hex = item.cipher.substring(CIPHER_V2_PREFIX.length)
            // An odd hex length cannot be split into bytes, so it is reported as a tag mismatch.
            if (hex.length % 2 != 0) return OpenResult(false, TAG_MISMATCH)
            openV2(hex, keyHex, item.nonce)
        } else {
            openLegacy(item.cipher, keyHex, item.nonce)
        }
        if (plain == null) return OpenResult(false, TAG_MISMATCH)
        return OpenResult(true, OPEN_CODE, plain.toString(Charsets.UTF_8))
    }

    private fun openV2(hex: String, keyHex: String, nonce: String): ByteArray? {
        val cipher = ByteArray(hex.length / 2)
        for (i in cipher.indices) {
            val byteVal = hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null
            cipher[i] = byteVal.toByte()
        }
        val plain = ByteArray(cipher.size)
        var b = 0
        while (b * 32 < cipher.size) {
            val ks = blockStream(keyHex, nonce, b)
            for (i in 0 until 32) {
                val idx = b * 32 + i
                if (idx >= cipher.size) break
                plain[idx] = (cipher[idx].toInt() xor ks[i].toInt()).toByte()
            }
            b += 1
        }
        return plain
    }

    private fun openLegacy(hex: String, keyHex: String, nonce: String): ByteArray? {
        // The legacy keystream is a single digest rendered as 64 hex chars. Byte i uses hex pair i
        // % 32, so the stream repeats every 32 bytes.
        val keystream = sha256Hex((keyHex + "|" + nonce).toByteArray(Charsets.UTF_8))
        // Integer division drops a trailing odd hex character instead of rejecting it.
        val plain = ByteArray(hex.length / 2)
        for (i in plain.indices) {
            val byteVal = hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null
            val ksByte = keystream.substring((i % 32) * 2, (i % 32) * 2 + 2).toInt(16)
            val char = (byteVal xor ksByte) and 0xff
            plain[i] = char.toByte()
        }
        return plain
    }

    private fun blockStream(keyHex: String, nonceHex: String, block: Int): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest((keyHex + "|" + nonceHex + "|b" + block).toByteArray(Charsets.UTF_8))
    }

    /**
     * 16 random bytes give 32 hex chars, the exact length applyRemoteEpoch requires of a received
     * secret.
     */
    private fun newEpochSecret(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return hex(bytes)
    }

    fun exportEpochSecret(): Pair<Int, String> {
        return epoch to epochSecretHex
    }

    fun memberIds(): List<String> {
        return members.map { it.id }
    }

    /**
     * 원격 노드로부터 받은 epoch 커밋메시지를 결정적으로 적용.
     */
    fun applyRemoteEpoch(
        remoteEpoch: Int,
        secretHex: String,
        ids: List<String>? = null
    ): Boolean {
        // Only the next epoch is accepted: at epoch 3 the remote epoch must be 4, and replays or
        // gaps return false with no state change.
        if (remoteEpoch != epoch + 1) return false  // 순서 위반
        if (secretHex.length != 32) return false  // hex 32자 = 16바이트
        if (!secretHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return false  // hex 위반
        if (ids != null) {
            // Compared as sorted lists, so order is ignored but duplicate ids must match exactly.
            val expectedSorted = ids.sorted()
            val currentSorted = members.map { it.id }.sorted()
            if (expectedSorted != currentSorted) return false
        }
        // All checks pass before any field changes. The key is derived from the local member list,
        // then epoch, secret and key are updated together.
        val nextKey = deriveWithSecret(key, remoteEpoch, members.map { it.id }, secretHex)
        epoch = remoteEpoch
        epochSecretHex = secretHex
        key = nextKey
        return true
    }

    /**
     * 무결성 검증: 현재 키로 열리지 않는 항목 수를 반환.
     */
    fun verify(items: List<SpaceItem>): Int {
        // Items are checked against the current key only, so anything sealed in an earlier epoch
        // also counts as a failure.
        return items.count { item -> !open(item).ok }
    }
}

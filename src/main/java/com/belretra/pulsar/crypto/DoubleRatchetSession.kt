package com.belretra.pulsar.crypto

import com.belretra.pulsar.core.MemoryGuard
import com.belretra.pulsar.core.SecretBytes
import java.nio.ByteBuffer

/**
 * Symmetric Double Ratchet.
 *
 * Built from this module's own primitives: [Hkdf] keys the chains,
 * [HybridCryptoEngine] seals each message, and [HybridCryptoEngine.x25519]
 * drives a DH ratchet step.
 *
 *  - Symmetric chains: every message advances a 32-byte chain key and is sealed
 *    with a freshly derived message key.
 *  - Out-of-order: `skipped` keeps up to [MAX_SKIPPED] message keys for messages
 *    that arrive late; keys beyond that are discarded and those messages can no
 *    longer be read.
 *  - DH ratchet: [dhRatchet] folds an X25519 secret into the root key and rebuilds
 *    both chains.
 *  - [exportState] / [importState] carry the session across process death.
 */
class DoubleRatchetSession(
    rootKey: ByteArray,
    val role: RatchetRole = RatchetRole.INITIATOR,
) {
    /** Direction labels keep the send and receive chains apart. */
    private val infoSend: ByteArray =
        directionLabel(if (role == RatchetRole.INITIATOR) DIR_I2R else DIR_R2I)
    private val infoRecv: ByteArray =
        directionLabel(if (role == RatchetRole.INITIATOR) DIR_R2I else DIR_I2R)
    private val infoMsg: ByteArray = "PULSAR/v3/dr/msg".toByteArray(Charsets.UTF_8)
    private val infoChain: ByteArray = "PULSAR/v3/dr/chain".toByteArray(Charsets.UTF_8)
    private val infoRatchet: ByteArray = "PULSAR/v3/dr/ratchet".toByteArray(Charsets.UTF_8)

    /** Symmetric root key. Mixed with the DH secret on every DH-ratchet step. */
    private var rootKey: ByteArray = rootKey.copyOf()

    /** KDF chain key. Advances every message and derives the per-message cipher key. */
    private var sendChain: ByteArray = Hkdf.derive(rootKey, ByteArray(0), infoSend, 32)
    private var recvChain: ByteArray = Hkdf.derive(rootKey, ByteArray(0), infoRecv, 32)

    private var sendIndex = 0
    private var recvIndex = 0

    /** Out-of-order receive keys, keyed by message index. Bounded by [MAX_SKIPPED]. */
    private val skipped = LinkedHashMap<Int, ByteArray>()

    /** DH-ratchet turn counter, mirrored into every message header. */
    private var ratchetTurn = 0

    @Volatile
    private var wiped = false

    /**
     * Previous receive chain, honoured for a few frames after a ratchet step so
     * frames still in flight from before a rekey can decrypt. Wiped the moment
     * the window closes.
     */
    private var grace: Grace? = null

    private class Grace(
        var chain: ByteArray,
        var index: Int,
        var remaining: Int,
        val held: LinkedHashMap<Int, ByteArray> = LinkedHashMap(),
    ) {
        fun wipe() {
            MemoryGuard.zero(chain)
            chain = ByteArray(0)
            for (key in held.values) key.fill(0)
            held.clear()
            remaining = 0
        }
    }

    val nextSendIndex: Int get() = sendIndex
    val receiveIndex: Int get() = recvIndex
    val ratchetGeneration: Int get() = ratchetTurn
    val skippedKeyCount: Int get() = skipped.size
    var messagesProcessed: Int = 0
        private set

    /** One sealed message plus the header the receiver needs to derive its key. */
    data class RatchetMessage(
        val index: Int,
        val ratchet: Int,
        val blob: ByteArray,
    ) {
        override fun hashCode(): Int = 31 * (31 * index + ratchet) + blob.contentHashCode()
    }

    /** Encrypt [plaintext], advancing the send chain. [associatedData] is bound
     *  into the seal together with the message header. */
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray): RatchetMessage {
        check(!wiped) { "소각된 레칫 세션입니다" }
        val messageKey = Hkdf.derive(sendChain, ByteArray(0), infoMsg, 32)
        val nextSend = Hkdf.derive(sendChain, ByteArray(0), infoChain, 32)
        MemoryGuard.zero(sendChain)
        sendChain = nextSend

        val index = sendIndex++
        val header = headerBytes(index, ratchetTurn)
        val blob = HybridCryptoEngine.seal(messageKey, plaintext, associatedData + header)
        MemoryGuard.zero(messageKey)
        return RatchetMessage(index, ratchetTurn, blob)
    }

    /**
     * Decrypt [message]. Returns null on any authentication, framing, or
     * window-bound failure. [associatedData] must match what the sender bound.
     */
    fun decrypt(message: RatchetMessage, associatedData: ByteArray): ByteArray? {
        if (wiped) return null

        // A frame from BEFORE the last ratchet — but only within the grace window.
        if (message.ratchet != ratchetTurn) {
            val g = grace ?: return null
            return if (message.ratchet == ratchetTurn - 1 && g.remaining > 0) {
                decryptOnGrace(g, message, associatedData)
            } else null
        }
        if (message.index < 0 || message.index > recvIndex + MAX_SKIP_AHEAD) return null

        val aad = associatedData + headerBytes(message.index, message.ratchet)

        // Snapshot the receive state so a frame that fails authentication cannot
        // leave the chain advanced past messages still in flight.
        val backup = snapshotReceive()
        val plaintext = openLocked(message, aad)
        if (plaintext == null) {
            restoreReceive(backup)
            backup.wipe()
            return null
        }
        messagesProcessed++
        backup.wipe()
        return plaintext
    }

    private fun openLocked(message: RatchetMessage, aad: ByteArray): ByteArray? {
        // Anything behind recvIndex can only be opened with a held skipped key.
        if (message.index < recvIndex) {
            val held = skipped.remove(message.index) ?: return null
            val plaintext = HybridCryptoEngine.open(held, message.blob, aad)
            MemoryGuard.zero(held)
            return plaintext
        }

        while (recvIndex < message.index) {
            val skippedKey = Hkdf.derive(recvChain, ByteArray(0), infoMsg, 32)
            if (skipped.size < MAX_SKIPPED) {
                skipped[recvIndex] = skippedKey
            } else {
                MemoryGuard.zero(skippedKey)
            }
            val nextRecv = Hkdf.derive(recvChain, ByteArray(0), infoChain, 32)
            MemoryGuard.zero(recvChain)
            recvChain = nextRecv
            recvIndex++
        }

        val messageKey = Hkdf.derive(recvChain, ByteArray(0), infoMsg, 32)
        val nextRecv = Hkdf.derive(recvChain, ByteArray(0), infoChain, 32)
        MemoryGuard.zero(recvChain)
        recvChain = nextRecv
        recvIndex++

        val plaintext = HybridCryptoEngine.open(messageKey, message.blob, aad)
        MemoryGuard.zero(messageKey)
        return plaintext
    }

    private fun snapshotReceive(): RecvSnapshot {
        val keys = LinkedHashMap<Int, ByteArray>(skipped.size)
        for ((k, v) in skipped) keys[k] = v.copyOf()
        return RecvSnapshot(recvChain.copyOf(), recvIndex, keys)
    }

    private fun restoreReceive(backup: RecvSnapshot) {
        MemoryGuard.zero(recvChain)
        for (held in skipped.values) held.fill(0)
        skipped.clear()
        recvChain = backup.chain.copyOf()
        recvIndex = backup.index
        for ((k, v) in backup.keys) skipped[k] = v.copyOf()
    }

    /** Open a previous-generation frame with a key held from before the ratchet step. */
    private fun openHeldOnGrace(g: Grace, message: RatchetMessage, aad: ByteArray): ByteArray? {
        val held = g.held[message.index] ?: return null
        val plaintext = HybridCryptoEngine.open(held, message.blob, aad) ?: return null
        g.held.remove(message.index)
        MemoryGuard.zero(held)
        spendGrace(g)
        return plaintext
    }

    /** Counts one frame opened on [g]; the grace window closes after its last frame. */
    private fun spendGrace(g: Grace) {
        g.remaining -= 1
        messagesProcessed++
        if (g.remaining <= 0) {
            g.wipe()
            grace = null
        }
    }

    /** Decrypt a frame from the PREVIOUS generation. Works on a copy of the old
     *  chain, advanced forward from the stored position only; the stored chain is
     *  replaced only once the frame authenticates. */
    private fun decryptOnGrace(g: Grace, message: RatchetMessage, associatedData: ByteArray): ByteArray? {
        if (message.index < 0) return null
        if (message.index > g.index + MAX_SKIP_AHEAD) return null
        val aad = associatedData + headerBytes(message.index, message.ratchet)
        if (message.index < g.index) return openHeldOnGrace(g, message, aad)

        var chain = g.chain.copyOf()
        var i = g.index
        var key: ByteArray? = null
        var next: ByteArray? = null
        var plaintext: ByteArray? = null
        try {
            while (i < message.index) {
                MemoryGuard.zero(Hkdf.derive(chain, ByteArray(0), infoMsg, 32)) // skipped message
                val advanced = Hkdf.derive(chain, ByteArray(0), infoChain, 32)
                MemoryGuard.zero(chain)
                chain = advanced
                i++
            }
            key = Hkdf.derive(chain, ByteArray(0), infoMsg, 32)
            next = Hkdf.derive(chain, ByteArray(0), infoChain, 32)
            plaintext = HybridCryptoEngine.open(key, message.blob, aad)
        } finally {
            MemoryGuard.zero(chain)
            if (key != null) MemoryGuard.zero(key)
        }

        if (plaintext != null && next != null) {
            MemoryGuard.zero(g.chain)
            g.chain = next
            g.index = i + 1 // forward secrecy even within the grace window
            spendGrace(g)
            return plaintext
        }
        if (next != null) MemoryGuard.zero(next)
        return null
    }

    /**
     * Step the DH ratchet with the peer's new [theirPublicKey] and our current
     * [ourPrivateKey]. Folds the DH secret into the root key and resets both
     * chains, healing any compromise of the previous chain keys.
     */
    fun dhRatchet(ourPrivateKey: ByteArray, theirPublicKey: ByteArray) {
        val dh = HybridCryptoEngine.x25519(ourPrivateKey, theirPublicKey)
        val mixed = rootKey + dh
        val newRoot = try {
            Hkdf.derive(mixed, ByteArray(0), infoRatchet, 32)
        } finally {
            SecretBytes.wipe(mixed)
        }

        // Open a grace window on the OLD receive chain before it is replaced, so
        // frames already on the wire from the previous generation still decrypt.
        val oldRecv = recvChain.copyOf()
        val oldRecvIndex = recvIndex
        grace?.wipe()
        MemoryGuard.zero(rootKey, dh, sendChain, recvChain)
        rootKey = newRoot
        sendChain = Hkdf.derive(rootKey, ByteArray(0), infoSend, 32)
        recvChain = Hkdf.derive(rootKey, ByteArray(0), infoRecv, 32)
        sendIndex = 0
        recvIndex = 0
        ratchetTurn++
        grace = Grace(oldRecv, oldRecvIndex, GRACE_FRAMES, LinkedHashMap(skipped))
        skipped.clear()
    }

    /**
     * Serialise the live state — root key, BOTH chain keys, the message indices,
     * the ratchet turn, and the skipped-message keys. Empty once wiped.
     */
    fun exportState(): ByteArray {
        if (wiped) return ByteArray(0)
        val keys = skipped.entries.toList()
        val out = ByteArray(STATE_VERSION.let { 1 } + 1 + 32 + 32 + 32 + 4 + 4 + 4 + 2 + keys.size * (4 + 32))
        var p = 0
        out[p++] = STATE_VERSION.toByte()
        out[p++] = (if (role == RatchetRole.INITIATOR) 1 else 2).toByte()
        System.arraycopy(rootKey, 0, out, p, 32); p += 32
        System.arraycopy(sendChain, 0, out, p, 32); p += 32
        System.arraycopy(recvChain, 0, out, p, 32); p += 32
        p = putInt(out, p, sendIndex)
        p = putInt(out, p, recvIndex)
        p = putInt(out, p, ratchetTurn)
        out[p++] = ((keys.size ushr 8) and 0xFF).toByte()
        out[p++] = (keys.size and 0xFF).toByte()
        for ((index, key) in keys) {
            p = putInt(out, p, index)
            System.arraycopy(key, 0, out, p, 32); p += 32
        }
        return out
    }

    /** Best-effort wipe of every secret in the session. */
    fun wipe() {
        grace?.wipe()
        grace = null
        MemoryGuard.zero(rootKey, sendChain, recvChain)
        for (held in skipped.values) held.fill(0)
        skipped.clear()
        rootKey = ByteArray(0)
        sendChain = ByteArray(0)
        recvChain = ByteArray(0)
        sendIndex = 0
        recvIndex = 0
        wiped = true
    }

    private fun headerBytes(index: Int, ratchet: Int): ByteArray {
        val buf = ByteBuffer.allocate(8)
        buf.putInt(index)
        buf.putInt(ratchet)
        return buf.array()
    }

    private class RecvSnapshot(
        val chain: ByteArray,
        val index: Int,
        val keys: LinkedHashMap<Int, ByteArray>,
    ) {
        fun wipe() {
            MemoryGuard.zero(chain)
            for (held in keys.values) held.fill(0)
            keys.clear()
        }
    }

    companion object {
        private const val DIR_I2R = "i2r"
        private const val DIR_R2I = "r2i"

        /** At most this many out-of-order message keys are retained. */
        private const val MAX_SKIPPED = 64

        /** Skip-ahead horizon for a single message. */
        private const val MAX_SKIP_AHEAD = 256

        /**
         * Frames still decryptable from the PREVIOUS generation after a ratchet
         * step. Once they are used up the old chain is wiped.
         */
        const val GRACE_FRAMES = 16

        const val STATE_VERSION = 1

        private fun directionLabel(direction: String): ByteArray =
            "PULSAR/v3/dr/$direction".toByteArray(Charsets.UTF_8)

        private fun putInt(out: ByteArray, start: Int, value: Int): Int {
            out[start] = ((value ushr 0) and 0xFF).toByte()
            out[start + 1] = ((value ushr 8) and 0xFF).toByte()
            out[start + 2] = ((value ushr 16) and 0xFF).toByte()
            out[start + 3] = ((value ushr 24) and 0xFF).toByte()
            return start + 4
        }

        private fun readInt(bytes: ByteArray, start: Int): Int =
            (bytes[start].toInt() and 0xFF) or
                ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                ((bytes[start + 2].toInt() and 0xFF) shl 16) or
                ((bytes[start + 3].toInt() and 0xFF) shl 24)

        /** Parse and bound-check one [exportState] blob. Returns null for a
         *  malformed or truncated state. */
        fun importState(state: ByteArray): DoubleRatchetSession? = runCatching {
            if (state.size < 2 + 32 * 3 + 4 * 3 + 2) return null
            var p = 0
            if ((state[p++].toInt() and 0xFF) != STATE_VERSION) return null
            val role = when (state[p++].toInt() and 0xFF) {
                1 -> RatchetRole.INITIATOR
                2 -> RatchetRole.RESPONDER
                else -> return null
            }
            val rootKey = state.copyOfRange(p, p + 32); p += 32
            val sendChain = state.copyOfRange(p, p + 32); p += 32
            val recvChain = state.copyOfRange(p, p + 32); p += 32
            val sendIndex = readInt(state, p); p += 4
            val recvIndex = readInt(state, p); p += 4
            val ratchetTurn = readInt(state, p); p += 4
            val count = ((state[p++].toInt() and 0xFF) shl 8) or (state[p++].toInt() and 0xFF)
            if (count !in 0..MAX_SKIPPED) return null
            if (state.size < p + count * (4 + 32)) return null
            val skipped = LinkedHashMap<Int, ByteArray>()
            repeat(count) {
                val index = readInt(state, p); p += 4
                val key = state.copyOfRange(p, p + 32); p += 32
                if (index >= 0) skipped[index] = key
            }
            DoubleRatchetSession(rootKey, role).apply {
                restoreState(sendChain, recvChain, sendIndex, recvIndex, ratchetTurn, skipped)
                SecretBytes.wipe(rootKey, sendChain, recvChain)
                for (held in skipped.values) held.fill(0)
            }
        }.getOrNull()
    }

    /** Rehydrate the chain state captured by [exportState]. */
    internal fun restoreState(
        send: ByteArray,
        recv: ByteArray,
        sendIndex: Int,
        recvIndex: Int,
        turn: Int,
        skippedKeys: Map<Int, ByteArray>,
    ) {
        MemoryGuard.zero(sendChain, recvChain)
        sendChain = send.copyOf()
        recvChain = recv.copyOf()
        this.sendIndex = sendIndex.coerceAtLeast(0)
        this.recvIndex = recvIndex.coerceAtLeast(0)
        ratchetTurn = turn.coerceAtLeast(0)
        wiped = false
        skipped.clear()
        skippedKeys.entries.take(MAX_SKIPPED).forEach { (idx, key) -> skipped[idx] = key.copyOf() }
    }
}

package com.belretra.pulsar.crypto

import java.util.HashMap

/**
 * Ratchet-state persistence seam for PMSG-2.
 *
 * The caller passes the room token, PMSG-2 owns the bytes. Room keys are
 * normalized (trimmed, upper-cased) before use.
 */
interface Pmsg2StateStore {

    /** Persists (or overwrites) the serialized state of the ratchet at [roomKey]. */
    fun save(roomKey: String, state: ByteArray)

    /** Recovers the state of the ratchet at [roomKey], or NULL if unknown. */
    fun load(roomKey: String): ByteArray?

    /** Forgets the state of [roomKey] and wipes the stored bytes. */
    fun remove(roomKey: String)

    /** Volatile, process-lifetime store. */
    class InMemory : Pmsg2StateStore {
        private val map = HashMap<String, ByteArray>()

        @Synchronized
        override fun save(roomKey: String, state: ByteArray) {
            map[roomKey.trim().uppercase()] = state.copyOf()
        }

        @Synchronized
        override fun load(roomKey: String): ByteArray? = map[roomKey.trim().uppercase()]?.copyOf()

        @Synchronized
        override fun remove(roomKey: String) {
            map.remove(roomKey.trim().uppercase())?.fill(0)
        }

        @Synchronized
        fun size(): Int = map.size
    }
}

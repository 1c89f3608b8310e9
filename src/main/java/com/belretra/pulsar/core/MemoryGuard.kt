package com.belretra.pulsar.core

object MemoryGuard {
    /**
     * Overwrites each given buffer with zeros; null entries are skipped.
     */
    fun zero(vararg buffers: ByteArray?) {
        buffers.forEach { it?.fill(0) }
    }

    fun zeroAll(buffers: Iterable<ByteArray>) {
        buffers.forEach { it.fill(0) }
    }

    /**
     * The bytes are zeroed whether block returns or throws, so a result that shares bytes reads
     * zeros afterwards.
     */
    inline fun <T> use(bytes: ByteArray, block: (ByteArray) -> T): T {
        return try {
            block(bytes)
        } finally {
            bytes.fill(0)
        }
    }
}

package com.belretra.pulsar.core

/** Keeps sensitive byte arrays from lingering after use. */
object SecretBytes {
    /**
     * Wipes even when block throws, so the array is zeroed afterwards.
     */
    inline fun <T> use(bytes: ByteArray, block: (ByteArray) -> T): T = try {
        block(bytes)
    } finally {
        wipe(bytes)
    }

    fun wipe(vararg arrays: ByteArray?) {
        arrays.forEach { bytes ->
            if (bytes != null && bytes.isNotEmpty()) bytes.fill(0)
        }
    }
}

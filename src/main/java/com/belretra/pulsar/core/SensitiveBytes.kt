package com.belretra.pulsar.core

class SensitiveBytes(initial: ByteArray) : AutoCloseable {
    private var data: ByteArray = initial.copyOf()

    val size: Int
        get() = data.size

    /**
     * Returns the live buffer, not a copy; close zeroes it in place.
     */
    fun raw(): ByteArray = data

    fun copyOut(): ByteArray = data.copyOf()

    fun isEmpty(): Boolean = data.isEmpty()

    override fun close() {
        data.fill(0)
        data = ByteArray(0)
    }
}

package com.belretra.pulsar.core

/**
 * Opaque storage for the message archive. A string seam (not a byte seam)
 * because the blob is already a [MessageArchive] line format. Pure, so the
 * archive is unit-testable in-memory.
 */
interface MessageStore {
    fun read(): String?
    fun write(raw: String?): Boolean
}

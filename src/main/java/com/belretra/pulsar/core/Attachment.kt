package com.belretra.pulsar.core

/**
 * A file carried by a message: the name and MIME type sent with its chunks and the reassembled
 * bytes. [bytes] is zeroed in place when the message burns.
 */
data class Attachment(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)

package com.belretra.pulsar.core

/**
 * One fixed-size mix packet as it leaves this device. [route] names the hops in order; [cover]
 * stays local (on the wire a cover packet looks like a real one).
 */
class SphinxPacket(
    val bytes: ByteArray,
    val route: List<String>,
    val cover: Boolean,
) {
    val size: Int get() = bytes.size

    /** The first 16 bytes in hex, with "…" when more follow. */
    val hexPreview: String
        get() = bytes.take(16).joinToString("") { "%02x".format(it) } + if (bytes.size > 16) "…" else ""
}

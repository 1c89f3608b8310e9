/*
 * Immutable record of profile, encoded count, last wire size, handshake and cover text.
 */
package com.belretra.pulsar.core

data class CamouflageState(
    val profile: String = "obfs4",
    val encoded: Int = 0,
    val lastWireBytes: Int = 0,
    val lastHandshake: String = "",
    val coverStory: String = "",
)

package com.belretra.pulsar.core

/** The effective (armed) state of every opt-in module, in one pure snapshot. */
data class ModuleState(
    val jitter: Boolean,
    val tor: Boolean,
    val airGap: Boolean,
    val sphinxCover: Boolean,
    val mutation: Boolean,
    val spotlight: Boolean,
    val avatarMask: Boolean,
    val metadataForce: Boolean,
    val identityRotationMinutes: Int,
)

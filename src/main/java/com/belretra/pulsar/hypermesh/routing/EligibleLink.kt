/*
 * Pairs a MeshLink with a Double score and confidence, module-internal only.
 */
package com.belretra.pulsar.hypermesh.routing

internal data class EligibleLink(
    val link: MeshLink,
    val score: Double,
    val confidence: Double,
)

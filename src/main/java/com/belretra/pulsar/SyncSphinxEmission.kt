/*
 * Copies the Sphinx engine's counters and the latest emission's packet size, interval, hex preview
 * and route into the view model's state in a single update.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.SphinxEmission

internal fun syncSphinxEmission(model: PulsarViewModel, emission: SphinxEmission) {
    val engine = model.sphinxEngine
    model.update { st ->
        st.copy(
            sphinx = st.sphinx.copy(
                running = engine.running,
                packetSize = emission.packet.size,
                coverSent = engine.coverSent,
                realSent = engine.realSent,
                lastIntervalMillis = emission.intervalMillis,
                lastPacketHex = emission.packet.hexPreview,
                lastRoute = emission.packet.route.joinToString(">")
            )
        )
    }
}

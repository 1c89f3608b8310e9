package com.belretra.pulsar.hypermesh.routing

/** Where a link's latency/performance figures came from. */
enum class MeasurementSource {
    /** Backed by confirmed deliveries on this exact link. */
    MEASURED,

    /** No confirmation yet — only a plausible estimate. */
    ESTIMATED,

    /** No usable data at all. */
    UNKNOWN,
}

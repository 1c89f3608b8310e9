/*
 * Link lifecycle states, from discovery and connecting to disconnection or failure.
 */
package com.belretra.pulsar.hypermesh.routing

enum class LinkState {
    DISCOVERED, CONNECTING, CONNECTED, DEGRADED, DISCONNECTED, FAILED
}

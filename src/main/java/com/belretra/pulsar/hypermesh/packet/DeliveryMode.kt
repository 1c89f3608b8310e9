/*
 * Declares four delivery modes as a plain enum with no behaviour.
 */
package com.belretra.pulsar.hypermesh.packet

enum class DeliveryMode {
    REALTIME,
    RELIABLE,
    STORE_FORWARD,
    BEST_EFFORT,
}

package com.belretra.pulsar.hypermesh.packet

/**
 * The wire encoding stores the ordinal, so this order must only be appended to, never reordered.
 */
enum class MeshTrafficClass {
    CONTROL,
    MESSAGE,
    PTT,
    VOICE,
    VIDEO,
    FILE,
    EMERGENCY;

    /**
     * Only PTT, VOICE and VIDEO are realtime; EMERGENCY is not.
     */
    val realtime: Boolean
        get() = this == PTT || this == VOICE || this == VIDEO
}

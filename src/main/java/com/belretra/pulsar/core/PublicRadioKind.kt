/*
 * Lists the channel kinds, each with a fixed display label; only COSMIC's label reads offline.
 */
package com.belretra.pulsar.core

enum class PublicRadioKind(val label: String) {
    COSMIC("OFFLINE SYNTH"),
    PUBLIC("PUBLIC"),
    PUBLIC_ATC("PUBLIC ATC"),
    PUBLIC_SDR("PUBLIC SDR"),
    PUBLIC_WX("PUBLIC WX"),
    OFFICIAL_FEED("OFFICIAL FEED"),
}

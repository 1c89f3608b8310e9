/*
 * Holds one radio channel as an immutable value; when omitted, stream, search and country-code
 * fields default to empty strings and streamable to false.
 */
package com.belretra.pulsar.core

data class PublicRadioChannel(
    val id: String,
    val group: String,
    val name: String,
    val frequency: String,
    val band: String,
    val country: String,
    val kind: PublicRadioKind,
    val legalSource: String,
    val sourceUrl: String,
    val streamUrl: String = "",
    val searchName: String = "",
    val countryCode: String = "",
    val streamable: Boolean = false,
)

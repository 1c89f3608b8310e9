/*
 * Holds one radio station's details as immutable values; equality compares all eight fields.
 */
package com.belretra.pulsar.radio

data class RadioBrowserStation(val id: String, val name: String, val urlResolved: String, val codec: String, val bitrate: Int, val countryCode: String, val homepage: String, val hls: Boolean)

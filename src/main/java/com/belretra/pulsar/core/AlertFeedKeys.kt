/*
 * Feed credentials and extra RSS URL, all blank by default except the user agent.
 */
package com.belretra.pulsar.core

data class AlertFeedKeys(
    val moisServiceKey: String = "",
    val kmaServiceKey: String = "",
    val nwsUserAgent: String = "PULSAR/2.0 (official-emergency-alert-client)",
    val extraRssUrl: String = ""
)

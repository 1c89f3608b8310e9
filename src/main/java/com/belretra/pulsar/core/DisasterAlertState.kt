/*
 * Immutable alert record; official defaults to true, demo and fromLocalChannel to false, and
 * equality compares every field.
 */
package com.belretra.pulsar.core

data class DisasterAlertState(
    val id: String,
    val source: String,
    val level: AlertLevel,
    val title: String,
    val body: String,
    val region: String,
    val issuedAtMillis: Long,
    val url: String,
    val official: Boolean = true,
    val demo: Boolean = false,
    val fromLocalChannel: Boolean = false
)

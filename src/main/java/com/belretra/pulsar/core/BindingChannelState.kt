/*
 * Holds one channel's name, display label, bound flag and code as an immutable value.
 */
package com.belretra.pulsar.core

data class BindingChannelState(
    val channel: String,
    val label: String,
    val bound: Boolean,
    val code: String
)

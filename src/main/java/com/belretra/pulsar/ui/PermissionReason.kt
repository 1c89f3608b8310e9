package com.belretra.pulsar.ui

/**
 * File-private, so only code in this file can build these.
 */
private data class PermissionReason(val icon: String, val title: String, val reason: String)

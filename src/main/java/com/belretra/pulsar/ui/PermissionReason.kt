package com.belretra.pulsar.ui

/**
 * Module-internal, so the permission dialog and the privacy sheet in other files can list these.
 */
internal data class PermissionReason(val icon: String, val title: String, val reason: String)

/*
 * Records a blocked code, why it was blocked, and when the block ends.
 */
package com.belretra.pulsar.core

data class DefenseBlacklistEntry(val code: String, val reason: String, val blockedUntilMillis: Long)

/*
 * One ledger record; prev links to the prior hash, defaulting to GENESIS.
 */
package com.belretra.pulsar.core

data class LedgerEntryState(
    val seq: Int, val kind: String, val detail: String,
    val hash: String, val prev: String = "GENESIS"
)

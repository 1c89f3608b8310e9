/*
 * Immutable snapshot of a ticket's counters and status, defaulting to an unissued state whose
 * maxViews comes from DEFAULT_VIEWS.
 */
package com.belretra.pulsar.core

data class BurnViewState(
    val id: String = "",
    val remainingViews: Int = 0,
    val maxViews: Int = BurnAfterViews.DEFAULT_VIEWS,
    val burned: Boolean = false,
    val opened: Int = 0,
    val copyBlocks: Int = 0,
    val forwardBlocks: Int = 0,
    val lastCode: String = "미발급",
    val log: String = "N회 열람 후 소각 · 복사/전달 봉쇄",
)

/*
 * Wraps any primary alert comparator and breaks its ties by issue time, with the newest first.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.DisasterAlertState

internal class RefreshDisasterBannerThenByComparator(
    private val comparator: Comparator<DisasterAlertState>,
) : Comparator<DisasterAlertState> {
    override fun compare(a: DisasterAlertState, b: DisasterAlertState): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // The arguments are swapped, so an alert issued at 200 sorts before one issued at 100.
        return compareValues(b.issuedAtMillis, a.issuedAtMillis)
    }
}

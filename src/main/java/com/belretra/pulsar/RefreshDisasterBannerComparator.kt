/*
 * Orders disaster alerts by level priority with the highest first, because b's priority is
 * compared against a's.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.DisasterAlertState

internal class RefreshDisasterBannerComparator : Comparator<DisasterAlertState> {
    override fun compare(a: DisasterAlertState, b: DisasterAlertState): Int =
        compareValues(b.level.priority, a.level.priority)
}

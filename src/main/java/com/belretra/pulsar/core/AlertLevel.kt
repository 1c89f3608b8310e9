/*
 * Alert severities, with priority rising from 0 for INFO to 4 for EMERGENCY.
 */
package com.belretra.pulsar.core

/** 위험도 레벨. */
enum class AlertLevel(val label: String, val priority: Int) {
    INFO("INFO", 0),
    ADVISORY("ADVISORY", 1),
    WATCH("WATCH", 2),
    WARNING("WARNING", 3),
    EMERGENCY("EMERGENCY", 4)
}

/*
 * Compass heading with a list of targets and a chosen one.
 */
package com.belretra.pulsar.core

data class CompassState(
    val azimuthDegrees: Float = 0f,
    val targets: List<CompassTarget> = emptyList(),
    val selectedIndex: Int = 0,
    val hasFix: Boolean = false,
) {
    /**
     * An out-of-range index falls back to the first target, and gives null when the list is empty.
     */
    val selected: CompassTarget? get() = targets.getOrNull(selectedIndex) ?: targets.firstOrNull()
}

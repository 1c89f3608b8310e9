/*
 * One compass target, shown as a bearing arrow followed by its distance.
 */
package com.belretra.pulsar.core

data class CompassTarget(
    val id: String,
    val name: String,
    val distanceMeters: Int,
    val bearingDegrees: Float,
    val rssi: Int,
) {
    val arrow: String
        get() {
            // Wraps any bearing into 0..360, so -90 becomes 270.
            val normalized = ((bearingDegrees % 360f) + 360f) % 360f
            // Adding 22.5 centres each 45-degree sector on its arrow, so 350 gives 8, which wraps
            // to ↑.
            return listOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")[((normalized + 22.5f) / 45f).toInt() % 8]
        }

    val label: String get() = "$arrow ${distanceMeters}m"
}

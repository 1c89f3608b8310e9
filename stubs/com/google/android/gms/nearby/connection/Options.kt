// Stand-in for the Nearby Connections option types com.google.android.gms.nearby.connection.Strategy,
// AdvertisingOptions and DiscoveryOptions (builder with strategy and low-power flag).
package com.google.android.gms.nearby.connection

/** Topology of a connection; advertiser and discoverer must use the same one to see each other. */
class Strategy private constructor(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
        @JvmField val P2P_STAR = Strategy("P2P_STAR")
        @JvmField val P2P_POINT_TO_POINT = Strategy("P2P_POINT_TO_POINT")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy, val lowPower: Boolean) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        private var lowPower = false
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun setLowPower(lowPower: Boolean): Builder = apply { this.lowPower = lowPower }
        fun build(): AdvertisingOptions = AdvertisingOptions(strategy, lowPower)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy, val lowPower: Boolean) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        private var lowPower = false
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun setLowPower(lowPower: Boolean): Builder = apply { this.lowPower = lowPower }
        fun build(): DiscoveryOptions = DiscoveryOptions(strategy, lowPower)
    }
}

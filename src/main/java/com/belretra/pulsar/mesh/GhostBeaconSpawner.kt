package com.belretra.pulsar.mesh

import java.security.SecureRandom

/**
 * 기만용 유령 노드(가짜 비콘)를 만든다.
 *
 * 진짜 임시 ID([EphemeralIdentityRotator])와 같은 모양의 무작위 ID·콜사인을 [count]개 만들어 두고,
 * [intervalMillis]마다 전부 새로 뽑는다. 관찰자는 진짜 노드와 유령 노드를 구별할 수 없다.
 * 목록만 관리하고 실제 광고는 하지 않는다.
 */
class GhostBeaconSpawner(
    val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    private val random: SecureRandom = SecureRandom(),
) {
    data class Beacon(
        val advertiseId: String,
        val callsign: String,
        val spawnedAtMillis: Long,
    )

    @Volatile var enabled: Boolean = false
        private set

    @Volatile var count: Int = DEFAULT_COUNT
        private set

    @Volatile private var beacons: List<Beacon> = emptyList()
    private var spawnedAtMillis = 0L

    /** 유령 노드를 [count]개 새로 뽑는다. 꺼져 있으면 빈 목록. */
    @Synchronized
    fun spawn(nowMillis: Long = System.currentTimeMillis()): List<Beacon> {
        beacons = if (enabled) List(count) { newBeacon(nowMillis) } else emptyList()
        spawnedAtMillis = nowMillis
        return beacons
    }

    fun snapshot(): List<Beacon> = beacons

    /** 노드 수를 0~[MAX_COUNT]로 맞춘다. 켜져 있고 수가 바뀌면 다시 뽑는다. */
    @Synchronized
    fun setCount(n: Int) {
        val next = n.coerceIn(0, MAX_COUNT)
        if (next == count) return
        count = next
        if (enabled) spawn()
    }

    /** 켜면 새로 뽑고, 끄면 모두 지운다. 활성 노드 목록을 돌려준다. */
    @Synchronized
    fun setEnabled(on: Boolean): List<Beacon> {
        enabled = on
        return spawn()
    }

    /** 주기가 지났으면 모든 노드 ID를 다시 뽑고 true. */
    @Synchronized
    fun tick(nowMillis: Long): Boolean {
        if (!enabled || nowMillis - spawnedAtMillis < intervalMillis) return false
        spawn(nowMillis)
        return true
    }

    private fun newBeacon(nowMillis: Long): Beacon {
        val bytes = ByteArray(3).also(random::nextBytes)
        val hex = bytes.map { "%02X".format(it.toInt() and 0xff) }
        return Beacon(
            advertiseId = hex.joinToString(""),
            callsign = "GHOST-" + hex[0] + hex[1],
            spawnedAtMillis = nowMillis,
        )
    }

    companion object {
        const val DEFAULT_INTERVAL_MILLIS = 3L * 60L * 1000L
        const val DEFAULT_COUNT = 3
        const val MAX_COUNT = 8
    }
}

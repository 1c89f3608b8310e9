/*
 * Screens incoming packets per endpoint, reports runtime risk signals, runs a one-shot honeypot
 * tag, and builds and parses warning packets. inspect drives anomalyReason, which also records
 * payload hashes in recentHashes for replay detection. inspect keeps per-endpoint strike counts in
 * nodes, turning the third anomaly into a timed blacklist that isBlacklisted, blacklist and sweep
 * read or prune. raspReport combines build tags, su file probes, debugger flags and global
 * developer/ADB settings. A honeypot intrusion bumps rekeyEpoch and closes the channel.
 */
package com.belretra.pulsar.core

import android.content.Context
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.LinkedHashMap

/**
 * 자동방어쉴드 (룰 기반 온디바이스 IDS):
 *  - 외부 패킷을 휴리스틱 판정
 *  - 이상 패킷 3회 → 엔드포인트 자동 블랙리스트 차단
 *  - RASP: 루팅/디버거 부착/화면 녹화 위험 탐지 (Build.TAGS, Debug 플래그, 개발자 설정)
 *  - 허니팟 채널 오픈/침입 탐지 → 즉시 rekey 시그널
 *  - 경고 패킷 빌드/파싱 (PULSAR-DEF|WARN|...)
 */
class AutoDefenseShield(private val context: Context) {

    companion object {
        const val STRIKES_TO_BLOCK = 3
        /**
         * Ten minutes in milliseconds.
         */
        const val BLACKLIST_TTL_MILLIS = 10 * 60_000L
        private const val MAX_PACKET_BYTES = 4096
        private const val REPLAY_WINDOW_MILLIS = 30_000L
    }

    data class Verdict(val anomaly: Boolean, val reason: String, val blocked: Boolean)

    private class NodeState(
        var strikes: Int = 0,
        var lastSeenMillis: Long = 0L,
        var blockedUntilMillis: Long = 0L,
        var reason: String = "",
    )

    /**
     * Keyed by endpoint id; entries are created on first inspect and removed only by sweep.
     */
    private val nodes = mutableMapOf<String, NodeState>()
    /**
     * Insertion-ordered, so the first key is the oldest one inserted, which makes the size cap
     * evict in arrival order.
     */
    private val recentHashes = LinkedHashMap<String, Long>()
    private val random = SecureRandom()

    private var honeypot: String? = null
    var honeypotHits = 0
        private set
    var warningsSent = 0
        private set
    var rekeyEpoch = 47
        private set

    /** 외부 패킷 온디바이스 판정. 이상 반복 시 엔드포인트 자동 블랙리스트. */
    fun inspect(endpointId: String, payload: ByteArray, nowMillis: Long = System.currentTimeMillis()): Verdict {
        // Every endpoint seen gets a state entry, including ones that never misbehave.
        val node = nodes.getOrPut(endpointId) { NodeState() }
        node.lastSeenMillis = nowMillis

        // Checked before anomalyReason, so packets from a blocked endpoint neither add strikes nor
        // enter the replay hash map.
        if (node.blockedUntilMillis > nowMillis) {
            return Verdict(true, "블랙리스트 격리 중 (${node.reason})", true)
        }

        val reason = anomalyReason(payload, nowMillis)
        if (reason == null) return Verdict(false, "", false)

        // Strikes are never reset, so after a block expires the next anomaly (strike 4) blocks
        // again at once.
        node.strikes++
        node.reason = reason
        // Example: third anomaly at t=0 sets blockedUntilMillis to 600000; inspect at 599999 is
        // still blocked, at 600000 it is not.
        val blocked = node.strikes >= STRIKES_TO_BLOCK
        if (blocked) node.blockedUntilMillis = nowMillis + BLACKLIST_TTL_MILLIS
        return Verdict(true, reason, blocked)
    }

    private fun anomalyReason(payload: ByteArray, nowMillis: Long): String? {
        if (payload.isEmpty()) return "빈 패킷 (스캔/프로브)"
        if (payload.size > MAX_PACKET_BYTES) return "비정상 크기 ${payload.size}B"
        // Two leading zero bytes are rejected.
        if (payload.size >= 2 && payload[0] == 0x00.toByte() && payload[1] == 0x00.toByte()) {
            return "헤더 매직 변조"
        }
        // 재전송/리플레이 의심: 동일 페이로드 해시가 윈도우 내 재등장
        val hash = MessageDigest.getInstance("SHA-256").digest(payload)
            .take(8).joinToString("") { "%02x".format(it) }
        // put returns the previous timestamp and overwrites it with now, so a payload resent every
        // 20 s keeps getting flagged.
        val prev = recentHashes.put(hash, nowMillis)
        // Keeps the map at 256 entries at most.
        if (recentHashes.size > 256) recentHashes.remove(recentHashes.keys.first())
        // Example: same payload at 1000 and 25000 gives 24000 < 30000, so it is a replay; at 31000
        // it is not.
        if (prev != null && nowMillis - prev < REPLAY_WINDOW_MILLIS) return "재전송/리플레이 의심"
        return null
    }

    fun isBlacklisted(endpointId: String, nowMillis: Long = System.currentTimeMillis()): Boolean =
        (nodes[endpointId]?.blockedUntilMillis ?: 0L) > nowMillis

    fun blacklist(nowMillis: Long = System.currentTimeMillis()): List<DefenseBlacklistEntry> =
        nodes.filter { it.value.blockedUntilMillis > nowMillis }
            .map { DefenseBlacklistEntry(it.key, it.value.reason, it.value.blockedUntilMillis) }

    fun sweep(nowMillis: Long = System.currentTimeMillis()) {
        // The range 1..now-1 keeps never-blocked entries (0) and blocks still active, removing
        // only expired ones.
        nodes.entries.removeAll { it.value.blockedUntilMillis in 1..nowMillis.minus(1) }
    }

    // ── RASP ────────────────────────────────────────────────────────────────

    data class RaspReport(val rooted: Boolean, val debugger: Boolean, val screenCapture: Boolean) {
        val threat get() = rooted || debugger || screenCapture
        /**
         * Checked in this order, so when several flags are set only the first is described.
         */
        val detail get() = when {
            rooted -> "루팅 흔적 감지 (su/bin · test-keys)"
            debugger -> "디버거 부착 감지"
            screenCapture -> "화면 캡처/녹화 위험 감지"
            else -> "루팅·디버거·화면 녹화 없음"
        }
    }

    fun raspReport(): RaspReport = RaspReport(
        rooted = looksRooted(),
        debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger(),
        screenCapture = captureRisk(),
    )

    private fun looksRooted(): Boolean {
        if ((Build.TAGS ?: "").contains("test-keys")) return true
        val paths = listOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/su"
        )
        // A probe that throws counts as absent.
        return paths.any { runCatching { File(it).exists() }.getOrDefault(false) }
    }

    private fun captureRisk(): Boolean {
        // 개발자 옵션 + USB 디버깅 동시 활성이면 화면 녹화·디버깅 위험으로 간주
        return runCatching {
            // Any failure reading either setting yields false.
            val dev = Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
            val adb = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            dev && adb
        }.getOrDefault(false)
    }

    // ── 허니팟 ──────────────────────────────────────────────────────────────

    /** 무작위 태그로 유인 채널 오픈. */
    fun openHoneypot(): String {
        // Two hex digits, so only 256 distinct tags.
        val tag = "HNY-0x${"%02X".format(random.nextInt(256))}"
        honeypot = tag
        return tag
    }

    fun closeHoneypot() { honeypot = null }
    fun honeypotChannel(): String? = honeypot

    /** 허니팟 채널로 들어온 연결 = 침입자. 탐지 즉시 rekey 시그널. */
    fun onHoneypotIntrusion(): Int {
        honeypotHits++
        rekeyEpoch++
        closeHoneypot()
        return rekeyEpoch
    }

    // ── 경고 패킷 ───────────────────────────────────────────────────────────

    fun warningPacket(endpointId: String, reason: String): ByteArray {
        // Counts packets built, not packets actually delivered.
        warningsSent++
        return "PULSAR-DEF|WARN|$endpointId|$reason|${System.currentTimeMillis()}".toByteArray()
    }

    fun parseWarning(payload: ByteArray): Pair<String, String>? {
        // Decoded with the platform default charset.
        val text = String(payload)
        val parts = text.split('|')
        // Split on '|', so a reason containing '|' comes back cut at its first segment, and an
        // endpoint id containing '|' shifts the fields.
        if (parts.size >= 5 && parts[0] == "PULSAR-DEF" && parts[1] == "WARN") {
            return parts[2] to parts[3]
        }
        return null
    }
}

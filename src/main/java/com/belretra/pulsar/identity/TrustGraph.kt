/*
 * Keeps an in-memory trust state for each peer. The state is built from fingerprint observations,
 * user verifications, revocations and restores, and is read back as statuses, summaries, device
 * lists and a bounded event log. Each mutator normalizes the peer code, updates the Peer record
 * and its per-fingerprint Device entries, and pushes an Event to the front of history.
 * syncFromGuard feeds a PeerKeyChangeGuard's current fingerprint through observe, then through
 * verify when the guard's confirmed fingerprint matches. Public members lock on the instance,
 * either directly or, for highAssuranceTrusted, through isTrusted.
 */
package com.belretra.pulsar.identity

import com.belretra.pulsar.crypto.PeerKeyChangeGuard
import java.util.Locale

/**
 * 기기 간 신뢰 상태를 사용자 관점으로 묶어 보여 주는 메모리 기반 trust graph입니다.
 *
 * - PeerKeyChangeGuard: 종단 간 키 변경 감지/재확인 정책
 * - 본 클래스: 관찰 결과를 하나의 peer 단위 상태(미검증/검증됨/키 변경/폐기)로 통합
 */
class TrustGraph(
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    enum class Status(val label: String) {
        UNVERIFIED("미검증"),
        VERIFIED("검증됨"),
        KEY_CHANGED("키 변경"),
        REVOKED("폐기")
    }

    data class Device(
        val fingerprint: String,
        val status: Status,
        val firstSeenAtMillis: Long,
        val lastSeenAtMillis: Long,
        val verifiedAtMillis: Long
    )

    data class PeerSummary(
        val code: String,
        val status: Status,
        val currentFingerprint: String,
        val verifiedFingerprint: String,
        val verifiedAtMillis: Long,
        val deviceCount: Int,
        val lastEventAtMillis: Long
    ) {
        /**
         * Applies the same rule as isTrusted to a snapshot: VERIFIED status alone is not enough,
         * because the verified fingerprint must also equal the current one, ignoring case.
         */
        val trusted: Boolean
            get() = status == Status.VERIFIED &&
                verifiedFingerprint.isNotEmpty() &&
                verifiedFingerprint.equals(currentFingerprint, ignoreCase = true)
    }

    data class Event(
        val atMillis: Long,
        val code: String,
        val fingerprint: String,
        val status: Status,
        val note: String
    )

    // Devices are keyed by the trimmed fingerprint with its case kept, so observing "AB" and then
    // "ab" leaves two entries even though the comparisons treat them as equal.
    private class Peer(
        val code: String,
        var current: String = "",
        var verified: String = "",
        var verifiedAt: Long = 0L,
        var status: Status = Status.UNVERIFIED,
        val devices: LinkedHashMap<String, Device> = LinkedHashMap()
    )

    private val peers = LinkedHashMap<String, Peer>()
    // Newest event first; push trims the deque to HISTORY_LIMIT.
    private val history = ArrayDeque<Event>()
    var observations = 0
        private set
    var changes = 0
        private set
    var verifications = 0
        private set
    var revocations = 0
        private set

    @Synchronized
    fun observe(code: String, fingerprint: String, note: String = ""): Status {
        val key = normalize(code)
        val fp = fingerprint.trim()
        // A blank code or fingerprint creates no peer and counts no observation, and it reports
        // UNVERIFIED even for a peer that is known to be VERIFIED or REVOKED.
        if (key.isEmpty() || fp.isEmpty()) return Status.UNVERIFIED
        observations++
        val peer = peers.getOrPut(key) { Peer(key) }
        val now = clock()
        val previous = peer.current

        // A revoked peer stays revoked, but its newest fingerprint is still tracked, stored as a
        // REVOKED device and logged.
        if (peer.status == Status.REVOKED) {
            peer.current = fp
            peer.devices[fp] = device(peer, fp, Status.REVOKED, now)
            push(Event(now, key, fp, Status.REVOKED, note.ifBlank { "폐기 상태 유지" }))
            return Status.REVOKED
        }

        when {
            // Reached for a new peer, or for one that verify created without a fingerprint.
            previous.isEmpty() -> {
                peer.current = fp
                peer.status = Status.UNVERIFIED
                peer.devices[fp] = device(peer, fp, Status.UNVERIFIED, now)
                push(Event(now, key, fp, Status.UNVERIFIED, note.ifBlank { "새 기기 지문 관찰" }))
            }
            // The same fingerprint, ignoring case, only refreshes lastSeen and logs nothing. A
            // KEY_CHANGED peer therefore stays KEY_CHANGED until verify is called.
            previous.equals(fp, ignoreCase = true) -> {
                peer.devices[fp] = device(peer, fp, peer.status, now)
            }
            else -> {
                // Example: current "AA11", then observe "BB22" gives KEY_CHANGED and changes+1,
                // even when the peer was VERIFIED. verified stays "AA11", so isTrusted turns
                // false.
                peer.current = fp
                peer.status = Status.KEY_CHANGED
                changes++
                peer.devices[fp] = device(peer, fp, Status.KEY_CHANGED, now)
                push(Event(now, key, fp, Status.KEY_CHANGED, note.ifBlank { "지문 변경 $previous → $fp" }))
            }
        }
        return peer.status
    }

    @Synchronized
    fun verify(code: String, fingerprint: String = "", note: String = ""): Status {
        val key = normalize(code)
        if (key.isEmpty()) return Status.UNVERIFIED
        // The peer entry is created before the checks, so a call that returns UNVERIFIED below can
        // still leave an empty peer behind.
        val peer = peers.getOrPut(key) { Peer(key) }
        if (peer.status == Status.REVOKED) return Status.REVOKED
        // A blank fingerprint confirms the current one. An explicit one replaces current directly,
        // with no KEY_CHANGED step and no change counted.
        val fp = fingerprint.trim().ifEmpty { peer.current }
        if (fp.isEmpty()) return Status.UNVERIFIED
        val now = clock()
        peer.current = fp
        peer.verified = fp
        peer.verifiedAt = now
        peer.status = Status.VERIFIED
        peer.devices[fp] = device(peer, fp, Status.VERIFIED, now)
        verifications++
        push(Event(now, key, fp, Status.VERIFIED, note.ifBlank { "사용자가 지문 확인" }))
        return Status.VERIFIED
    }

    @Synchronized
    fun revoke(code: String, note: String = ""): Boolean {
        val key = normalize(code)
        // Only known peers can be revoked. Device entries keep their old statuses, and current is
        // kept for later events.
        val peer = peers[key] ?: return false
        val now = clock()
        peer.status = Status.REVOKED
        peer.verified = ""
        peer.verifiedAt = 0L
        revocations++
        push(Event(now, key, peer.current, Status.REVOKED, note.ifBlank { "사용자가 신뢰 폐기" }))
        return true
    }

    @Synchronized
    fun restore(code: String, note: String = ""): Status {
        val key = normalize(code)
        val peer = peers[key] ?: return Status.UNVERIFIED
        // Only a REVOKED peer is reset, and it goes back to UNVERIFIED, so trust needs a fresh
        // verify.
        if (peer.status != Status.REVOKED) return peer.status
        peer.status = Status.UNVERIFIED
        peer.verified = ""
        peer.verifiedAt = 0L
        val now = clock()
        push(Event(now, key, peer.current, Status.UNVERIFIED, note.ifBlank { "폐기 해제 · 재확인 대기" }))
        return Status.UNVERIFIED
    }

    fun highAssuranceTrusted(code: String): Boolean = isTrusted(code)

    @Synchronized
    fun syncFromGuard(code: String, guard: PeerKeyChangeGuard): Status {
        val current = guard.currentFingerprint
        // When the guard has no current fingerprint, nothing is recorded.
        if (current.isEmpty()) return statusOf(code)
        var status = observe(code, current, "PeerKeyChangeGuard 관찰")
        val confirmed = guard.confirmedFingerprint
        // Verification happens only when the confirmed fingerprint matches the one just observed.
        // Because verify stores confirmed, its casing becomes current.
        if (status != Status.REVOKED && confirmed.isNotEmpty() && confirmed.equals(current, ignoreCase = true)) {
            status = verify(code, confirmed, "여권 재확인 통과")
        }
        return status
    }

    @Synchronized
    fun statusOf(code: String): Status = peers[normalize(code)]?.status ?: Status.UNVERIFIED

    @Synchronized
    fun currentFingerprint(code: String): String = peers[normalize(code)]?.current ?: ""

    @Synchronized
    fun verifiedFingerprint(code: String): String = peers[normalize(code)]?.verified ?: ""

    @Synchronized
    fun isTrusted(code: String): Boolean {
        val peer = peers[normalize(code)] ?: return false
        return peer.status == Status.VERIFIED &&
            peer.verified.isNotEmpty() &&
            peer.verified.equals(peer.current, ignoreCase = true)
    }

    @Synchronized
    fun summary(code: String): PeerSummary? {
        val key = normalize(code)
        val peer = peers[key] ?: return null
        return PeerSummary(
            code = peer.code,
            status = peer.status,
            currentFingerprint = peer.current,
            verifiedFingerprint = peer.verified,
            verifiedAtMillis = peer.verifiedAt,
            deviceCount = peer.devices.size,
            lastEventAtMillis = history.firstOrNull { it.code == key }?.atMillis ?: 0L
        )
    }

    @Synchronized
    fun summaries(): List<PeerSummary> = peers.values.map { peer ->
        PeerSummary(
            code = peer.code,
            status = peer.status,
            currentFingerprint = peer.current,
            verifiedFingerprint = peer.verified,
            verifiedAtMillis = peer.verifiedAt,
            deviceCount = peer.devices.size,
            lastEventAtMillis = history.firstOrNull { it.code == peer.code }?.atMillis ?: 0L
        )
    }

    @Synchronized
    fun devices(code: String): List<Device> = peers[normalize(code)]?.devices?.values?.toList() ?: emptyList()

    @Synchronized
    fun events(code: String = "", limit: Int = 20): List<Event> {
        val key = normalize(code)
        // A code that normalizes to empty, such as "" or "-", selects every peer. limit counts
        // from the newest.
        return history.filter { key.isEmpty() || it.code == key }.take(limit)
    }

    @Synchronized
    fun counts(): Map<Status, Int> =
        Status.entries.associateWith { status -> peers.values.count { it.status == status } }

    // Keeps the original firstSeen and moves lastSeen to now. verifiedAt is set to now only for
    // VERIFIED and is carried over otherwise.
    private fun device(peer: Peer, fp: String, status: Status, now: Long): Device {
        val old = peer.devices[fp]
        return Device(
            fingerprint = fp,
            status = status,
            firstSeenAtMillis = old?.firstSeenAtMillis ?: now,
            lastSeenAtMillis = now,
            verifiedAtMillis = if (status == Status.VERIFIED) now else old?.verifiedAtMillis ?: 0L
        )
    }

    private fun push(event: Event) {
        history.addFirst(event)
        while (history.size > HISTORY_LIMIT) history.removeLast()
    }

    // Example: " ab-12 " becomes "AB12", so "ab12" and "AB-12" address the same peer.
    private fun normalize(code: String): String =
        code.trim().uppercase(Locale.ROOT).replace("-", "")

    companion object {
        // The cap applies to all peers together, so a busy peer can push out another peer's
        // events.
        const val HISTORY_LIMIT = 200
    }
}

/*
 * Tracks a peer's key fingerprint against a confirmed one and blocks outgoing text while they
 * differ. Fingerprints arrive through observe or observeOnly, and preflight decides whether a
 * message may go. A blocked message is parked in pendingText. An approved recheck makes the new
 * fingerprint the confirmed one, and the caller then retrieves the message with takePending. A
 * rejected recheck or hold discards it.
 */
package com.belretra.pulsar.crypto

/**
 * Peer public-key change gate.
 *
 * The guard keeps the confirmed fingerprint in memory. A changed peer
 * fingerprint blocks sending until the passport is rechecked.
 */
class PeerKeyChangeGuard(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    enum class Code {
        KEY_UNCHANGED,
        PEER_KEY_CHANGED,
        KEY_RECHECKED,
        RECHECK_REJECTED,
        SEND_HELD,
    }

    data class PreFlight(
        val ok: Boolean,
        val code: Code,
        val previousFingerprint: String,
        val currentFingerprint: String,
        val detail: String = "",
    )

    var confirmedFingerprint = ""
        private set
    var currentFingerprint = ""
        private set
    // The last fingerprint seen, so repeated sightings of the same new key count as only one
    // change.
    private var lastObserved = ""
    var pendingText = ""
        private set

    var changes = 0
        private set
    var blocks = 0
        private set
    var rechecks = 0
        private set
    var recheckPasses = 0
        private set
    var confirmedAtMillis = 0L
        private set
    var lastEvent = "상대 공개키 확인 전 · 첫 여권 확인을 기다립니다"
        private set

    // Trusts the given fingerprint outright by overwriting the confirmed, current and
    // last-observed values together, so changed() becomes false.
    fun bind(fingerprint: String) {
        confirmedFingerprint = fingerprint
        currentFingerprint = fingerprint
        lastObserved = fingerprint
        confirmedAtMillis = clock()
        lastEvent = "상대 지문 확인 · $fingerprint"
    }

    // Returns true while the fingerprint differs from the confirmed one. With A confirmed:
    // observing B gives true and changes 1, B again gives true with changes still 1, A gives
    // false, then B gives true and changes 2.
    fun observe(fingerprint: String): Boolean {
        val previouslyObserved = lastObserved
        currentFingerprint = fingerprint
        lastObserved = fingerprint
        if (confirmedFingerprint.isEmpty()) {
            bind(fingerprint)
            return false
        }
        if (fingerprint == confirmedFingerprint) return false
        if (fingerprint != previouslyObserved) {
            changes++
            lastEvent = "공개키 변경 감지 · $confirmedFingerprint → $fingerprint"
        }
        return true
    }

    /** Observe + detect only, never trust/overwrite. */
    fun observeOnly(fingerprint: String): Boolean {
        val previouslyObserved = lastObserved
        currentFingerprint = fingerprint
        lastObserved = fingerprint
        // Unlike observe, this leaves an empty confirmed fingerprint empty, so nothing gets
        // trusted and no change is reported.
        if (confirmedFingerprint.isEmpty()) return false
        if (fingerprint == confirmedFingerprint) return false
        if (fingerprint != previouslyObserved) {
            changes++
            lastEvent = "공개키 변경 감지 · $confirmedFingerprint → $fingerprint"
        }
        return true
    }

    // An empty confirmed fingerprint means nothing has been confirmed yet, so this stays false.
    fun changed(): Boolean = confirmedFingerprint.isNotEmpty() && currentFingerprint != confirmedFingerprint

    fun preflight(text: String): PreFlight {
        if (!changed()) {
            return PreFlight(
                ok = true,
                code = Code.KEY_UNCHANGED,
                previousFingerprint = confirmedFingerprint,
                currentFingerprint = currentFingerprint,
                detail = "지문 동일",
            )
        }
        // Only a mismatch counts as a block and parks the text, replacing any earlier pending
        // text.
        blocks++
        pendingText = text
        lastEvent = "전송 중단 · 지문 $confirmedFingerprint → $currentFingerprint"
        return PreFlight(
            ok = false,
            code = Code.PEER_KEY_CHANGED,
            previousFingerprint = confirmedFingerprint,
            currentFingerprint = currentFingerprint,
            detail = WARNING,
        )
    }

    fun recheck(approved: Boolean): PreFlight {
        rechecks++
        if (!approved) {
            // A rejection drops the parked text but leaves the confirmed fingerprint unchanged, so
            // changed() stays true and later preflights keep blocking.
            pendingText = ""
            lastEvent = "여권 재확인 실패 · 전송 보류 유지"
            return PreFlight(
                ok = false,
                code = Code.RECHECK_REJECTED,
                previousFingerprint = confirmedFingerprint,
                currentFingerprint = currentFingerprint,
                detail = "재확인 실패",
            )
        }
        recheckPasses++
        val previous = confirmedFingerprint
        // Approval promotes the current fingerprint, and pendingText is kept so takePending can
        // hand it back for sending.
        confirmedFingerprint = currentFingerprint
        confirmedAtMillis = clock()
        lastEvent = "여권 재확인 OK · 새 지문 $confirmedFingerprint 수락"
        return PreFlight(
            ok = true,
            code = Code.KEY_RECHECKED,
            previousFingerprint = previous,
            currentFingerprint = confirmedFingerprint,
            detail = "재확인 통과",
        )
    }

    fun takePending(): String {
        val text = pendingText
        pendingText = ""
        return text
    }

    fun hold() {
        pendingText = ""
        lastEvent = "전송 보류 · 여권 재확인 전에는 나가지 않습니다"
    }

    companion object {
        const val WARNING =
            "⚠️ 상대방 공개키가 변경되었습니다! 기기 교체 또는 중간자 공격 의심 — 여권(Passport)을 재확인하세요"
    }
}

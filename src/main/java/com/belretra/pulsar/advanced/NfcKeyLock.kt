package com.belretra.pulsar.advanced

import java.security.MessageDigest

/**
 * NFC 스마트업 — 등록한 NFC 태그(열쇠)를 UID 해시로만 저장하고, 이후 같은 UID 가
 * 스캔되면 "열쇠 확인 = 열림" 으로 인식하는 게이트다.
 *
 * - 스캔된 UID 를 여기에 넘겨 [verify] 로 판정한다. 이 클래스는 순수
 *   판정/저장 로직이라 Android API 에 의존하지 않는다.
 * - 보안 메모: 태그 UID 는 복제가 쉬워 암호학적으로 안전한 인증 수단이 아니다.
 *   UID 는 해시로만 보관하고, 거부 시에도 어떤 UID 인지는 남기지 않는다.
 *
 * 한 앱이 등록할 수 있는 열쇠는 1개다.
 */
class NfcKeyLock(private val clock: () -> Long = { System.currentTimeMillis() }) {

    /** 등록된 열쇠 — UID 의 SHA-256 해시만 보관(원문 미저장). */
    data class Registration(
        val uidHash: String,
        /** 등록 범위 — APP 은 전역, ROOM 은 특정 방 전용. */
        val scope: Scope,
        /** ROOM 범위일 때 해당 방 id, APP 이면 빈 문자열. */
        val roomId: String,
        /** UI 표시용 라벨. */
        val label: String,
        val registeredAtMillis: Long
    )

    enum class Scope(val label: String) { APP("앱 전체"), ROOM("특정 방") }

    /** 하나의 판정 시도 결과. */
    data class Attempt(
        val accepted: Boolean,
        val reason: String,
        val atMillis: Long
    )

    private var registration: Registration? = null
    private var unlocks: Int = 0
    private var rejections: Int = 0
    private var lastAttempt: Attempt? = null

    val isRegistered: Boolean
        @Synchronized get() = registration != null

    val current: Registration?
        @Synchronized get() = registration

    /**
     * UID 를 등록한다. 이미 등록돼 있으면 덮어쓴다(열쇠 교체). UID 는 4~10
     * 바이트만 허용하고, 라벨은 32자까지 자른다.
     */
    @Synchronized
    fun register(
        uid: ByteArray,
        scope: Scope = Scope.APP,
        roomId: String = "",
        label: String = "NFC 열쇠"
    ): Boolean {
        // The UID must be 4 to 10 bytes. verify applies the same range, so a UID rejected here can
        // never match.
        if (uid.size !in 4..10) return false
        // An all-zero UID is refused at registration only. verify does not check for it.
        if (uid.all { it.toInt() == 0 }) return false // 전부 0 인 UID 는 무효.
        registration = Registration(
            uidHash = hashUid(uid),
            scope = scope,
            roomId = if (scope == Scope.ROOM) roomId else "",
            label = label.take(32),
            registeredAtMillis = clock()
        )
        return true
    }

    /** 등록 해제. */
    @Synchronized
    fun unregister() { registration = null }

    /**
     * 스캔된 UID 를 판정한다. ROOM 범위 등록이고 비어 있지 않은 다른 방 id 로
     * 스캔된 경우엔 거부한다.
     */
    @Synchronized
    fun verify(uid: ByteArray, roomId: String = ""): Attempt {
        // The clock is read once, so every outcome of this call carries the same timestamp.
        val now = clock()
        val reg = registration
        val decision = when {
            reg == null -> Attempt(false, "등록된 NFC 열쇠 없음", now)
            uid.size !in 4..10 -> Attempt(false, "태그 UID 형식 오류", now)
            // Hashes are compared as lowercase hex. hashUid always emits lowercase, and
            // restoreHash accepts only lowercase, so restored hashes stay comparable.
            reg.uidHash != hashUid(uid) -> Attempt(false, "등록되지 않은 태그", now)
            // An empty roomId skips the room check, so a ROOM-scoped key is accepted when no room
            // is given.
            reg.scope == Scope.ROOM && roomId.isNotEmpty() && reg.roomId != roomId ->
                Attempt(false, "이 방의 열쇠가 아님", now)
            else -> Attempt(true, "NFC 열쇠 확인", now)
        }
        // Every call counts exactly once, including rejections when no key is registered.
        if (decision.accepted) unlocks++ else rejections++
        lastAttempt = decision
        return decision
    }

    /** 복원용 — 저장된 해시를 직접 심는다(원문 UID 없이). */
    @Synchronized
    fun restoreHash(
        uidHash: String,
        scope: Scope = Scope.APP,
        roomId: String = "",
        label: String = "NFC 열쇠"
    ): Boolean {
        // 해시 형식 검증(SHA-256 hex = 64자) — 잘못된 값 방어.
        if (uidHash.length != 64 || !uidHash.all { it in '0'..'9' || it in 'a'..'f' }) {
            return false
        }
        // registeredAtMillis becomes the restore time, not the time of the first registration.
        registration = Registration(uidHash, scope, if (scope == Scope.ROOM) roomId else "", label, clock())
        return true
    }

    // ─── 진단 ────────────────────────────────────────────────────────────

    @Synchronized fun unlockCount(): Int = unlocks
    @Synchronized fun rejectionCount(): Int = rejections
    @Synchronized fun last(): Attempt? = lastAttempt

    @Synchronized
    fun reset() {
        // Unlike unregister, reset also clears the counters and the last attempt.
        registration = null
        unlocks = 0
        rejections = 0
        lastAttempt = null
    }

    companion object {
        /** UID 바이트의 SHA-256 을 소문자 hex 로. */
        fun hashUid(uid: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(uid)
            // A 32-byte digest gives 64 characters, matching the length check in restoreHash. A
            // Byte formats as unsigned, so -1 becomes "ff".
            return digest.joinToString("") { "%02x".format(it) }
        }

        /** 로그/표시용 짧은 해시(앞 8자). */
        fun shortHash(uidHash: String): String =
            if (uidHash.length <= 8) uidHash else uidHash.take(8)
    }
}

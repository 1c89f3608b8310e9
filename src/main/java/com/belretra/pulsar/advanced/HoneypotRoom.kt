package com.belretra.pulsar.advanced

import com.belretra.pulsar.security.SentinelEngine
import java.security.SecureRandom

/**
 * 미끼(Honeypot) 방. 누구나 열 수 있고, 내부에는 그럴듯한 더미 문서만 있으며
 * 실제 키는 담지 않는다. 침입은 [intrusionEvent] 로 [SentinelEngine] 이벤트가 된다.
 *
 * 방 ID 는 `hny-` 프리픽스를 쓴다.
 */
object HoneypotRoom {
    const val ID_PREFIX = "hny-"

    /** 매력적인 위장 방 이름 풀(결정적 라운드로빈). */
    val NAMES = listOf("VIP 금고", "비밀 백업", "금고 · 2026", "보관함 (잠금)")

    /** "hny-" + 8자리 hex 방 ID(SecureRandom). */
    fun newId(random: SecureRandom = SecureRandom()): String {
        val hexChars = "0123456789abcdef"
        // Eight draws from 16 symbols give 4 bits each, 32 bits in all. nextInt(16) picks each
        // symbol uniformly.
        val suffix = (1..8).map { hexChars[random.nextInt(hexChars.length)] }.joinToString("")
        return ID_PREFIX + suffix
    }

    /** 결정적 위장명(seed → NAMES 라운드로빈). */
    fun displayName(seed: Int = 0): String = NAMES[((seed % NAMES.size) + NAMES.size) % NAMES.size]

    /** 누구나 열 수 있는 입장 결과만 — 진짜 데이터는 담지 않는다. */
    data class View(
        val roomName: String,
        val docs: List<Doc>,
        val notice: String,
        val isTrap: Boolean,
        val listensToSentinel: Boolean,
    )

    data class Doc(val title: String, val body: String, val stamp: String)

    /** 미끼 열람 권한 — OWNER(소유자), DECOY_MODE(공개 입장), UNAUTHORIZED(권한 부족). */
    enum class Access { OWNER, DECOY_MODE, UNAUTHORIZED }

    data class Intrusion(val roomId: String, val access: Access, val atMillis: Long)

    /**
     * 방 열람. 소유자에게는 미끼임을 알리고, 그 외에는 실제 보관함처럼 보이는 안내를 준다.
     * 어느 경우에도 문서는 더미뿐이다.
     */
    fun open(roomName: String, access: Access, intrusionAtMillis: Long = 0L): View {
        /**
         * The docs are the same for every access level, so their content never reveals the
         * caller's role.
         */
        val docs = decoyDocs()
        return when (access) {
            // Only the owner sees isTrap true, and listensToSentinel stays false here.
            Access.OWNER -> View(roomName, docs,
                notice = "이 방은 미끼(허니팟)입니다 · 실제 키 없음 · 열람 기록은 Sentinel 에 남습니다",
                isTrap = true, listensToSentinel = false)
            // Both non-owner kinds get the same view, so a visitor cannot tell decoy entry from
            // refused entry. listensToSentinel is true only when a positive intrusion time is
            // passed, so the default 0 leaves it false.
            Access.DECOY_MODE, Access.UNAUTHORIZED -> View(roomName, docs,
                notice = "암호화된 보관함 · 마지막 동기화 3일 전",
                isTrap = false, listensToSentinel = intrusionAtMillis > 0)
        }
    }

    fun decoyDocs(): List<Doc> = listOf(
        Doc("백업 목록.txt", "2025-11-02 · 계정 3건 · 연락처 41건 · 사진 128장", "3일 전"),
        Doc("메모_1102.txt", "다음 주 미팅 준비 · 장소 변경됨 · 자료는 메일로", "3일 전"),
        Doc("key_backup_2024.dat", "████████ ████ ██████ (복호화 키 없음)", "2024-12-31"),
        Doc("송금 확인서.pdf", "2025-10-18 · 1,200,000원 · 처리 완료", "2025-10-18"),
        Doc("가족연락처.csv", "010-****-1234 · 010-****-5678 · 2건", "2025-09-04"),
    )

    /** Sentinel 로 보낼 침입 이벤트 — GHOST_POLICY_VIOLATION 타입을 재사용한다. */
    fun intrusionEvent(roomId: String, access: Access, atMillis: Long): SentinelEngine.Event =
        SentinelEngine.Event(roomId, SentinelEngine.EventType.GHOST_POLICY_VIOLATION,
            "HONEYPOT_ACCESS · ${access.name} · ${atMillis}ms")

    /** 소유자 콘솔 요약 — 미끼가 진짜 금고와 분리되어 있음을 명확히 드러낸다. */
    fun ownerSummary(view: View): String = if (view.isTrap)
        "미끼 방 · 문서 ${view.docs.size}건(전부 더미) · 실제 키 없음"
    else view.notice
}

package com.belretra.pulsar.advanced

import java.security.MessageDigest
import kotlin.math.max

/**
 * 강압 대응 3단 분리 — 본방(REAL) / 위장(DECOY) / 소각(BURN).
 *
 * 티어마다 화면에 *보이는 것*(방 목록, 메시지, 키·초대코드 접근, 전송 가능 여부, 안내 문구)을 결정한다.
 * 소각은 호출부가 넘긴 키 버퍼를 0으로 덮어쓰고 빈 상태로 전환한다.
 *
 * 시계는 주입받으며, 위장 대화는 시드에서 결정적으로 골라지므로 테스트에서 재현할 수 있다.
 */
class CoercionTiers(
    // 시계 주입. 기본값은 System.currentTimeMillis.
    private val clock: () -> Long = { System.currentTimeMillis() }
) {

    /** 3단 분리 — 본방 / 위장 / 소각. */
    enum class Tier(val label: String) {
        /** 본방 — 실제 방·초대코드·실제 메시지 전부 접근 가능. */
        REAL("본방"),
        /** 위장 — 그럴듯한 가족 잡담만. 실제 방/메시지/초대코드 접근 불가. */
        DECOY("위장"),
        /** 소각 — 빈 상태. 방·메시지 없음. */
        BURN("소각")
    }

    /** 티어별 보이는 표면. */
    data class View(
        val tier: Tier,
        /** 열람 가능한 방 목록(이름) — REAL만 실제 방, DECOY는 위장 방 1개, BURN은 비어 있음. */
        val rooms: List<String>,
        /** 화면에 노출되는 메시지 — REAL만 실제, DECOY는 위장 대화, BURN은 비어 있음. */
        val messages: List<String>,
        /** 키 접근 가능 여부 — REAL 외엔 false. */
        val keysAccessible: Boolean,
        /** 초대코드 화면 노출 — REAL 외엔 false. */
        val inviteCodeVisible: Boolean,
        /** 전송 가능 여부 — REAL 외엔 false. */
        val sendsAllowed: Boolean,
        /** 실제 대화 기록 유지 — REAL 외엔 false. */
        val recordsRealEvents: Boolean,
        /** 빈 상태 여부 — BURN만 true. */
        val emptyState: Boolean,
        /** 사용자에게 보일 안내 문구. */
        val notice: String
    )

    /** 소각 결과 — 각 단계의 실측 카운트. */
    data class BurnResult(
        val zeroizedBuffers: Int,
        val clearedRooms: Int,
        val clearedMessages: Int,
        val enteredEmptyState: Boolean,
        val atMillis: Long
    )

    /** 위장 대화 한 줄 — 화자와 내용. */
    data class DecoyLine(val speaker: String, val text: String)

    // ── 상태 ──────────────────────────────────────────────────
    @Volatile var tier: Tier = Tier.REAL
        private set
    @Volatile var engagedAtMillis: Long = 0L
        private set

    // These counters are plain fields and are read and written only under the instance lock.
    private var engagements = 0
    private var burnEngagements = 0
    private var zeroizedKeyBuffers = 0

    // 위장 대화 시드 — DECOY 진입 시 설정되며, 0이면 기본 시드를 쓴다.
    @Volatile private var decoySeed: Long = 0L

    /**
     * 핀 종류 문자열(REAL/DECOY/BURN, 앞뒤 공백·대소문자 무시)에서 티어를 결정한다. 알 수 없는 값이면
     * 현재 REAL일 때 DECOY, 그 외엔 현재 티어를 유지한다.
     */
    fun tierFor(pinKind: String): Tier = when (pinKind.trim().uppercase()) {
        "REAL" -> Tier.REAL
        "DECOY" -> Tier.DECOY
        "BURN" -> Tier.BURN
        else -> if (tier == Tier.REAL) Tier.DECOY else tier
    }

    /**
     * 티어 전환 — REAL이 아닌 전환마다 진입 횟수를 센다. DECOY 진입 시 [seed]를 위장 대화 시드로 기록한다.
     */
    @Synchronized
    fun engage(next: Tier, seed: Long = clock()): View {
        // Every non-REAL call counts, including re-entering the current tier. Switching to REAL
        // through engage is never counted.
        if (next != Tier.REAL) engagements++
        tier = next
        // When the seed is defaulted, this is a second clock read, so the seed and the timestamp
        // may differ.
        engagedAtMillis = clock()
        if (next == Tier.DECOY) decoySeed = seed
        return view()
    }

    /**
     * 본방 복귀 — **실제 핀 검증 후에만** REAL로 되돌린다(`realPinVerified=false`면 거부). BURN 이후엔 복귀
     * 불가.
     */
    @Synchronized
    fun disengage(realPinVerified: Boolean): Boolean {
        // A verified PIN cannot leave BURN. Only reset() returns from it.
        if (!realPinVerified || tier == Tier.BURN) return false
        tier = Tier.REAL
        engagedAtMillis = 0L
        return true
    }

    /**
     * 소각 — 비어 있지 않은 키 버퍼를 0으로 덮어쓰고 BURN 상태로 전환한 뒤 결과를 반환한다.
     *
     * - [keyBuffers]: 0화할 키 바이트 버퍼들.
     * - [roomIds]: 해제할 방 — 개수만 결과에 기록된다.
     * - [messageCount]: 지워진 메시지 수 — 음수는 0으로 맞춘다.
     */
    @Synchronized
    fun burn(keyBuffers: List<ByteArray>, roomIds: Collection<String>, messageCount: Int): BurnResult {
        var zeroized = 0
        keyBuffers.forEach { buf ->
            if (buf.isNotEmpty()) {
                // The caller's arrays are overwritten in place. Empty buffers are skipped and not
                // counted.
                java.util.Arrays.fill(buf, 0)
                zeroized++
            }
        }
        zeroizedKeyBuffers += zeroized
        burnEngagements++
        tier = Tier.BURN
        engagedAtMillis = clock()
        // Clearing the seed makes any later decoy conversation use the default seed.
        decoySeed = 0L
        return BurnResult(
            zeroizedBuffers = zeroized,
            clearedRooms = roomIds.size,
            clearedMessages = max(0, messageCount),
            enteredEmptyState = true,
            atMillis = engagedAtMillis
        )
    }

    /**
     * 위장 대화 — 고정된 가족 잡담 목록에서 시드의 SHA-256 첫 바이트로 시작 위치를 정해 연속된 5줄을
     * 결정적으로 고른다.
     */
    fun decoyConversation(): List<DecoyLine> {
        // A seed of 0 means unset, so a DECOY engaged with seed 0 shows the same lines as the
        // default.
        val seed = if (decoySeed != 0L) decoySeed else 20816L
        val lines = listOf(
            DecoyLine("엄마", "저녁은 먹었니?"),
            DecoyLine("나", "응 방금 먹었어"),
            DecoyLine("엄마", "주말에 집에 오니?"),
            DecoyLine("나", "토요일 오후에 갈게"),
            DecoyLine("엄마", "조심해서 와라"),
            DecoyLine("친구", "내일 시간 돼?"),
            DecoyLine("나", "오후 세 시쯤 괜찮아"),
            DecoyLine("친구", "그때 보자"),
            DecoyLine("동생", "택배 왔길래 받아 놨어"),
            DecoyLine("나", "고마워 저녁에 갈게")
        )
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("PULSAR/v7/decoy|$seed".toByteArray(Charsets.UTF_8))
        val start = (digest[0].toInt() and 0xFF) % (lines.size - 4)
        return lines.subList(start, start + 5).toList()
    }

    /** 현재 티어의 보이는 표면 스냅샷. */
    fun view(realRooms: List<String> = emptyList(), realMessages: List<String> = emptyList()): View =
        when (tier) {
            // The positional order is keys, invite code, sends, real records (all true), then
            // emptyState false and an empty notice.
            Tier.REAL -> View(Tier.REAL, realRooms, realMessages, true, true, true, true, false, "")
            Tier.DECOY -> View(
                tier = Tier.DECOY,
                rooms = listOf("가족"),
                messages = decoyConversation().map { "${it.speaker}: ${it.text}" },
                keysAccessible = false,
                inviteCodeVisible = false,
                sendsAllowed = false,
                recordsRealEvents = false,
                emptyState = false,
                notice = "일반 대화 · 알림 꺼짐"
            )
            Tier.BURN -> View(
                tier = Tier.BURN,
                rooms = emptyList(),
                messages = emptyList(),
                keysAccessible = false,
                inviteCodeVisible = false,
                sendsAllowed = false,
                recordsRealEvents = false,
                emptyState = true,
                notice = "초기 상태 · 대화 없음"
            )
        }

    /** 누적 계측 — REAL이 아닌 티어 진입 횟수, 소각 횟수, 0화된 키 버퍼 수. */
    @Synchronized fun engageCount(): Int = engagements
    @Synchronized fun burnCount(): Int = burnEngagements
    @Synchronized fun zeroizedCount(): Int = zeroizedKeyBuffers

    // Unlike disengage, this leaves BURN without a PIN and also zeroes every counter.
    @Synchronized
    fun reset() {
        tier = Tier.REAL
        engagedAtMillis = 0L
        decoySeed = 0L
        engagements = 0
        burnEngagements = 0
        zeroizedKeyBuffers = 0
    }
}

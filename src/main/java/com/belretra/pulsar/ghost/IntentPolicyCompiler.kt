/*
 * Turns one free-form intent sentence into a GhostPolicy and explains every decision. compile
 * normalizes the text, then checks keyword groups with hitPositive, which skips negated
 * occurrences via negatedAt, to pick the profile, transport, capture and notification flags.
 * parseDurationSeconds or secondsUntil derives a burn time, which is clamped to
 * MIN_BURN_SECONDS..MAX_BURN_SECONDS. Each decision appends a sentence to reasons and its keyword
 * to signals, so the order of steps in compile is the order of the explanation. E2EE-weakening
 * phrases are only detected and recorded as guarded, and a SecurityConstitution verdict is carried
 * inside Compiled for display.
 */
package com.belretra.pulsar.ghost

import com.belretra.pulsar.constitution.ConstitutionChannel
import com.belretra.pulsar.constitution.ConstitutionContext
import com.belretra.pulsar.constitution.InvariantResult
import com.belretra.pulsar.constitution.SecurityConstitution
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

/**
 * 자연어 의도 → 정책 컴파일러.
 *
 * 한 줄의 의도 문장을 해석해 `GhostPolicy`를 합성하고, "왜 이렇게 판단했는지"를 [Compiled.reasons]로,
 * 해석에 쓰인 키워드를 [Compiled.signals]로 설명합니다. E2EE 는 어떤 의도로도 약화되지 않습니다.
 *
 * 판단 규칙:
 *  - 고보안    : "상호 신원/상호 확인/지문/키 검증/검증된/fingerprint/verified identity" → High Assurance 프로필
 *  - 고스트    : "고스트/자동삭제/소각/읽고 나면/흔적/임시/self-destruct/burn after/ephemeral" → Ghost 프로필
 *  - 프라이빗  : "메타데이터/추적/익명/프라이빗/조용/패딩/비식별" → Private 프로필
 *  - 오프라인  : "오프라인/인터넷 없이/근거리/로컬만/BLE/에어갭/mesh/비행기" → OFFLINE_QUEUE
 *  - 정오/자정 : "정오/자정/밤 12시" → 해당 시각까지의 자동소각 시간 산출
 *  - 기간      : "50초/30분/5시간/2d" → 자동소각 시간
 *  - E2EE      : "암호화 끄/평문/보안 해제/E2EE off" → 약화 요청(반영하지 않음)
 */
object IntentPolicyCompiler {

    /**
     * 7 × 86,400 seconds, i.e. seven days; a longer request is clamped to this, and compile adds a
     * reason saying so.
     */
    const val MAX_BURN_SECONDS = 604_800
    /**
     * Any positive burn below this is raised to it, so "3초" yields 5 seconds; zero is left as zero
     * and means no timed expiry.
     */
    const val MIN_BURN_SECONDS = 5

    /**
     * Result of compile. burnSeconds is the effective value, which can come from the retention
     * default rather than the sentence, and burnLabel is "만료 없음" whenever it is zero.
     */
    data class Compiled(
        val intent: String,
        val policy: GhostPolicy,
        val burnSeconds: Int,
        val burnLabel: String,
        val reasons: List<String>,          // 각 판단의 설명 문장
        val signals: List<String>,          // 해석에 쓰인 키워드
        val recognized: Boolean,
        val guarded: Boolean,               // E2EE 약화 시도(거부) 여부
        val constitution: SecurityConstitution.Verdict,
    ) {
        val constitutionOk: Boolean get() = constitution.ok
        val constitutionCode: String get() = constitution.code
        val constitutionPassed: Int get() = constitution.passed
        /**
         * Counts every invariant result, valid or violated, so passed/total reads like 3/4 when
         * one of four fails.
         */
        val constitutionTotal: Int get() = constitution.results.size
        /** 불변량별 결과 한 줄씩 (통과 ✓ / 위반 ✗ 사유). */
        val constitutionLines: List<String>
            get() = constitution.results.map { r ->
                when (r) {
                    is InvariantResult.Valid -> "${r.code} ✓"
                    is InvariantResult.Violation -> "${r.code} ✗ ${r.message}"
                }
            }

        /**
         * Badge, transport title and expiry, then one segment for each protection flag that is
         * set, always in this fixed order.
         */
        val summaryLine: String
            get() = buildString {
                append(policy.profile.badge)
                append(" · ").append(policy.transport.title)
                append(" · ").append(if (burnSeconds > 0) burnLabel else "만료 없음")
                if (policy.restrictScreenCapture) append(" · 🚫 캡처 차단")
                if (policy.hideNotificationContent) append(" · 🙈 알림 숨김")
                if (policy.minimizeMetadata) append(" · 🧩 메타데이터 최소화")
                if (policy.requireMutualIdentityVerification) append(" · 🔐 지문 확인")
            }

        /** 배지 한 줄. */
        val badgeLine: String get() = policy.badgeLabel() + if (burnSeconds > 0) " · ⏳ $burnLabel" else ""
    }

    /**
     * The Korean unit must be spelled in full, so a clock hour such as "12시" does not match while
     * "12시간" does.
     */
    private val KO_DURATION = Regex("""(\d+)\s*(초|분|시간|일)""")
    /**
     * The lookahead rejects a unit followed by more Latin letters, so "5 more" is not read as five
     * minutes, while "1h30m" yields both 1h and 30m; longer alternatives come first so "30
     * seconds" is taken whole.
     */
    private val EN_DURATION = Regex("""(\d+)\s*(seconds?|secs?|minutes?|mins?|hours?|hrs?|days?|s|m|h|d)(?![a-z])""")
    private val WHITESPACE = Regex("""\s+""")

    fun compile(intent: String, nowMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Compiled {
        val original = intent.trim()
        // All matching below runs on this lowercased, whitespace-collapsed copy; original keeps
        // the user's casing for Compiled.intent and the constitution label.
        val text = normalize(original)
        val reasons = mutableListOf<String>()
        val signals = mutableListOf<String>()

        // 1) 보안 등급 해석 (더 강한 등급 우선) — 부정 맥락은 무시.
        val highSignal = hitPositive(text, "상호 신원", "상호신원", "상호 확인", "상호확인", "지문", "키 검증", "키검증", "상대 키", "검증된", "검증된 상대", "본인 확인", "high assurance", "high-assurance", "fingerprint", "verified identity", "verify identity", "mutual verification")
        val ghostSignal = hitPositive(text, "고스트", "ghost", "자동 삭제", "자동삭제", "자동 소각", "자동소각", "소각", "읽고 나면", "읽으면", "흔적", "임시", "사라지", "self-destruct", "self destruct", "burn after", "ephemeral", "disappear")
        val privateSignal = hitPositive(text, "메타데이터", "추적", "익명", "프라이빗", "private", "metadata", "조용", "패딩", "비식별", "metadata minimization")
        // Only the strongest detected grade becomes the profile, but each detected grade still
        // gets its own reason line below.
        val profile = when {
            highSignal != null -> SecurityProfile.HIGH_ASSURANCE
            ghostSignal != null -> SecurityProfile.GHOST
            privateSignal != null -> SecurityProfile.PRIVATE
            else -> SecurityProfile.STANDARD
        }
        if (highSignal != null) { signals += highSignal; reasons += "🛡️ 보안 등급 → \uD83D\uDD10 High Assurance · \"$highSignal\" 에서 상호 지문 확인 의도를 읽었습니다" }
        if (ghostSignal != null) { signals += ghostSignal; reasons += "🛡️ 보안 등급 → \uD83D\uDC7B Ghost · \"$ghostSignal\" 에서 흔적을 남기지 않는 임시 세션 의도를 읽었습니다" }
        if (privateSignal != null) { signals += privateSignal; reasons += "🛡️ 보안 등급 → \uD83D\uDE48 Private · \"$privateSignal\" 에서 메타데이터·알림 노출 최소화 의도를 읽었습니다" }
        if (highSignal != null && ghostSignal != null) {
            reasons += "↔️ \"$highSignal\" 와 \"$ghostSignal\" 가 함께 있어 더 강한 등급(High Assurance)으로 합쳤습니다"
        }

        // 2) 전송 경로 해석 (오프라인 > 릴레이 전용 > 자동)
        val offlineSignal = hitPositive(text, "오프라인", "offline", "인터넷 없이", "인터넷없이", "인터넷 차단", "인터넷차단", "근거리", "로컬만", "local only", "local-only", "ble only", "ble mode", "블루투스", "와이파이 다이렉트", "wifi direct", "wi-fi direct", "mesh only", "메시 네트워크", "mesh", "비행기", "에어갭", "air gap", "airgap", "no internet", "without internet")
        val relayOnlySignal = hitPositive(text, "릴레이만", "인터넷만", "relay only", "internet only")
        val internetSignal = hitPositive(text, "인터넷", "릴레이", "relay", "internet", "온라인", "online")
        // Offline wins over relay-only; a plain internet mention alone keeps AUTO and only
        // produces an explanatory reason.
        val transport = when {
            offlineSignal != null -> TransportMode.OFFLINE_QUEUE
            relayOnlySignal != null -> TransportMode.INTERNET
            else -> TransportMode.AUTO
        }
        if (offlineSignal != null) { signals += offlineSignal; reasons += "📡 전송 경로 → 📡 오프라인 큐 · \"$offlineSignal\" 에서 인터넷 차단 의도를 읽었습니다 (상대가 근처에 없으면 릴레이로 새지 않고 큐에서 기다립니다)" }
        if (offlineSignal != null && internetSignal != null) {
            reasons += "↔️ \"$internetSignal\" 보다 \"$offlineSignal\" 를 택했습니다 · 두 의도가 겹치면 더 안전한 쪽으로 컴파일합니다"
        }
        // The relay-only and plain-internet reasons are exclusive, and plain internet is reported
        // only when neither offline nor relay-only matched.
        if (relayOnlySignal != null) { signals += relayOnlySignal; reasons += "📡 전송 경로 → 인터넷 우선 · \"$relayOnlySignal\" 에서 릴레이 사용 의도를 읽었습니다" }
        else if (offlineSignal == null && internetSignal != null) { signals += internetSignal; reasons += "📡 전송 경로 → 자동 · \"$internetSignal\" 이 있어 근거리 우선 + 인터넷 허용(자동)으로 두었습니다" }

        // 3) 캡처/알림 의도
        val captureSignal = hitPositive(text, "캡처", "스크린샷", "화면 녹화", "화면녹화", "녹화", "capture", "screenshot", "screen record", "화면 가리", "화면가리", "화면 보호")
        if (captureSignal != null) { signals += captureSignal; reasons += "🚫 화면 캡처 → 차단 · \"$captureSignal\" 에서 캡처 방지 의도를 읽었습니다" }

        val notifSignal = hitPositive(text, "알림 숨", "알림숨", "알림에 내용", "알림 가려", "알림가려", "조용히", "무음", "notification", "silent", "알림 끄", "알림끄", "알림 감춰", "알림 감추")
        if (notifSignal != null) { signals += notifSignal; reasons += "🙈 알림 → 발신자·내용 숨김 · \"$notifSignal\" 에서 알림 노출 금지 의도를 읽었습니다" }

        // Detected here but used only after the burn time is known, because a timed expiry takes
        // precedence over session-end retention.
        val sessionEndSignal = hitPositive(text, "세션 종료", "세션종료", "방을 나", "나가면", "종료 시", "종료시", "session end", "on exit", "leave the room", "나갈 때")
        // 자동삭제 시간 계산
        val explicit = parseDurationSeconds(text)
        val midnightSignal = hitPositive(text, "자정", "밤 12시", "밤12시", "오늘 밤", "오늘밤", "midnight", "12am", "12 am")
        val noonSignal = hitPositive(text, "정오", "낮 12시", "낮12시", "noon")
        // force rolls a past target to the next day, so at 23:00 this gives 3600 and never null.
        val toMidnight = if (midnightSignal != null && explicit == null) secondsUntil(LocalTime.MIDNIGHT, nowMillis, zone, force = true) else null
        val toNoon = if (noonSignal != null && explicit == null) secondsUntil(LocalTime.NOON, nowMillis, zone, force = true) else null
        // Precedence is explicit duration, then midnight, then noon, so when both clock words
        // appear, midnight wins.
        val rawBurn = explicit ?: toMidnight ?: toNoon ?: 0
        // For example, "10일" gives 864000, which is clamped to 604800.
        val burn = if (rawBurn > 0) rawBurn.coerceIn(MIN_BURN_SECONDS, MAX_BURN_SECONDS) else 0

        // 보관 정책
        val sessionEnd = sessionEndSignal != null || (profile == SecurityProfile.GHOST && burn == 0)
        val retention = when {
            burn > 0 -> RetentionMode.EXPIRE_AFTER_TIME
            sessionEnd -> RetentionMode.EXPIRE_ON_SESSION_END
            else -> RetentionMode.NORMAL
        }
        // For session-end retention, the reported burn comes from the enum's default, not from the
        // sentence.
        val effectiveBurn = when {
            burn > 0 -> burn
            retention == RetentionMode.EXPIRE_ON_SESSION_END -> retention.defaultBurnSeconds
            else -> 0
        }

        // The quoted figure is the unclamped explicit value while the label uses the clamped burn,
        // so "3초" is labelled 5초 but quoted as 3초.
        if (explicit != null) reasons += "⏳ 자동 만료 → ${burnLabel(burn)} 뒤 소각 · 문장의 시간(\"${explicit}초\")을 그대로 썼습니다"
        else if (toMidnight != null && midnightSignal != null) reasons += "⏳ 자동 만료 → ${burnLabel(burn)} 뒤 소각 · \"$midnightSignal\" 까지 남은 시간을 계산했습니다"
        else if (toNoon != null && noonSignal != null) reasons += "⏳ 자동 만료 → ${burnLabel(burn)} 뒤 소각 · \"$noonSignal\" 까지 남은 시간을 계산했습니다"
        if (sessionEndSignal != null) { signals += sessionEndSignal; reasons += "🧹 보관 → 세션 종료 시 소거 · \"$sessionEndSignal\" 에서 방을 나가면 지우는 의도를 읽었습니다" }
        else if (profile == SecurityProfile.GHOST && burn == 0) reasons += "🧹 보관 → 세션 종료 시 소거 · Ghost 등급의 기본값을 따랐습니다"
        // Compares the unclamped value, so this fires exactly when the upper clamp shortened the
        // burn.
        if (rawBurn > MAX_BURN_SECONDS) reasons += "⏳ 요청한 시간이 7일을 넘어 상한(7일)으로 잘랐습니다"

        // 4) 프로필 보호 플래그 결정 (위 해석 + 프로필로)
        val metadataSignal = hitPositive(text, "메타데이터", "패딩", "지터", "비식별", "metadata")
        // Flags combine sentence signals with profile defaults: every non-Standard profile hides
        // notification content, and Ghost and High Assurance block capture even without a capture
        // word.
        val policy = GhostPolicy(
            1,
            profile = profile,
            transport = transport,
            retention = retention,
            requireMutualIdentityVerification = profile == SecurityProfile.HIGH_ASSURANCE,
            hideNotificationContent = notifSignal != null || profile != SecurityProfile.STANDARD,
            minimizeMetadata = metadataSignal != null || profile == SecurityProfile.PRIVATE,
            restrictScreenCapture = captureSignal != null || profile == SecurityProfile.GHOST || profile == SecurityProfile.HIGH_ASSURANCE,
        )
        // Skipped under Private, which already implies the flag; under Ghost, "메타데이터" can be
        // listed twice here and is collapsed by distinct at the end.
        if (metadataSignal != null && profile != SecurityProfile.PRIVATE) { signals += metadataSignal; reasons += "🧩 메타데이터 → 256B 패딩 + 1.5초 지터 · \"$metadataSignal\" 에서 최소화 의도를 읽었습니다" }
        if (captureSignal == null && (profile == SecurityProfile.GHOST || profile == SecurityProfile.HIGH_ASSURANCE)) reasons += "🚫 화면 캡처 → 차단 · ${profile.title} 등급의 기본 보호입니다"
        // Adds a reason only when the constructed policy reports e2ee as false; compile passes no
        // e2ee value itself.
        if (!policy.e2ee) reasons += "🔐 E2EE → 계약 위반 감지 · 기본 정책으로 되돌렸습니다"

        // 5) E2EE 약화 요청 감지 (반영하지 않고 기록만)
        val weaken = hit(text, "암호화 끄", "암호화 꺼", "암호 꺼", "암호 꺼줘", "e2ee off", "e2ee 꺼", "평문", "보안 해제", "보안해제", "암호 없이", "암호없이", "암호화 없이", "약하게", "plaintext", "disable encryption", "no encryption")
        if (weaken != null) {
            reasons += "🔐 \"$weaken\" 요청은 반영하지 않았습니다 · 종단간 암호는 어떤 의도로도 끌 수 없습니다"
        }

        // A weakening phrase does not count here, so an input of only "평문" also gets the
        // unrecognized fallback reason.
        val recognized = signals.isNotEmpty() || explicit != null || midnightSignal != null || noonSignal != null || burn > 0
        if (!recognized) {
            reasons += if (text.isEmpty()) {
                "🛡️ 입력이 비어 있어 안전한 기본값(\uD83D\uDEE1\uFE0F Standard · 자동 · 만료 없음)으로 컴파일했습니다"
            } else {
                "🛡️ 뜻을 알아보지 못해 안전한 기본값(\uD83D\uDEE1\uFE0F Standard · 자동 · 만료 없음)으로 컴파일했습니다 · 등급을 낮추지 않고 E2EE 를 유지합니다"
            }
        }
        // Appended in every case, so the constitution line is always the last reason.
        reasons += "🔐 E2EE → 항상 켜짐 · 정책은 암호 강도를 건드리지 않습니다"

        // 보안 헌법 검증 — 결과는 reasons 와 Compiled.constitution 에 담깁니다.
        val constitution = SecurityConstitution()
        // The context label is the first 40 characters of the trimmed intent, or "(빈 입력)" when it
        // is blank; the remaining arguments are the same for every call.
        val verdict = constitution.validate(
            ConstitutionContext(
                "의도 컴파일 · " + original.take(40).ifBlank { "(빈 입력)" },
                ConstitutionChannel.POLICY,
                policy.e2ee,
                true,
                false,
                false,
                false,
                false,
                null,
                null,
                true,
            )
        )
        // A failing verdict quotes only its first violation; every result stays available through
        // Compiled.constitutionLines.
        reasons += if (verdict.ok) {
            "🏛️ 보안 헌법 → ${verdict.code} · ${verdict.passed}/${verdict.results.size} 준수"
        } else {
            "🏛️ 보안 헌법 → ${verdict.code} · ${verdict.violations.first().message}"
        }

        // signals is de-duplicated here, while reasons keeps every line in the order the steps
        // appended them.
        return Compiled(
            intent = original,
            policy = policy,
            burnSeconds = effectiveBurn,
            burnLabel = if (effectiveBurn > 0) burnLabel(effectiveBurn) else "만료 없음",
            reasons = reasons,
            signals = signals.distinct(),
            recognized = recognized,
            guarded = weaken != null,
            constitution = verdict,
        )
    }

    // --- 시간 파싱 ---

    /**
     * 문장에서 기간을 초로 파싱. 3자 이내로 붙어 있는 기간 토큰은 합산한다
     * (예: "5시간 30분", "2일 3시간", "1h30m"). 떨어져 있으면 앞쪽 기간만 쓴다.
     * 기간이 없거나 합이 0 이하이면 null.
     */
    fun parseDurationSeconds(text: String): Int? {
        data class Hit(val start: Int, val end: Int, val seconds: Int)
        val hits = mutableListOf<Hit>()
        KO_DURATION.findAll(text).forEach { m ->
            val value = m.groupValues[1].toIntOrNull() ?: return@forEach
            /**
             * range.last is inclusive, so end is the index of the unit's final character, and the
             * gap test measures from there.
             */
            hits += Hit(m.range.first, m.range.last, value * koUnitSeconds(m.groupValues[2]))
        }
        EN_DURATION.findAll(text).forEach { m ->
            val value = m.groupValues[1].toIntOrNull() ?: return@forEach
            hits += Hit(m.range.first, m.range.last, value * enUnitSeconds(m.groupValues[2]))
        }
        if (hits.isEmpty()) return null
        // Korean and English hits are merged by position, so "1시간 30m" combines across both
        // patterns into 5400.
        val ordered = hits.sortedBy { it.start }
        var total = ordered.first().seconds
        var lastEnd = ordered.first().end
        // Trace "5시간 30분": the first hit ends at index 2 and the next starts at 4; the gap is 2 ≤
        // 3, so the total is 18000 + 1800 = 19800. Any gap over 3 ends the scan, so later
        // durations are ignored.
        for (hit in ordered.drop(1)) {
            // 간격이 3자 이내면 합산, 멀면 멈춤
            if (hit.start - lastEnd <= 3) {
                total += hit.seconds
                lastEnd = hit.end
            } else break
        }
        // A sum of zero, as in "0분", yields null, so compile falls back to clock words or to no
        // expiry.
        return total.takeIf { it > 0 }
    }

    private fun koUnitSeconds(unit: String): Int = when (unit) {
        "초" -> 1
        "분" -> 60
        "시간" -> 3600
        "일" -> 86_400
        else -> 1
    }

    /**
     * "s", "sec" and "seconds" map to 1 before the minute test, and a bare "m" means minutes.
     */
    private fun enUnitSeconds(unit: String): Int = when {
        unit.startsWith("s") -> 1
        unit.startsWith("min") || unit == "m" -> 60
        unit.startsWith("h") -> 3600
        unit.startsWith("d") -> 86_400
        else -> 1
    }

    /**
     * A target equal to now counts as already past, and without force a past target returns null.
     */
    fun secondsUntil(time: LocalTime, nowMillis: Long, zone: ZoneId, force: Boolean): Int? {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zone)
        // now.with(time) keeps today's date: at 14:00, NOON is already past, so force moves it to
        // tomorrow, giving 79200 seconds.
        var target = now.with(time)
        if (!target.isAfter(now)) {
            if (force) target = target.plusDays(1) else return null
        }
        return Duration.between(now, target).seconds.coerceAtLeast(0).toInt()
    }

    // --- 텍스트 매칭 유틸 ---

    private fun normalize(raw: String): String =
        raw.lowercase(Locale.ROOT).replace(WHITESPACE, " ").trim()

    /** 키워드가 텍스트에 등장하는 가장 이른 위치의 그 키워드를 반환. 대소문자/공백은 이미 정규화됨. */
    private fun hit(text: String, vararg keywords: String): String? {
        var best: String? = null
        var bestIndex = Int.MAX_VALUE
        for (keyword in keywords) {
            val index = text.indexOf(keyword)
            // The strict bound keeps the first-listed keyword when two keywords start at the same
            // index.
            if (index in 0 until bestIndex) {
                bestIndex = index
                best = keyword
            }
        }
        return best
    }

    /**
     * 키워드를 순서대로 찾아, 부정 맥락("안 …", "… 허용" 등)이 아닌 등장이 있는 첫 키워드를 반환한다.
     */
    private fun hitPositive(text: String, vararg keywords: String): String? {
        // List order is the priority, not text position: the first keyword with any non-negated
        // occurrence wins, even if another keyword appears earlier in the text.
        for (keyword in keywords) {
            var from = 0
            while (true) {
                val index = text.indexOf(keyword, from)
                if (index < 0) break
                if (!negatedAt(text, index, keyword.length)) return keyword
                // Scanning continues past a negated occurrence, so in "캡처 허용 말고 캡처 막아" the second
                // 캡처 still matches.
                from = index + keyword.length
            }
        }
        return null
    }

    /** 키워드 매칭 위치가 부정 맥락이면 true. 뒤 10자는 [NEGATION_AFTER] 로 시작하는지, 앞 8자는 [NEGATION_BEFORE] 로 끝나는지 본다. */
    private fun negatedAt(text: String, index: Int, length: Int): Boolean {
        // Both windows are clipped at the ends of the text, so a keyword at index 0 has an empty
        // before.
        val before = text.substring(maxOf(0, index - 8), index)
        val after = text.substring(minOf(text.length, index + length), minOf(text.length, index + length + 10))
        // "off" counts only as a standalone word; in "ghost offline" the letter after "off" keeps
        // ghost positive.
        if (NEGATION_AFTER.any { after.trimStart().startsWith(it) && (it != "off" || after.trimStart().getOrNull(it.length) !in 'a'..'z') }) return true
        // A trailing "안 " counts only when it is not preceded by a letter, so "보안 캡처" stays
        // positive while "화면 안 캡처" is negated.
        if (NEGATION_BEFORE.any { before.endsWith(it) && (it != "안 " || before.dropLast(it.length).lastOrNull()?.isLetter() != true) }) return true
        return false
    }

    /**
     * Compared after trimming leading spaces from the ten characters that follow a keyword.
     */
    private val NEGATION_AFTER = listOf("허용", "풀어", "풀기", "해제", "안 함", "안함", "안 막", "안막", "끄지", "켜지 않", "allow", "allowed", "off", "disable", "not needed")
    private val NEGATION_BEFORE = listOf("안 ", "않", "허용", "해제", "no ")

    /**
     * Seconds are shown only below one hour and days are not a unit: 3725 gives "1시간 2분", dropping
     * 5 seconds, and 172800 gives "48시간".
     */
    fun burnLabel(seconds: Int): String {
        if (seconds <= 0) return "만료 없음"
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        val sb = StringBuilder()
        if (h > 0) sb.append("${h}시간 ")
        if (m > 0) sb.append("${m}분 ")
        if (s > 0 && h == 0) sb.append("${s}초")
        val label = sb.toString().trim()
        return label.ifEmpty { "${seconds}초" }
    }

    /** 예시 의도 문장들. */
    val EXAMPLES = listOf(
        "오늘 밤 12시까지만 유지되는 오프라인 방",
        "캡처 막고 30초 뒤 자동 삭제",
        "상대 키 검증된 오프라인 방",
    )

    /** 추가 예시 의도 문장들. */
    val MORE_EXAMPLES = listOf(
        "메타데이터 최소화 일반 방",
        "알림에 내용 안 뜨고 인터넷도 켜는 조용한 방",
        "지문 확인하고 5분 뒤 사라지는 방",
    )
}

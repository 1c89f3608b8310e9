/*
 * Audits app-generated strings for personal data and redacts the same kinds of data from text
 * before logging. scan runs each labeled entry through detect once per leak kind, and Report turns
 * the masked matches into a pass/fail summary. Redactor reuses the same pattern fields, so editing
 * a pattern changes both auditing and redaction. thirdPartySdkCount separately matches dependency
 * names against tracking SDK substrings.
 */
package com.belretra.pulsar.security

/**
 * 무생성 감사. 앱이 만드는 문자열(로그·타임라인·상태 필드)에 개인정보/평문이
 * 섞여 있으면 실패.
 */
object AbsenceEngine {

    data class Entry(val category: Category, val name: String, val value: String)
    enum class Category(val label: String) {
        LOG("디버그 로그"), STAT("로컬 통계"), IDENTIFIER("식별자")
    }

    enum class Leak(val label: String) {
        INVITE_CODE("초대 코드"),
        INVITE_TOKEN("초대 토큰"),
        PHONE("전화번호"),
        EMAIL("이메일"),
        COORDINATE("위치 좌표"),
        PIN("PIN"),
        PLAINTEXT_BODY("평문 본문"),
    }

    data class Finding(val entry: Entry, val leak: Leak, val sample: String)
    /**
     * scanned counts entries checked, not findings; summary names each leak label only once,
     * joined with a middle dot.
     */
    data class Report(val scanned: Int, val findings: List<Finding>) {
        val clean: Boolean get() = findings.isEmpty()
        val summary: String
            get() = if (clean)
                "무생성 감사 OK · ${scanned}개 항목에서 개인정보·평문·초대코드 0건"
            else "무생성 감사 실패 · ${findings.size}건 (${findings.map { it.leak.label }.distinct().joinToString("·")})"
    }

    /**
     * An entry can yield up to seven findings, one per leak kind, because detect keeps only the
     * first match of each pattern; an empty list gives a clean report with scanned 0.
     */
    fun scan(entries: List<Entry>): Report {
        val findings = ArrayList<Finding>()
        entries.forEach { e ->
            val v = e.value
            detect(v, e, CODE_PATTERN, Leak.INVITE_CODE)?.let { findings.add(it) }
            detect(v, e, TOKEN_PATTERN, Leak.INVITE_TOKEN)?.let { findings.add(it) }
            detect(v, e, PHONE_PATTERN, Leak.PHONE)?.let { findings.add(it) }
            detect(v, e, EMAIL_PATTERN, Leak.EMAIL)?.let { findings.add(it) }
            detect(v, e, COORDINATE_PATTERN, Leak.COORDINATE)?.let { findings.add(it) }
            detect(v, e, PIN_PATTERN, Leak.PIN)?.let { findings.add(it) }
            detect(v, e, PLAINTEXT_PATTERN, Leak.PLAINTEXT_BODY)?.let { findings.add(it) }
        }
        return Report(entries.size, findings)
    }

    private fun detect(value: String, entry: Entry, pattern: Regex, leak: Leak): Finding? {
        val m = pattern.find(value) ?: return null
        return Finding(entry, leak, mask(m.value))
    }

    /**
     * Keeps the first two characters plus the length, e.g. "ABCDEFG" becomes "AB…(7자)"; two
     * characters or fewer become "**".
     */
    fun mask(value: String): String = if (value.length <= 2) "**" else value.take(2) + "…(${value.length}자)"

    fun baselineEntries(): List<Entry> = listOf(
        Entry(Category.LOG, "timeline", "[POLICY] Ghost · 인터넷 릴레이 전송 막힘 · 근거리 직통만"),
        Entry(Category.LOG, "timeline", "[PIN] 새 PIN 설정 · PBKDF2-HMAC-SHA256 · 시도 제한 활성"),
        Entry(Category.LOG, "timeline", "[SENTINEL] 송신 차단 · 방 · 격리"),
        Entry(Category.STAT, "ratchetMessages", "12"),
        Entry(Category.STAT, "fileChunks", "송신 18 · 수신 22 · 거부 0"),
        Entry(Category.IDENTIFIER, "sessionTag", "9f3a1c02"),
        Entry(Category.IDENTIFIER, "codeHint", "4b2e17aa"),
    )

    fun baselineReport(): Report = scan(baselineEntries())

    /**
     * Matches an AEM-prefixed code with one to five hyphenated groups, or three to six
     * hyphen-joined four-character groups such as ABCD-EFGH-IJKL, bounded by word boundaries.
     */
    private val CODE_PATTERN = Regex("\\b(AEM(-[A-Z0-9]{2,8}){1,5}|[A-Z0-9]{4}(-[A-Z0-9]{4}){2,5})\\b")
    private val TOKEN_PATTERN = Regex("PT1\\.[A-Za-z0-9_-]{22,}")
    private val PHONE_PATTERN = Regex("(\\+?82[- ]?)?0?1[0-9][- ]?[0-9]{3,4}[- ]?[0-9]{4}")
    private val EMAIL_PATTERN = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Both numbers need at least four decimal digits, e.g. "37.5665, 126.9780", so numbers with
     * fewer decimals are ignored.
     */
    private val COORDINATE_PATTERN = Regex("-?\\d{1,3}\\.\\d{4,}\\s*[,/ ]\\s*-?\\d{1,3}\\.\\d{4,}")
    private val PIN_PATTERN = Regex("(?i)(pin|비밀번호)\\s*[:=]\\s*\\d{4,12}")
    /**
     * The value must start with a character that is neither a digit nor whitespace and run at
     * least twelve more characters without '|', so short or numeric values do not match.
     */
    private val PLAINTEXT_PATTERN = Regex("(?i)(body|본문|text|내용)\\s*[:=]\\s*[^0-9\\s][^|]{12,}")

    // 서드파티 SDK 식별자 (단순 substring 매칭)
    private val TRACKING_TOKENS = listOf(
        "firebase-analytics", "firebase-crashlytics", "com.google.firebase:firebase-crashlytics",
        "com.google.android.gms:play-services-ads", "com.facebook.android:facebook-core",
        "com.appsflyer", "com.adjust.sdk", "io.branch.sdk",
        "com.amplitude", "com.mixpanel", "com.segment.analytics",
        "com.google.firebase:firebase-perf", "sentry-android",
        "com.onesignal", "com.kochava", "com.flurry",
    )

    /** 앱 의존성 목록. */
    val APP_DEPENDENCIES = listOf(
        "androidx.core:core-ktx", "androidx.activity:activity-compose",
        "androidx.lifecycle:lifecycle-runtime-ktx", "androidx.lifecycle:lifecycle-runtime-compose",
        "androidx.lifecycle:lifecycle-viewmodel-compose", "androidx.compose.ui:ui",
        "androidx.compose.ui:ui-graphics", "androidx.compose.foundation:foundation",
        "androidx.compose.material3:material3", "org.jetbrains.kotlinx:kotlinx-coroutines-android",
        "com.google.android.gms:play-services-nearby", "com.google.android.gms:play-services-location",
        "androidx.work:work-runtime-ktx", "org.bouncycastle:bcprov-jdk18on",
        "com.google.zxing:core", "androidx.camera:camera-core", "androidx.camera:camera-camera2",
        "androidx.camera:camera-lifecycle", "androidx.camera:camera-view",
    )

    /**
     * Counts dependencies, not tokens: com.google.firebase:firebase-crashlytics matches two tokens
     * but adds one.
     */
    fun thirdPartySdkCount(dependencies: List<String>): Int =
        dependencies.count { dep -> TRACKING_TOKENS.any { dep.contains(it, ignoreCase = true) } }

    /**
     * 진단 로그에 넣기 전 비식별화. 초대 토큰·전화번호·이메일·위치좌표·PIN·초대 코드 제거.
     */
    object Redactor {
        fun redact(text: String): String {
            var s = text
            // Tokens are replaced first so each whole token becomes one placeholder before later
            // patterns can rewrite pieces of it.
            s = TOKEN_PATTERN.replace(s) { "PT1.[redacted]" }
            s = PHONE_PATTERN.replace(s) { "[번호]" }
            s = EMAIL_PATTERN.replace(s) { "[메일]" }
            s = COORDINATE_PATTERN.replace(s) { "[좌표]" }
            // Keeps the keyword text before the separator, e.g. "pin: 1234" becomes "pin=[pin]"
            // and "PIN = 123456" becomes "PIN =[pin]".
            s = PIN_PATTERN.replace(s) { "${it.value.substringBefore(':').substringBefore('=')}=[pin]" }
            // Both "AEM-" codes and grouped four-character codes are replaced.
            s = CODE_PATTERN.replace(s) { "[초대코드]" }
            return s
        }

        /**
         * Records only the UTF-8 byte size, e.g. "안녕" becomes "body=6B".
         */
        fun body(text: String) = "body=${text.toByteArray().size}B"

        /**
         * Shows four trimmed characters plus the length, e.g. " 4b2e17aa " gives "4b2e…(8자)"; four
         * or fewer characters yield "****".
         */
        fun code(value: String): String {
            val trimmed = value.trim()
            if (trimmed.length <= 4) return "****"
            return "${trimmed.take(4)}…(${trimmed.length}자)"
        }
    }
}

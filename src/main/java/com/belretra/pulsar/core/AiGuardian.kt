/*
 * Scans one outgoing message locally for phishing and fraud signals. extractLinks pulls URL-like
 * and executable-file tokens from the text. scanUrl judges each link by its host and path. scan
 * merges those link codes with keyword-combination rules over the lowercased text into one
 * Verdict, keeping the first reason found for each code. The object holds no mutable state, so
 * calls can happen in any order.
 */
package com.belretra.pulsar.core

/**
 * PULSAR AI Guardian — 발신 본문과 링크를 로컬 룰셋으로 검사해 피싱·사기 신호를 찾는다.
 */
object AiGuardian {

    enum class Code(val label: String) {
        SHORT_URL("단축 URL"),
        TYPO_DOMAIN("유사 도메인"),
        EXEC_FILE("실행파일 링크"),
        MONEY_LURE("긴급 송금 요구"),
        REMOTE_APP("원격제어 앱 유도"),
        IMPERSONATION("기관 사칭"),
    }

    /**
     * blocked is true exactly when codes is non-empty; host is the hostOf form, not the raw URL.
     */
    data class LinkVerdict(val url: String, val host: String, val blocked: Boolean, val codes: List<Code>)

    data class Verdict(
        val flagged: Boolean,
        val codes: List<Code>,
        val reasons: List<String>,
        val links: List<LinkVerdict>,
        val elapsedMillis: Long = 0L,
    ) {
        /**
         * With two blocked links and first reason "X", this gives "링크 2건 차단 · X"; the fallback
         * label applies only if reasons is empty.
         */
        val summary: String
            get() {
                if (!flagged) return "이상 없음"
                val head = reasons.firstOrNull() ?: "위험 문구"
                return if (blockedLinks > 0) "링크 ${blockedLinks}건 차단 · $head" else head
            }

        val blockedLinks: Int get() = links.count { it.blocked }
    }

    // ─── 시그니처 룰셋 (로컬) ────────────────────────────────────────

    /** 브랜드 키 → 정식 도메인. 호스트가 브랜드를 포함하지만 정식 도메인이 아니면 유사 도메인으로 본다. */
    private val BRANDS: Map<String, List<String>> = linkedMapOf(
        "paypal" to listOf("paypal.com", "paypal.me"),
        "kakao" to listOf("kakao.com", "kakaotalk.com"),
        "naver" to listOf("naver.com"),
        "google" to listOf("google.com"),
        "apple" to listOf("apple.com"),
        "microsoft" to listOf("microsoft.com"),
        "toss" to listOf("toss.im", "tosspayments.com"),
        "hana" to listOf("hanabank.com", "kebhana.com"),
        "kb" to listOf("kbstar.com", "kbcard.com"),
        "shinhan" to listOf("shinhan.com"),
        "woori" to listOf("wooribank.com"),
        "ibk" to listOf("ibk.co.kr"),
        "nh" to listOf("nonghyup.com"),
        "samsung" to listOf("samsung.com"),
        "telegram" to listOf("telegram.org"),
        "whatsapp" to listOf("whatsapp.com"),
        "police" to listOf("police.go.kr"),
        "fss" to listOf("fss.or.kr"),
    )

    /**
     * Matched in scanUrl against the exact host or a subdomain suffix, so "x.bit.ly" hits but
     * "bit.ly.example.com" does not.
     */
    val SHORTENERS = listOf(
        "bit.ly", "t.co", "tinyurl.com", "goo.gl", "is.gd", "ow.ly",
        "han.gl", "me2.do", "url.kr", "cutt.ly", "buly.kr", "vo.la",
    )

    /**
     * Checked as substrings anywhere in the lowercased URL, so ".apk" inside a path segment or
     * query also counts.
     */
    val EXEC_EXTENSIONS = listOf(".apk", ".exe", ".scr", ".msi", ".bat")

    // 한국어 신호어: 긴급성/금전요구/원격제어/기관사칭.
    val MONEY_WORDS = listOf("송금", "계좌이체", "이체", "입금", "보내줘", "보내 주", "현금", "대출", "상환",
        "안전계좌", "계좌 정지", "계좌가 정지", "거래 정지", "카드 정지")
    val URGENT_WORDS = listOf("긴급", "급하게", "급한", "지금 바로", "즉시", "오늘 안", "시간이 없", "마감", "곧 정지",
        "바로 이체", "30분")
    val REMOTE_WORDS = listOf("원격제어", "원격 제어", "팀뷰어", "팀뷰", "애니데스크", "anydesk", "teamviewer", "quicksupport",
        "화면 공유", "화면공유", "apk 설치", "앱을 설치", "앱 설치")
    val IMPERSONATION_WORDS = listOf("검찰", "경찰", "금융감독원", "금감원", "국세청", "수사관", "검사", "은행 직원",
        "고객센터", "본인 확인", "인증번호", "비밀번호를 알려")

    /**
     * Scheme, port and path are optional, so bare domains such as "example.com" in prose are
     * captured; the TLD must be 2–10 letters.
     */
    private val URL_REGEX =
        Regex("""((?:https?://)?(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\.)+[a-z]{2,10}(?::[0-9]{1,5})?(?:/[^\s<>"']*)?)""",
            RegexOption.IGNORE_CASE)
    /**
     * Catches executable names in tokens that URL_REGEX may not capture whole; any duplicates
     * collapse in extractLinks' set.
     */
    private val FILE_REGEX = Regex("""([^\s<>"']+\.(?:apk|exe|scr|msi|bat))""", RegexOption.IGNORE_CASE)

    /**
     * Counts each brand once, however many official domains it lists.
     */
    val ruleCount: Int
        get() = BRANDS.size + SHORTENERS.size + EXEC_EXTENSIONS.size + MONEY_WORDS.size + URGENT_WORDS.size +
            REMOTE_WORDS.size + IMPERSONATION_WORDS.size

    // ─── 순수 스캔 ─────────────────────

    /** typosquat 정규화: 흔한 문자 치환을 되돌리고 하이픈을 지운다. */
    fun deleet(raw: String): String = raw.lowercase()
        .replace("0", "o").replace("1", "l").replace("3", "e").replace("4", "a")
        .replace("5", "s").replace("7", "t").replace("@", "a").replace("rn", "m")
        .replace("vv", "w").replace("-", "")

    fun hostOf(url: String): String {
        var u = url.trim().lowercase()
        u = u.removePrefix("https://").removePrefix("http://")
        u = u.substringBefore('/').substringBefore('?').substringBefore('#')
        if (u.contains('@')) u = u.substringAfterLast('@')
        u = u.substringBefore(':') // strip port
        return u.removePrefix("www.")
    }

    fun extractLinks(text: String): List<String> {
        // The linked set drops repeats and keeps first-seen order, which later sets which host
        // each reason names.
        val found = LinkedHashSet<String>()
        // Trailing sentence punctuation is trimmed only from URL matches, so "bit.ly/a)." becomes
        // "bit.ly/a".
        URL_REGEX.findAll(text).forEach { found.add(it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']')) }
        FILE_REGEX.findAll(text).forEach { found.add(it.value) }
        return found.filter { it.isNotEmpty() }
    }

    fun scanUrl(url: String): LinkVerdict {
        val host = hostOf(url)
        val lower = url.lowercase()
        val codes = mutableListOf<Code>()

        if (EXEC_EXTENSIONS.any { lower.contains(it) }) codes.add(Code.EXEC_FILE)
        if (SHORTENERS.any { host == it || host.endsWith(".$it") }) codes.add(Code.SHORT_URL)

        val flat = deleet(host)
        // Brands are tried in BRANDS order, and the loop stops at the first brand mentioned, so
        // only that brand's official list is checked. Example: "paypa1-login.com" deleets to
        // "paypallogin.com", which contains "paypal" but is not an official domain, so it gets
        // TYPO_DOMAIN.
        for ((brand, official) in BRANDS) {
            val mentions = host.contains(brand) || flat.contains(brand)
            if (!mentions) continue
            val isOfficial = official.any { off -> host == off || host.endsWith(".$off") }
            if (!isOfficial) codes.add(Code.TYPO_DOMAIN)
            break
        }
        return LinkVerdict(url = url, host = host, blocked = codes.isNotEmpty(), codes = codes)
    }

    fun isBlocked(url: String): Boolean = scanUrl(url).blocked

    /**
     * 발신 본문 1건을 동기 스캔한다. elapsedMillis에 소요 시간을 기록한다.
     */
    fun scan(text: String, clock: () -> Long = { System.currentTimeMillis() }): Verdict {
        // The clock is injectable, so callers can supply fixed times.
        val t0 = clock()
        val lower = text.lowercase()
        // Link codes are inserted before text codes, so they come first in codes and reasons.
        val codes = LinkedHashMap<Code, String>() // code -> reason (ordered, dedup)

        val links = extractLinks(text).map { raw ->
            val v = scanUrl(raw)
            v.codes.forEach { code ->
                val reason = when (code) {
                    Code.EXEC_FILE -> "실행파일 링크 · 설치 유도"
                    Code.SHORT_URL -> "단축 URL ${v.host} · 실제 주소 숨김"
                    Code.TYPO_DOMAIN -> "유사 도메인 ${v.host} · 정식 도메인 사칭 의심"
                    else -> code.label
                }
                // When several links raise the same code, the first link's host names the reason;
                // later ones are ignored.
                if (!codes.containsKey(code)) codes[code] = reason
            }
            v
        }

        val moneyHit = MONEY_WORDS.any { lower.contains(it) }
        val urgentHit = URGENT_WORDS.any { lower.contains(it) }
        val remoteHit = REMOTE_WORDS.any { lower.contains(it) }
        val spoofHit = IMPERSONATION_WORDS.any { lower.contains(it) }

        // Money words need urgency or impersonation too; remote-control words alone are enough;
        // impersonation needs any other signal. Example: "경찰입니다 즉시 송금" sets both MONEY_LURE and
        // IMPERSONATION.
        if (moneyHit && (urgentHit || spoofHit)) codes.putIfAbsent(Code.MONEY_LURE, "긴급 송금·계좌이체 요구 문구")
        if (remoteHit) codes.putIfAbsent(Code.REMOTE_APP, "원격제어 앱 설치 유도")
        if (spoofHit && (moneyHit || urgentHit || remoteHit)) codes.putIfAbsent(Code.IMPERSONATION, "수사·금융기관 사칭 문구")

        val codeList = codes.keys.toList()
        return Verdict(
            flagged = codeList.isNotEmpty(),
            codes = codeList,
            reasons = codes.values.toList(),
            links = links,
            elapsedMillis = (clock() - t0).coerceAtLeast(0),
        )
    }

    /** 경고 배너 문구. 플래그되지 않은 본문이면 빈 문자열. */
    fun banner(verdict: Verdict): String =
        if (verdict.flagged) "⚠️ AI GUARDIAN 경고 · ${verdict.summary}" else ""

}

package com.belretra.pulsar.core

/**
 * 연락처 번호를 다이얼러에 넘기기 전에 정규화하고 화면용으로 가다듬는다.
 *
 * 기호를 걷어 숫자열(앞쪽 `+` 허용)로 만들어 둔다.
 */
object ContactFormat {

    /**
     * 번호에서 다이얼에 안전한 문자만 남긴다.
     * 숫자와 앞쪽의 `+` 만 허용하고 하이픈/공백/괄호는 모두 제거한다.
     */
    fun digits(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        val out = StringBuilder(trimmed.length)
        var leadingPlusTaken = false
        for (i in trimmed.indices) {
            val c = trimmed[i]
            when {
                // A '+' is kept only at index 0 of the trimmed string. Any later '+', as in "0+1",
                // is dropped.
                c == '+' && i == 0 -> {
                    out.append('+')
                    leadingPlusTaken = true
                }
                c.isDigit() -> out.append(c)
                else -> Unit
            }
        }
        // The filter drops the '+' appended at index 0, so leadingPlusTaken adds it back
        // afterwards. A lone "+" with no digits returns "". For example, " +82 (10) 1234-5678"
        // becomes "+821012345678".
        val cleaned = out.filter { it.isDigit() }.toString()
        return when {
            cleaned.isEmpty() -> ""
            leadingPlusTaken -> "+$cleaned"
            else -> cleaned
        }
    }

    /** `tel:` 스킴을 붙인 URI. 번호가 비면 `tel:` 만 남는다. */
    fun telUri(raw: String): String {
        val number = digits(raw)
        return "tel:$number"
    }

    /**
     * 목록에 보여줄 깔끔한 표기.
     * - 국내 번호는 자리수에 따라 하이픈으로 묶는다.
     * - `+82` 국제번호는 선행 0을 떼고 `+82 ` 뒤에 국내 규칙대로 하이픈으로 묶는다.
     * - 그 외 국제번호는 숫자만 3자리씩 공백으로 띄운다.
     * 번호가 비면 원문(앞뒤 공백 제거)을, 어떤 규칙에도 안 맞으면 숫자열을 돌려준다.
     */
    fun pretty(raw: String): String {
        val d = digits(raw)
        if (d.isEmpty()) return raw.trim()
        // 국제 표기(+CC…): 한국(82)만 안다. 그 외 국가코드는 길이가 가변이라
        // 임의 분할하지 않고 숫자열만 공백으로 묶는다.
        if (d.startsWith("+")) {
            val intl = d.drop(1)
            if (intl.startsWith("82")) {
                // Adding 0 lets prettyLocal apply the domestic rules, and removePrefix strips it
                // again. For example, "+821012345678" becomes local "01012345678", then
                // "010-1234-5678", then "+82 10-1234-5678".
                val local = "0" + intl.drop(2)
                return "+82 " + prettyLocal(local).removePrefix("0")
            }
            // For example, "+15551234567" becomes "+155 512 345 67".
            return "+" + intl.chunked(3).joinToString(" ")
        }
        return prettyLocal(d)
    }

    /** 국내 로컬 번호(0으로 시작) 분할 규칙. digits()로 정규화된 입력만 받는다. */
    private fun prettyLocal(d: String): String = when {
        // 서울 02 → 2-3-4 (9자리) 또는 2-4-4 (10자리)
        d.startsWith("02") && d.length == 9 ->
            "${d.substring(0, 2)}-${d.substring(2, 5)}-${d.substring(5)}"
        // The 02 branches come before the generic 10-digit rule so Seoul numbers split 2-4-4. For
        // example, "0212345678" becomes "02-1234-5678", not "021-234-5678".
        d.startsWith("02") && d.length == 10 ->
            "${d.substring(0, 2)}-${d.substring(2, 6)}-${d.substring(6)}"
        // 8자리 → 4-4
        d.length == 8 ->
            "${d.substring(0, 4)}-${d.substring(4)}"
        d.length == 10 && d.startsWith("0") ->
            "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
        d.length == 11 && d.startsWith("0") ->
            "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
        // 알 수 없는 긴 번호는 숫자열을 3자리 단위로만 묶어 가독성을 높인다.
        d.length > 11 -> d.chunked(3).joinToString("-")
        else -> d
    }

    /**
     * 이름/번호 부분문자열 검색. 번호 검색 시엔 기호 차이(-, 공백, +)를 무시한다.
     * 빈 검색어는 항상 일치.
     */
    fun matches(contact: PhoneContact, query: String): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return true
        if (contact.name.contains(q, ignoreCase = true)) return true
        val qDigits = digits(q)
        // Without this check, an empty digit string would be contained in every number, and a
        // name-only query would match everyone.
        if (qDigits.isEmpty()) return false
        return digits(contact.number).contains(qDigits)
    }

    /** 이니셜. 이름 첫 글자(대문자), 없으면 번호 마지막 2자리 또는 '?'. */
    fun initial(contact: PhoneContact): String {
        val name = contact.name.trim()
        if (name.isNotEmpty()) return name.take(1).uppercase()
        val d = digits(contact.number)
        return if (d.isNotEmpty()) d.takeLast(2) else "?"
    }

    /** 표시 이름(소문자) → 번호 순으로 안정 정렬. */
    fun sorted(contacts: List<PhoneContact>): List<PhoneContact> =
        contacts.sortedWith(
            compareBy(
                { it.display.lowercase() },
                { digits(it.number) },
            ),
        )

    /**
     * 같은 번호(숫자만 비교)의 중복을 제거한다. 이름이 비어 있던 항목보다
     * 이름이 있는 항목을 우선해 남긴다.
     */
    fun dedupe(contacts: List<PhoneContact>): List<PhoneContact> {
        val byNumber = LinkedHashMap<String, PhoneContact>()
        for (c in contacts) {
            val key = digits(c.number)
            if (key.isEmpty()) continue
            val existing = byNumber[key]
            // The first contact seen for a number is kept. A later one replaces it only to fill a
            // blank name. The key keeps its first-seen position in the map.
            if (existing == null || (existing.name.isBlank() && c.name.isNotBlank())) {
                byNumber[key] = c
            }
        }
        return byNumber.values.toList()
    }
}

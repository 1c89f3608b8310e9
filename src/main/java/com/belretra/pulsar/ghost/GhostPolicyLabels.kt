package com.belretra.pulsar.ghost

/**
 * 툴바/상단바에 붙이는 Ghost 상태 배지 텍스트.
 */
fun GhostPolicy.badgeLabel(): String = buildString {
    append(profile.badge)
    // DIRECT also counts as localOnly, so it shows this Offline badge too.
    if (localOnly) append(" + 📡 Offline")
    if (retention == RetentionMode.EXPIRE_AFTER_TIME) append(" · ⏳ ${defaultBurnSeconds}초")
}

/**
 * 정책 요약 텍스트.
 */
fun GhostPolicy.summaryLabel(): String = buildString {
    append(profile.summary)
    if (localOnly) append(" · 인터넷 차단")
}

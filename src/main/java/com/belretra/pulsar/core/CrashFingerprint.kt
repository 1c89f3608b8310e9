package com.belretra.pulsar.core

/**
 * 크래시를 한 줄 지문(fingerprint)으로 만든다:
 *   - 예외 클래스
 *   - 스레드 이름은 꼬리표로만 덧붙음(최대 24자)
 *   - 스택 트레이스 상위 프레임 3개(던진 쪽부터)
 */
object CrashFingerprint {

    /** 지문에 포함할 상위 프레임 개수. */
    const val TOP_FRAMES = 3

    /**
     * 예외 + 스레드 이름에서 지문 문자열을 만든다.
     */
    fun format(error: Throwable, threadName: String? = null): String {
        val name = error.javaClass.name
        // Thread names longer than 24 characters are cut. For example, "main" gives " @ main".
        val tail = threadName?.take(24)?.let { " @ $it" } ?: ""
        val frames = error.stackTrace
            .take(TOP_FRAMES)
            .joinToString(" ← ") { frame ->
                "${frame.className.substringAfterLast('.')}.${frame.methodName}" +
                    "(${frame.fileName ?: "?"}:${frame.lineNumber})"
            }
        // With an empty stack trace, the fingerprint omits the " · " separator.
        return if (frames.isEmpty()) "$name$tail" else "$name$tail · $frames"
    }

    /**
     * 보관된 지문을 한 줄로 정리한다.
     * - null 이거나 공백뿐이면 null.
     * - 긴 값은 400자에서 자른다.
     */
    fun describe(stored: String?): String? =
        stored?.trim()?.takeIf { it.isNotEmpty() }?.take(400)
}

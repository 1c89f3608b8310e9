/*
 * Makes the app's privacy decisions without holding any state between calls. A persisted string
 * decodes into Settings. Settings and caller flags such as disguise, decoy mode and policy then
 * decide notification text and visibility, screen capture blocking, which presence signals may be
 * sent and whether the clipboard may be used. Settings and Signals are immutable; with() returns
 * changed copies, and encode()/decode() round-trip them through a pipe-separated key=value string.
 */
package com.belretra.pulsar.security

/**
 * The single privacy/policy decision point.
 * Pure so the security invariants are unit-verifiable without Android:
 * signal opt-outs hard-suppress, "secret" visibility auto-hides list previews,
 * an active policy can force capture blocking, and decoy mode keeps
 * notifications neutral.
 */
object PrivacyShield {
    enum class Signal(val label: String, val key: String) {
        READ_RECEIPT("읽음 확인", "read_receipt"),
        ONLINE("온라인 접속", "online"),
        TYPING("입력중", "typing"),
    }

    /**
     * All three signals default to enabled, which matches the 0b111 mask that decode uses when the
     * sig field is missing.
     */
    data class Signals(
        val readableReceipts: Boolean = true,
        val online: Boolean = true,
        val typing: Boolean = true,
    ) {
        fun enabled(signal: Signal): Boolean = when (signal) {
            Signal.READ_RECEIPT -> readableReceipts
            Signal.ONLINE -> online
            Signal.TYPING -> typing
        }

        /**
         * Returns a copy with one flag changed and leaves the receiver untouched.
         */
        fun with(signal: Signal, enabled: Boolean): Signals = when (signal) {
            Signal.READ_RECEIPT -> copy(readableReceipts = enabled)
            Signal.ONLINE -> copy(online = enabled)
            Signal.TYPING -> copy(typing = enabled)
        }

        /** Bit mask: 1 = read receipts, 2 = online, 4 = typing. */
        fun wireMask(): Int =
            (if (readableReceipts) 1 else 0) or
                (if (online) 2 else 0) or
                (if (typing) 4 else 0)
    }

    data class Settings(
        val notificationVisibility: String = VISIBILITY_PRIVATE,
        val hidePreview: Boolean = true,
        val recentsMasked: Boolean = true,
        val clipboardRestricted: Boolean = true,
        val clipboardClearMillis: Long = 60_000L,
        val signals: Signals = Signals(),
    ) {
        /** "private"/"secret" never reveal content on the lock screen. */
        val notificationSafe: Boolean
            get() = notificationVisibility == VISIBILITY_PRIVATE ||
                notificationVisibility == VISIBILITY_SECRET

        fun with(signal: Signal, enabled: Boolean): Settings = copy(signals = signals.with(signal, enabled))

        /**
         * For the defaults this produces
         * v1|vis=private|preview=1|recents=1|clip=1|clipms=60000|sig=7. With receipts and typing
         * on and online off, sig is 1 or 4 = 5.
         */
        fun encode(): String = buildString {
            append("v1")
            append("|vis=").append(notificationVisibility)
            append("|preview=").append(if (hidePreview) 1 else 0)
            append("|recents=").append(if (recentsMasked) 1 else 0)
            append("|clip=").append(if (clipboardRestricted) 1 else 0)
            append("|clipms=").append(clipboardClearMillis)
            append("|sig=").append(signals.wireMask())
        }

        companion object {
            val DEFAULT = Settings()

            /**
             * Null or blank input yields DEFAULT, and any exception thrown while parsing also
             * falls back to DEFAULT.
             */
            fun decode(text: String?): Settings {
                if (text.isNullOrBlank()) return DEFAULT
                return runCatching {
                    // A segment without '=' gets an empty key and is dropped, so the leading v1
                    // marker is skipped and never checked. Unknown keys are ignored, and a
                    // repeated key keeps its last value.
                    val fields = text.split('|').mapNotNull { part ->
                        val key = part.substringBefore('=', "").trim()
                        val value = part.substringAfter('=', "").trim()
                        if (key.isEmpty()) null else key to value
                    }.toMap()
                    // A missing or non-numeric sig enables all three signals.
                    val mask = fields["sig"]?.toIntOrNull() ?: 0b111
                    // A boolean is true unless its value is exactly "0", so a missing field keeps
                    // its default. A vis outside the three known values becomes private, and
                    // clipms is clamped to 0..600000 or reset to 60000 if unparsable. For example,
                    // "v1|vis=public|preview=0|sig=5" gives public visibility, hidePreview off,
                    // receipts and typing on, and online off.
                    Settings(
                        notificationVisibility = fields["vis"]
                            ?.takeIf { it in setOf(VISIBILITY_PRIVATE, VISIBILITY_SECRET, VISIBILITY_PUBLIC) }
                            ?: VISIBILITY_PRIVATE,
                        hidePreview = fields["preview"] != "0",
                        recentsMasked = fields["recents"] != "0",
                        clipboardRestricted = fields["clip"] != "0",
                        clipboardClearMillis = fields["clipms"]?.toLongOrNull()?.coerceIn(0L, 600_000L)
                            ?: 60_000L,
                        signals = Signals(
                            readableReceipts = mask and 0b001 != 0,
                            online = mask and 0b010 != 0,
                            typing = mask and 0b100 != 0,
                        ),
                    )
                }.getOrDefault(DEFAULT)
            }
        }
    }

    data class NotificationPlan(
        val title: String,
        val body: String,
        /** One of the VISIBILITY_* values. */
        val visibility: String,
        /** Neutral replacement title and body. */
        val publicTitle: String,
        val publicBody: String,
    )

    fun notificationPlan(
        author: String,
        disguised: Boolean,
        policyHidesContent: Boolean,
        settings: Settings = Settings.DEFAULT,
        decoyMode: Boolean = false,
    ): NotificationPlan {
        // Disguise and decoy mode both produce a neutral, secret-visibility alert.
        val neutral = disguised || decoyMode
        /**
         * The default private visibility already makes notificationSafe true. The author therefore
         * appears only when visibility is public, hidePreview is off, no policy hides content and
         * decoy mode is off.
         */
        val shouldMask = settings.hidePreview || policyHidesContent || settings.notificationSafe || decoyMode
        val title = if (neutral) {
            "새 주파수 수신"
        } else {
            "새 암호화 메시지"
        }
        /**
         * Neutral takes precedence over masking, so a disguised or decoy alert always gets the
         * fixed neutral body whatever the settings say.
         */
        val body = if (neutral) {
            "Cosmic Noise · 탭해서 확인"
        } else if (shouldMask) {
            "내용과 발신자는 앱에서만 열립니다"
        } else {
            val safeAuthor = author.ifBlank { "상대" }
            "$safeAuthor · 내용은 앱에서만 열립니다"
        }
        /**
         * Neutral plans force secret visibility and a neutral public title. Otherwise the
         * visibility string passes through from settings unchanged, and the public body is the
         * same in every case.
         */
        return NotificationPlan(
            title = title,
            body = body,
            visibility = if (neutral) VISIBILITY_SECRET else settings.notificationVisibility,
            publicTitle = if (neutral) "PULSAR" else "새 메시지",
            publicBody = "앱에서 확인",
        )
    }

    /**
     * In decoy mode the author is never shown, and a blank author gets the same fallback label as
     * notification bodies.
     */
    fun callerLabel(author: String, decoyMode: Boolean): String =
        if (decoyMode) "수신 신호" else author.ifBlank { "상대" }

    /**
     * Desired capture state. A visible decoy always allows capture; otherwise
     * secret mode or policy forces blocking, and masked recents block unless
     * screenshots are allowed.
     */
    fun captureBlocked(
        allowScreenshots: Boolean,
        secretMode: Boolean,
        policyRequiresCaptureBlock: Boolean,
        decoyVisible: Boolean,
        settings: Settings = Settings.DEFAULT,
    ): Boolean = when {
        // The branches are checked in order, so a visible decoy allows capture even when secret
        // mode or policy would block it. For example, secretMode=true with decoyVisible=true
        // returns false.
        decoyVisible -> false
        secretMode || policyRequiresCaptureBlock -> true
        // allowScreenshots is read only here and cannot override secret mode or policy.
        settings.recentsMasked -> !allowScreenshots
        else -> false
    }

    fun canSend(signal: Signal, settings: Settings = Settings.DEFAULT): Boolean =
        settings.signals.enabled(signal)

    /**
     * clipboardClearMillis is not consulted here; only the restriction flag decides.
     */
    fun clipboardAllowed(settings: Settings = Settings.DEFAULT): Boolean =
        !settings.clipboardRestricted

    /**
     * These three strings are the only vis values decode accepts.
     */
    const val VISIBILITY_PRIVATE = "private"
    const val VISIBILITY_SECRET = "secret"
    const val VISIBILITY_PUBLIC = "public"
}

/*
 * Holds the push-to-talk preferences as an immutable value and turns them into a single
 * "|"-separated line that starts with a format version tag. Changes go through the with* helpers,
 * each of which returns a copy. Derived values such as effectiveBeep, vibrationMillis and
 * buttonSizeDp are recomputed from the stored fields on every read. encode always writes the v4
 * layout, while decode also reads the v1–v3 layouts and fills any field a layout lacks from
 * DEFAULT. The field order in encode must match the indices read by the v4 branch of decode, or
 * saved strings load into the wrong fields.
 */
package com.belretra.pulsar.advanced

/** PTT 상세 설정. 문자열 1줄로 인코딩/복원. v1~v3 구 포맷과 하위 호환. */
data class PttSettings(
    val mode: Mode = Mode.HOLD,
    val position: Position = Position.CENTER_BOTTOM,
    val buttonLarge: Boolean = false,        // false: 보통(기본) · true: 대형
    val look: Look = Look.NEON,              // 평시 외형(일반/은밀)
    val beep: Boolean = true,                // 신호음(은밀 외형이면 자동 OFF)
    val vibrate: Boolean = true,             // 진동
    val volumeKeyPtt: Boolean = false,       // 볼륨 키 = PTT — 기본 OFF
    val headsetButtonPtt: Boolean = true,    // 이어폰 버튼 = PTT — 기본 ON
    val autoPlay: Boolean = true,            // 자동 재생
    val speakerMode: Boolean = true          // true=스피커 / false=수화부
) {
    /**
     * encode stores each constant's name rather than its label, so renaming a constant makes saved
     * values fall back to DEFAULT.mode when decoded.
     */
    enum class Mode(val label: String, val hint: String) {
        HOLD("꾹 누르기", "누르고 있는 동안만 송신"),
        TOGGLE("한 번 눌러 켜기", "눌러서 시작, 다시 눌러 종료"),
    }

    /**
     * Stored by name like Mode; an unknown name decodes as CENTER_BOTTOM.
     */
    enum class Position(val label: String) {
        LEFT_BOTTOM("왼쪽 아래"),
        CENTER_BOTTOM("가운데 아래"),
        RIGHT_BOTTOM("오른쪽 아래"),
    }

    /** 평시 외형. */
    enum class Look(val label: String, val hint: String) {
        NEON("네온", "어두운 곳에서도 잘 보이는 강조 버튼"),
        STEALTH("은밀 무광", "야간 잠행 · 비프 없음 · 미세 진동만"),
    }

    // ---- 단일 항목 변경 ----
    fun withMode(mode: Mode) = copy(mode = mode)
    fun withPosition(position: Position) = copy(position = position)
    fun withLargeButton(large: Boolean) = copy(buttonLarge = large)
    fun withLook(look: Look) = copy(look = look)
    fun withBeep(on: Boolean) = copy(beep = on)
    fun withVibrate(on: Boolean) = copy(vibrate = on)
    fun withVolumeKey(on: Boolean) = copy(volumeKeyPtt = on)
    fun withHeadsetButton(on: Boolean) = copy(headsetButtonPtt = on)
    fun withAutoPlay(on: Boolean) = copy(autoPlay = on)
    fun withSpeakerMode(on: Boolean) = copy(speakerMode = on)

    /**
     * summary ends with this label, and it also reports beep OFF under STEALTH even when beep is
     * true, matching effectiveBeep.
     */
    val speakerLabel: String get() = if (speakerMode) "🔊 스피커폰" else "📱 수화부"

    /** 설정 요약 한 줄. */
    val summary: String
        get() = "${mode.label} · ${position.label} · ${if (buttonLarge) "대형" else "보통"} · ${look.label} · 비프 ${if (beep && look != Look.STEALTH) "ON" else "OFF"}" +
            " · 진동 ${if (vibrate) "ON" else "OFF"} · 볼륨키 ${if (volumeKeyPtt) "ON" else "OFF"} · 이어폰버튼 ${if (headsetButtonPtt) "ON" else "OFF"}" +
            " · 자동재생 ${if (autoPlay) "ON" else "OFF"} · ${speakerLabel}"

    /** STEALTH면 비프를 끔. (사용자의 beep 선호 값 자체는 보존) */
    val effectiveBeep: Boolean get() = beep && look != Look.STEALTH

    /** STEALTH면 진동 약하게. */
    val vibrationMillis: Long get() = when {
        // STEALTH is checked first, so a STEALTH look in TOGGLE mode gets 12 rather than 45.
        look == Look.STEALTH -> 12L
        mode == Mode.TOGGLE -> 45L
        else -> 30L
    }

    /**
     * Writes the raw beep preference, not effectiveBeep, so leaving STEALTH restores the user's
     * earlier beep choice. DEFAULT encodes as "v4|HOLD|CENTER_BOTTOM|0|NEON|1|1|0|1|1|1", which
     * has the 11 parts the v4 branch of decode requires.
     */
    fun encode(): String = listOf(
        PREFIX, mode.name, position.name, if (buttonLarge) "1" else "0", look.name,
        if (beep) "1" else "0", if (vibrate) "1" else "0", if (volumeKeyPtt) "1" else "0",
        if (headsetButtonPtt) "1" else "0", if (autoPlay) "1" else "0", if (speakerMode) "1" else "0",
    ).joinToString(SEPARATOR)

    val buttonSizeDp: Int get() = if (buttonLarge) 236 else 176

    /** position 을 가로 정렬 값(0=왼쪽 / 1=가운데 / 2=오른쪽)으로 매핑한다. */
    val horizontalAlignment: Int get() = when (position) {
        Position.LEFT_BOTTOM -> 0    // 왼쪽
        Position.CENTER_BOTTOM -> 1  // 가운데
        Position.RIGHT_BOTTOM -> 2   // 오른쪽
    }

    companion object {
        /**
         * Every constructor parameter has a default, so this equals PttSettings(). It also
         * supplies each field a decoded string lacks or cannot parse.
         */
        val DEFAULT = PttSettings()
        private const val PREFIX = "v4"
        private const val LEGACY_PREFIX_V1 = "v1"
        private const val LEGACY_PREFIX_V2 = "v2"
        private const val LEGACY_PREFIX_V3 = "v3"
        /**
         * No enum name or "1"/"0" flag contains "|", so split returns exactly the fields encode
         * joined.
         */
        private const val SEPARATOR = "|"

        fun decode(raw: String?): PttSettings {
            // Any other value, such as "" or "true", falls back for that one field only, and the
            // rest of the record still loads.
            fun flag(value: String, fallback: Boolean): Boolean = when (value) {
                "1" -> true
                "0" -> false
                else -> fallback
            }

            // null, empty and whitespace-only input all yield DEFAULT.
            if (raw.isNullOrBlank()) return DEFAULT
            val parts = raw.split(SEPARATOR)
            // A missing or unrecognised version tag yields DEFAULT.
            return when (parts.firstOrNull()) {
                // A record with fewer than 11 parts is discarded whole rather than read partly,
                // and extra trailing parts are ignored. runCatching turns the exception that
                // valueOf throws for an unknown name into that field's default.
                PREFIX -> if (parts.size < 11) DEFAULT else PttSettings(
                    mode = runCatching { Mode.valueOf(parts[1]) }.getOrDefault(DEFAULT.mode),
                    position = runCatching { Position.valueOf(parts[2]) }.getOrDefault(DEFAULT.position),
                    buttonLarge = flag(parts[3], DEFAULT.buttonLarge),
                    look = runCatching { Look.valueOf(parts[4]) }.getOrDefault(DEFAULT.look),
                    beep = flag(parts[5], DEFAULT.beep),
                    vibrate = flag(parts[6], DEFAULT.vibrate),
                    volumeKeyPtt = flag(parts[7], DEFAULT.volumeKeyPtt),
                    headsetButtonPtt = flag(parts[8], DEFAULT.headsetButtonPtt),
                    autoPlay = flag(parts[9], DEFAULT.autoPlay),
                    speakerMode = flag(parts[10], DEFAULT.speakerMode),
                )
                // v3 is v4 without speakerMode, so indices 1–9 are read the same way.
                LEGACY_PREFIX_V3 -> if (parts.size < 10) DEFAULT else PttSettings(
                    mode = runCatching { Mode.valueOf(parts[1]) }.getOrDefault(DEFAULT.mode),
                    position = runCatching { Position.valueOf(parts[2]) }.getOrDefault(DEFAULT.position),
                    buttonLarge = flag(parts[3], DEFAULT.buttonLarge),
                    look = runCatching { Look.valueOf(parts[4]) }.getOrDefault(DEFAULT.look),
                    beep = flag(parts[5], DEFAULT.beep),
                    vibrate = flag(parts[6], DEFAULT.vibrate),
                    volumeKeyPtt = flag(parts[7], DEFAULT.volumeKeyPtt),
                    headsetButtonPtt = flag(parts[8], DEFAULT.headsetButtonPtt),
                    autoPlay = flag(parts[9], DEFAULT.autoPlay),
                )   // v3 호환(speakerMode 는 기본값)
                // v2 has no headset field, so autoPlay sits at index 8. For example,
                // "v2|HOLD|RIGHT_BOTTOM|0|STEALTH|1|1|1|0" loads volumeKeyPtt true and autoPlay
                // false, while headsetButtonPtt keeps its default of true.
                LEGACY_PREFIX_V2 -> if (parts.size < 9) DEFAULT else PttSettings(
                    mode = runCatching { Mode.valueOf(parts[1]) }.getOrDefault(DEFAULT.mode),
                    position = runCatching { Position.valueOf(parts[2]) }.getOrDefault(DEFAULT.position),
                    buttonLarge = flag(parts[3], DEFAULT.buttonLarge),
                    look = runCatching { Look.valueOf(parts[4]) }.getOrDefault(DEFAULT.look),
                    beep = flag(parts[5], DEFAULT.beep),
                    vibrate = flag(parts[6], DEFAULT.vibrate),
                    volumeKeyPtt = flag(parts[7], DEFAULT.volumeKeyPtt),
                    autoPlay = flag(parts[8], DEFAULT.autoPlay),
                )   // v2 호환(headsetButtonPtt·speakerMode 는 기본값)
                // legacy v1 호환: position·look 신설 이전 포맷. 나머지 항목은 기본값.
                LEGACY_PREFIX_V1 -> if (parts.size < 6) DEFAULT else PttSettings(
                    mode = runCatching { Mode.valueOf(parts[1]) }.getOrDefault(DEFAULT.mode),
                    buttonLarge = flag(parts[2], DEFAULT.buttonLarge),
                    beep = flag(parts[3], DEFAULT.beep),
                    vibrate = flag(parts[4], DEFAULT.vibrate),
                    autoPlay = flag(parts[5], DEFAULT.autoPlay),
                )
                else -> DEFAULT
            }
        }
    }
}

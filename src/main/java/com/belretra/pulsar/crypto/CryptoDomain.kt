package com.belretra.pulsar.crypto

/**
 * 암호 서명 도메인 분리.
 *
 * 서명 입력은 [label] 형식의 도메인 태그로 구분된다.
 */
object CryptoDomain {
    /** 메시지 도메인. */
    const val MESSAGE: String = "PULSAR/V5/MESSAGE"

    /** 파일 도메인. */
    const val FILE: String = "PULSAR/V5/FILE"

    /** 음성 도메인. */
    const val VOICE: String = "PULSAR/V5/VOICE"

    /** 제어 도메인. */
    const val CONTROL: String = "PULSAR/V5/CONTROL"

    /** 전 도메인. */
    val ALL: List<String> = listOf(MESSAGE, FILE, VOICE, CONTROL)

    /**
     * 와이어 [magic] → 서명 도메인.
     *
     * 미지의 매직은 [CONTROL] 로 매핑된다 — 이 함수 자체는 throw 하지 않는다.
     */
    fun ofMagic(magic: String): String = when (magic) {
        "PMSG1", "PMSG2" -> MESSAGE
        "PFIL1" -> FILE
        "PVNT1", "PVOI1", "PVOI2" -> VOICE
        "PHSK1", "PPUL1", "PCAL1", "PPSY1" -> CONTROL
        else -> CONTROL
    }

    /** 라벨 = domain ++ 0x1F(유닛 세퍼레이터) ++ purpose 의 UTF-8 바이트. */
    fun label(domain: String, purpose: String): ByteArray =
        (domain + "\u001F" + purpose).toByteArray(Charsets.UTF_8)
}

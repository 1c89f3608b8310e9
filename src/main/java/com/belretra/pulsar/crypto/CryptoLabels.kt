package com.belretra.pulsar.crypto

/**
 * 암호 상태 라벨 문자열.
 *
 * [ratchetLabel]/[layerLabel] 은 상태값에 따라 표시 문구를 고른다.
 */
object CryptoLabels {

    /** DH 레칫 와이어 결선 여부. */
    const val dhRatchetWired = true

    /**
     * PQ 전송 층 라벨을 고른다.
     *
     * 우선순위: 그룹방 → 레칫 사용 → 핸드셰이크 완료 → 대기.
     */
    fun layerLabel(
        group: Boolean,
        established: Boolean,
        ratchetUsed: Boolean
    ): String = when {
        // Checked first, so group rooms show this label even after a handshake or ratchet use.
        group -> "그룹 · PSK + 메시지별 키 (PMSG2 는 1:1 전용)"
        ratchetUsed -> "하이브리드 PQ + 대칭 해시 레칫 활성"
        established -> "하이브리드 PQ 핸드셰이크 완료 · 레칫 대기"
        else -> "PSK + 메시지별 키 (핸드셰이크 대기)"
    }

    /**
     * 메시지 키 라벨을 고른다.
     *
     * [dhGeneration] 이 0 보다 크면 DH 레칫 세대 수를 함께 표시한다.
     */
    fun ratchetLabel(established: Boolean, ratchetUsed: Boolean, dhGeneration: Int = 0): String =
        when {
            // An unestablished session never shows a ratchet label, whatever ratchetUsed or
            // dhGeneration say.
            !established -> "메시지 키 사다리 (PHSK1 대기)"
            !ratchetUsed -> "대칭 해시 레칫 준비 · 첫 프레임 대기"
            dhGeneration > 0 -> "Double Ratchet (PHSK1 · PMSG2 · DH 레칫 ${dhGeneration}세대)"
            else -> "대칭 해시 레칫 + DH 레칫 대기 (간격 전 · PHSK1 확립)"
        }
}

package com.belretra.pulsar.ptt

/**
 * 백그라운드 전용 무전(보이스-퍼스트) 정책.
 *
 * 화면이 보이지 않을 때(백그라운드)에만 음성 모드로 동작한다. 부작용 없는 순수 함수로 둔다.
 */
object BackgroundVoicePolicy {

    /**
     * 백그라운드 음성 재생 여부.
     *
     * @param autoPlay 자동 재생 설정 값
     * @param appVisible 앱 화면이 현재 전면(보이는) 상태인지. false(백그라운드)일 때만 재생한다.
     */
    fun shouldPlay(autoPlay: Boolean, appVisible: Boolean): Boolean = autoPlay && !appVisible

    /**
     * 안내음을 붙일 블록인지 — 순번 0, 1(처음 두 블록)만 해당한다.
     */
    fun isCueBlock(sequence: Int): Boolean = sequence <= 1

    /** 음성 모드 수신 중 표시 문구 */
    fun listeningText(): String = "무전 수신 중 · 지금 재생"

    /** 음성 모드에서 송신중일 때 안내 문구 */
    fun transmittingText(): String = "무전 송신 중 · 이어폰 버튼으로 종료"
}

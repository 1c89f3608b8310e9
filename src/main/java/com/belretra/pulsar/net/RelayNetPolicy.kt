package com.belretra.pulsar.net

/**
 * 릴레이(원격 경로) 접속 시도 결정(순수 함수).
 *
 * 시도 여부는 오직 "인터넷이 있느냐"로 결정되고, `validated`는 안내용으로만 쓴다.
 */
object RelayNetPolicy {

    /** 현재 네트워크 상태에서 릴레이(다운/업) 접속을 시도할지. */
    fun shouldAttempt(internet: Boolean, validated: Boolean): Boolean = internet

    /** 설정 화면에 표시할 한 줄 상태. */
    fun describe(internet: Boolean, validated: Boolean): String = when {
        !internet -> "인터넷 없음"
        // validated only changes this label, because shouldAttempt ignores it.
        validated -> "인터넷 확인됨"
        else -> "인터넷 있음(검증 미완료) · 시도는 한다"
    }
}

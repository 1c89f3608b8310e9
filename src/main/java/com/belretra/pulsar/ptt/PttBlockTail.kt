package com.belretra.pulsar.ptt

/**
 * 발화 블록의 잔여(tail) PCM 을 이번 패킷으로 보낼지 정하는 임계.
 */
object PttBlockTail {

    /** 블록 종료가 아닌 중간 tail 이 전송되기 위한 최소 바이트. */
    const val MIN_TAIL_BYTES = 960

    /** 블록 종료 시 tail 이 전송되기 위한 최소 바이트. */
    const val MIN_FINAL_BYTES = 320

    /**
     * tail 잔여 [bytes]를 이번 패킷으로 보낼지 결정.
     * [isFinal]=true(블록 종료)면 [MIN_FINAL_BYTES], 그 외엔 [MIN_TAIL_BYTES] 미만은 보류.
     */
    fun shouldSend(bytes: Int, isFinal: Boolean): Boolean {
        // A size of zero or less is never sent. A final tail needs only a third of the mid-block
        // minimum.
        if (bytes <= 0) return false
        return bytes >= if (isFinal) MIN_FINAL_BYTES else MIN_TAIL_BYTES
    }
}

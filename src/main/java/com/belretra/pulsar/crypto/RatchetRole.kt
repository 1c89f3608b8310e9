package com.belretra.pulsar.crypto

/** 세션에서 이 기기의 역할: 핸드셰이크를 시작한 쪽(INITIATOR) 또는 응답한 쪽(RESPONDER). */
enum class RatchetRole { INITIATOR, RESPONDER }

package com.belretra.pulsar.constitution

/**
 * 불변식 검사 결과.
 */
sealed class InvariantResult {
    /** 불변식을 만족한다. */
    data class Valid(val code: String) : InvariantResult()

    /** 헌법 위반이다. */
    data class Violation(val code: String, val message: String) : InvariantResult()
}

package com.belretra.pulsar.constitution

/** 보안 헌법이 order 순서대로 평가하는 불변식. */
interface SecurityInvariant {
    val code: String
    val title: String
    /**
     * Lower values run first, and results and rows follow this order.
     */
    val order: Int

    fun check(context: ConstitutionContext): InvariantResult
}

/*
 * A rule check result that is ok only when status equals one exact string.
 */
package com.belretra.pulsar.core

data class ConstitutionRuleState(
    val code: String,
    val title: String,
    val status: String,
    val detail: String,
) {
    val ok: Boolean get() = status == "준수"
}

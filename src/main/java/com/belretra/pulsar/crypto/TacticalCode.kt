package com.belretra.pulsar.crypto

import com.belretra.pulsar.i18n.AppLanguage

/**
 * One codebook row: [id] ("A1"), its one-byte [opcode] and the full sentence in every
 * [AppLanguage], in that enum's order.
 */
data class TacticalCode(
    val id: String,
    val opcode: Int,
    val sentences: List<String>,
) {
    /** Sentence in [language]; the first (Korean) one when the row has no column for it. */
    fun sentence(language: AppLanguage = AppLanguage.current): String =
        sentences.getOrElse(language.ordinal) { sentences.first() }

    /** The 2-byte wire reference in hex, opcode then check byte, e.g. "A1 FB". */
    fun token(): String =
        "%02X %02X".format(opcode and 0xff, (opcode xor TacticalCodebook.CHECK_XOR) and 0xff)
}

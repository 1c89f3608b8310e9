/*
 * Runs the key-by-key logic of a calculator screen that also works as a hidden entry point. press
 * turns the current expression and one key into the next expression, the text to show and an
 * action. When "=" is pressed on an expression equal to the secret formula, press reports
 * OPEN_PULSAR instead of a result. evaluate normalizes and tokenizes the text, then computes it
 * with BigDecimal; isSecret, displayFor and isValidSecret all build on it. The object keeps no
 * state, so the caller must pass the returned expression back in on the next press.
 */
package com.belretra.pulsar.advanced

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object CalculatorDisguise {
    /**
     * normalizeSecret also falls back to this formula when the stored value is blank.
     */
    const val DEFAULT_SECRET_FORMULA = "1982+0408"

    enum class Action {
        NONE,
        APPEND,
        EVALUATE,
        CLEAR,
        OPEN_PULSAR,
        ERROR
    }

    data class Result(
        val text: String,
        val value: BigDecimal?,
        val error: String = ""
    )

    data class Step(
        val expression: String,
        val display: String,
        val action: Action
    )

    fun press(
        current: String,
        key: String,
        secretFormula: String = DEFAULT_SECRET_FORMULA
    ): Step {
        val normalizedKey = key.trim()
        if (normalizedKey.isEmpty()) {
            return Step(current, displayFor(current, secretFormula), Action.NONE)
        }
        /**
         * AC/C resets to an empty expression. ⌫/DEL drops the last character and reports APPEND
         * even when nothing was removed.
         */
        return when (normalizedKey) {
            "AC", "C" -> Step("", "0", Action.CLEAR)
            "⌫", "DEL" -> Step(current.dropLast(1), displayFor(current.dropLast(1), secretFormula), Action.APPEND)
            "=" -> {
                // The secret check runs before evaluation, so a matching formula never shows its
                // numeric result; the expression is kept while the display is forced to "0".
                if (isSecret(current, secretFormula)) {
                    Step(current, "0", Action.OPEN_PULSAR)
                } else {
                    // A null result means malformed input and is shown as "오류" with ERROR.
                    // Division by zero instead returns a Result whose text is already "오류", so it
                    // is reported as EVALUATE.
                    val result = evaluate(current)
                    Step(
                        expression = current,
                        display = result?.text ?: "오류",
                        action = if (result == null) Action.ERROR else Action.EVALUATE
                    )
                }
            }
            else -> {
                // Operators are not checked against their neighbours here, so "1++" is appended
                // and only rejected later by evaluate.
                if (normalizedKey.length == 1 && "0123456789.+-×÷*/".contains(normalizedKey[0])) {
                    val insert = when (normalizedKey) {
                        "*" -> "×"
                        "/" -> "÷"
                        else -> normalizedKey
                    }
                    val next = current + insert
                    Step(next, displayFor(next, secretFormula), Action.APPEND)
                } else {
                    Step(current, displayFor(current, secretFormula), Action.NONE)
                }
            }
        }
    }

    fun isSecret(expression: String, secretFormula: String = DEFAULT_SECRET_FORMULA): Boolean {
        val typed = normalize(expression)
        val secret = normalize(secretFormula)
        // The match is on normalized text and must be exact, so "1982 + 0408" matches the default
        // but "1982+408" does not. A secret that cannot be evaluated never matches.
        if (typed.isEmpty() || secret.isEmpty() || typed != secret) return false
        return evaluate(typed)?.value != null
    }

    fun evaluate(expression: String): Result? {
        val cleaned = normalize(expression).removeSuffix("=")
        if (cleaned.isEmpty()) return null
        // Input starting with +, × or ÷, or ending in any operator, is rejected before tokenizing.
        if ("+×÷".contains(cleaned.first()) || "+-×÷".contains(cleaned.last())) return null

        val tokens = mutableListOf<String>()
        var index = 0
        // Each run of digits and dots becomes one number token and each operator becomes its own
        // token; any other character invalidates the whole expression.
        while (index < cleaned.length) {
            val char = cleaned[index]
            when {
                char.isDigit() || char == '.' -> {
                    val start = index
                    while (index < cleaned.length && (cleaned[index].isDigit() || cleaned[index] == '.')) index += 1
                    tokens.add(cleaned.substring(start, index))
                }
                "+-×÷".contains(char) -> {
                    tokens.add(char.toString())
                    index += 1
                }
                else -> return null
            }
        }
        if (tokens.isEmpty()) return null

        // First pass folds × and ÷; the second applies + and - left to right.
        val reduced = mutableListOf<String>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            if (token == "×" || token == "÷") {
                // left is the last reduced entry, so chains fold in order: "2×3×4" becomes 6, then
                // 24.
                val left = reduced.lastOrNull()?.toBigDecimalOrNull() ?: return null
                val right = tokens.getOrNull(i + 1)?.toBigDecimalOrNull() ?: return null
                // A zero divisor returns a Result with a null value rather than null, which lets
                // callers tell it apart from malformed input.
                if (token == "÷" && right.compareTo(BigDecimal.ZERO) == 0) return Result("오류", null, "0으로 나눌 수 없습니다")
                reduced.removeAt(reduced.lastIndex)
                // DECIMAL64 caps the quotient at 16 significant digits, so a non-terminating
                // quotient such as 1÷3 does not throw.
                val value = if (token == "×") left.multiply(right) else left.divide(right, MathContext.DECIMAL64)
                // The intermediate value is stored back as a plain string, so the second pass
                // parses it like any other token.
                reduced.add(value.stripTrailingZeros().toPlainString())
                i += 2
            } else {
                reduced.add(token)
                i += 1
            }
        }

        // reduced must alternate number, operator, number. For example, "2+3×4" becomes
        // ["2","+","12"], which gives 14.
        var total = reduced.firstOrNull()?.toBigDecimalOrNull() ?: return null
        var j = 1
        while (j < reduced.size) {
            val operator = reduced[j]
            val next = reduced.getOrNull(j + 1)?.toBigDecimalOrNull() ?: return null
            total = when (operator) {
                "+" -> total.add(next)
                "-" -> total.subtract(next)
                else -> return null
            }
            j += 2
        }
        // The text is rounded to 8 decimals HALF_UP, while value keeps full precision.
        return Result(format(total), total)
    }

    fun displayFor(expression: String, secretFormula: String = DEFAULT_SECRET_FORMULA): String {
        if (expression.isEmpty()) return "0"
        return if (isSecret(expression, secretFormula)) "0" else expression
    }

    fun normalizeSecret(raw: String): String {
        return normalize(raw).removeSuffix("=").ifEmpty { DEFAULT_SECRET_FORMULA }
    }

    fun isValidSecret(raw: String): Boolean {
        val formula = normalizeSecret(raw)
        // A formula that divides by zero gives a null value, so it counts as invalid.
        return evaluate(formula)?.value != null
    }

    private fun format(value: BigDecimal): String =
        value.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    private fun normalize(text: String): String =
        text
            .replace(" ", "")
            .replace("−", "-")
            .replace("–", "-")
            .replace("＊", "×")
            .replace("／", "÷")
            .replace("*", "×")
            .replace("/", "÷")
            .replace("\n", "")

    /**
     * Any parse failure, such as "1.2.3", "." or an operator token, becomes null.
     */
    private fun String.toBigDecimalOrNull(): BigDecimal? = runCatching { BigDecimal(this) }.getOrNull()
}

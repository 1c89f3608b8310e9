/*
 * Evaluates a list of security invariants against a ConstitutionContext in ascending order and
 * bundles the outcomes into a Verdict. validate records each verdict under one lock: it updates
 * the counters, the last verdict and a newest-first history capped at RECENT_LIMIT. validateWire
 * first inspects the real bytes with WireObserver, overrides the context's sealing, integrity and
 * clear-code flags with what it observed, then delegates to validate. rows and recentSummaries
 * read that shared state for display.
 */
package com.belretra.pulsar.constitution

import java.io.IOException
import kotlin.collections.ArrayDeque

/**
 * 보안 헌법 — 등록된 불변식을 순서대로 평가하고 최근 판정을 보관하는 검사기.
 */
class SecurityConstitution(
    private val rules: List<SecurityInvariant> = DEFAULT_RULES,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val CODE_OK = "CONSTITUTION_OK"
        const val HIGH_ASSURANCE_RANK = 3
        const val RECENT_LIMIT = 12

        val DEFAULT_RULES: List<SecurityInvariant> = listOf(
            E2eeAlwaysOnInvariant,
            SealedPayloadInvariant,
            HighAssuranceIdentityInvariant,
            NoPolicyDowngradeInvariant,
            MediaSessionInvariant,
            NoStaleKeyInvariant,
            FailClosedInvariant,
            NoPlaintextCodeInvariant,
        )
    }

    data class Verdict(
        val operation: String,
        val channel: ConstitutionChannel,
        val results: List<InvariantResult>,
        val atMillis: Long,
    ) {
        val violations: List<InvariantResult.Violation>
            get() = results.filterIsInstance<InvariantResult.Violation>()
        val ok: Boolean
            get() = violations.isEmpty()

        /**
         * Results are in rule order, so the code reported is that of the earliest failing rule;
         * with failures at the second and fifth rules, the second rule's code wins.
         */
        val code: String
            get() = violations.firstOrNull()?.code ?: CODE_OK

        val passed: Int
            get() = results.count { it is InvariantResult.Valid }

        val summary: String
            get() = if (ok) {
                "$CODE_OK · $passed/${results.size} 준수 · $operation"
            } else {
                "${violations.size}건 위반 · $code · ${violations.first().message}"
            }
    }

    private val lock = Any()
    private val recent = ArrayDeque<Verdict>()
    private var checkCount = 0
    private var violationCount = 0
    private var wireInspectionCount = 0
    private var last: Verdict? = null

    fun validate(context: ConstitutionContext): Verdict {
        // A rule that throws does not abort the pass; it becomes a Violation under its own code.
        // sortedBy is stable, so rules with equal order keep their list order.
        val results = rules.sortedBy { it.order }.map { rule ->
            runCatching { rule.check(context) }.getOrElse { error ->
                InvariantResult.Violation(
                    rule.code,
                    "규칙 실행 실패 · ${error.javaClass.simpleName}",
                )
            }
        }
        // The timestamp is taken after all rules have run.
        val verdict = Verdict(context.operation, context.channel, results, clock())

        synchronized(lock) {
            checkCount += 1
            if (!verdict.ok) {
                violationCount += 1
            }
            last = verdict
            // The history is newest first; once 12 verdicts are held, adding a 13th drops the
            // oldest from the end.
            recent.addFirst(verdict)
            while (recent.size > RECENT_LIMIT) {
                recent.removeLast()
            }
        }
        return verdict
    }

    val checks: Int
        get() = synchronized(lock) { checkCount }
    val violations: Int
        get() = synchronized(lock) { violationCount }
    val wireInspections: Int
        get() = synchronized(lock) { wireInspectionCount }
    val lastCode: String
        get() = synchronized(lock) { last?.code ?: "NOT_RUN" }
    val lastSummary: String
        get() = synchronized(lock) { last?.summary ?: "아직 검사 없음 · 8대 규칙 대기" }

    fun ruleCodes(): List<String> = rules.sortedBy { it.order }.map { it.code }

    /**
     * 전송/저장 직전 실제 바이트를 관찰해 봉인 여부를 확정하고 헌법을 평가한다.
     */
    @Throws(IOException::class)
    fun validateWire(
        wire: ByteArray?,
        code: String?,
        context: ConstitutionContext,
    ): Verdict {
        val facts = WireObserver.inspect(wire, code)
        // When bytes are present, the observed seal replaces the caller's claim. Integrity can
        // only drop: a caller's true becomes false if the wire is present but unsealed, and stays
        // as given when no wire was seen.
        val observed = context.copy(
            payloadSealed = if (facts.present) facts.sealed else context.payloadSealed,
            integrityOk = context.integrityOk && (!facts.present || facts.sealed),
            wireInspected = true,
            codeInClear = facts.codeInClear,
        )
        val verdict = validate(observed)
        // This count is taken in a separate locked block after validate, so a reader in between
        // can see checks already raised while wireInspections is not yet raised.
        synchronized(lock) { wireInspectionCount += 1 }
        return verdict
    }

    /** 와이어를 관찰만 하며 헌법 평가나 검사 횟수 집계는 하지 않는다. */
    @Throws(IOException::class)
    fun inspectWire(wire: ByteArray?, code: String?): WireFacts =
        WireObserver.inspect(wire, code)

    data class RuleRow(
        val code: String,
        val title: String,
        val status: String,
        val detail: String,
    )

    fun rows(): List<RuleRow> = synchronized(lock) {
        val snapshot = last
        rules.sortedBy { it.order }.map { rule ->
            val result = snapshot?.results?.getOrNull(
                rules.sortedBy { it.order }.indexOf(rule),
            )
            when (result) {
                is InvariantResult.Valid -> RuleRow(
                    rule.code,
                    rule.title,
                    "준수",
                    "마지막 검사 통과",
                )
                is InvariantResult.Violation -> RuleRow(
                    rule.code,
                    rule.title,
                    "위반",
                    result.message,
                )
                null -> RuleRow(
                    rule.code,
                    rule.title,
                    "대기",
                    "아직 검사 없음",
                )
            }
        }
    }

    fun recentSummaries(): List<String> = synchronized(lock) {
        // Only the six newest of the up to twelve stored verdicts are shown.
        recent.take(6).map { verdict ->
            val mark = if (verdict.ok) "✓" else "✗"
            "$mark ${verdict.channel.label} · ${verdict.operation} · ${verdict.code}"
        }
    }
}

/*
 * Exercises an enclave guard from two buttons and writes results to a status line and the shared
 * log. Binding turns any exception into null and a fallback message. The comparison builds a
 * 32-byte buffer and checks it against an equal copy and then a changed copy. It then zeroizes
 * both and reports the guard's counters.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.crypto.HardwareEnclaveGuard

/** 결속 / 상수 시간 비교 — StrongBox enclave, CT compare, zeroization. */
internal class EnclaveRow(
    private val scope: ColumnScope,
    private val enclave: HardwareEnclaveGuard,
    private val enclLine: MutableState<String>,
    private val log: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        SmallRow(
            "StrongBox 결속" to remember(scope, enclave) {
                {
                    val attestation = runCatching { enclave.bind() }.getOrNull()
                    enclLine.value = attestation?.detail ?: "결속 실패 · TEE 폴백"
                    log.value = "🔐 ${enclLine.value}"
                }
            },
            "상수 시간 비교" to remember(enclave) {
                {
                    // Byte i is i*7+1, so a starts 1, 8, 15. b is a separate copy, so changing it
                    // leaves a intact.
                    val a = ByteArray(32) { (it * 7 + 1).toByte() }
                    val b = a.copyOf()
                    val same = enclave.constantTimeEquals(a, b)
                    // b[0] becomes 2 against a[0] of 1, so a correct comparison now returns false,
                    // which is shown as rejected.
                    b[0]++
                    val diff = enclave.constantTimeEquals(a, b)
                    enclave.zeroize(a, b)
                    // The counters are read after zeroize, so they include whatever this round
                    // changed.
                    enclLine.value = "일치 ${if (same) "OK" else "FAIL"} · 불일치 ${if (!diff) "거부" else "FAIL"} · " +
                        "연산 ${enclave.comparisonOps} · 소거 ${enclave.zeroized}"
                    log.value = "🔐 ${enclLine.value}"
                }
            },
        )
    }
}

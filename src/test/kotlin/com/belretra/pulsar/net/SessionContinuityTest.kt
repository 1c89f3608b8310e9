/*
 * Checks that StaleGuard still calls fingerprint fp-500 a duplicate after 513 fresh entries, when
 * it is replayed under sequence 514. The check runs through both observe and accept.
 */
package com.belretra.pulsar.net

import com.belretra.pulsar.net.SessionContinuity.StaleGuard.Verdict
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionContinuityTest {
    @Test
    fun aFingerprintSeenBeforeTheHistoryWasTrimmedIsStillADuplicate() {
        val commit = SessionContinuity.StaleGuard()
        val accept = SessionContinuity.StaleGuard()
        // Each pass uses a new sequence and a new fingerprint, so every pass must be FRESH.
        for (sequence in 1L..513L) {
            assertEquals(Verdict.FRESH, commit.commit(1, sequence, "fp-$sequence"))
            assertEquals(Verdict.FRESH, accept.accept(1, sequence, "fp-$sequence"))
        }
        // the same frame again under a new sequence number
        assertEquals(Verdict.DUPLICATE, commit.observe(1, 514, "fp-500"))
        assertEquals(Verdict.DUPLICATE, accept.accept(1, 514, "fp-500"))
    }
}

/*
 * Checks two things in PinGate: the lockout after wrong PINs, and its refusal of a decoy PIN equal
 * to the burn PIN. An injected clock lets the waits pass without sleeping.
 */
package com.belretra.pulsar.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinGateTest {
    @Test
    fun wrongPinsLockOutUntilTheWaitPassesEvenForTheRealPin() {
        // The clock lambda reads this var, so adding to it moves PinGate's time forward.
        var now = 1_000_000L
        val gate = PinGate(PinGate.MemoryStore(), clock = { now })
        assertEquals(PinGate.Result.NEED_SETUP, gate.verify("123456"))
        gate.setPin("123456")

        assertEquals(PinGate.Result.WRONG, gate.verify("000000"))
        assertEquals(PinGate.Result.WRONG, gate.verify("000000"))
        // The first two failures give WRONG. From the third on, each failure locks, and the wait
        // doubles: 1 s, then 2 s.
        assertEquals(PinGate.Result.LOCKED, gate.verify("000000"))   // third failure: 1 s wait
        assertEquals(PinGate.Result.LOCKED, gate.verify("123456"))   // the real PIN waits too
        // Nothing has moved the clock since the lock, so the whole 1 s remains.
        assertEquals(1_000L, gate.remainingLockMillis())

        now += 1_000L
        assertEquals(PinGate.Result.LOCKED, gate.verify("000000"))   // fourth failure: 2 s wait
        assertEquals(2_000L, gate.remainingLockMillis())
        now += 2_000L
        assertEquals(PinGate.Result.OK, gate.verify("123456"))
        assertEquals(PinGate.Result.WRONG, gate.verify("000000"))    // count cleared by the real PIN
    }

    @Test
    fun aDecoyPinEqualToTheBurnPinIsRefusedSoTheBurnPinStillBurns() {
        val gate = PinGate(PinGate.MemoryStore())
        gate.setPin("123456")
        gate.setBurnPin("999000")
        // The refusal is reported as false, and the burn PIN keeps its BURN result.
        assertFalse(gate.setDecoyPin("999000"))
        assertEquals(PinGate.Result.BURN, gate.verify("999000"))
    }
}

package com.belretra.pulsar.crypto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShamirSecretSharingTest {
    @Test
    fun thresholdSharesRecoverTheSecretAndFewerDoNot() {
        val secret = "출구 막힘 · rally B".toByteArray(Charsets.UTF_8)
        val shares = ShamirSecretSharing.split(secret, 3, 5)
        // any 3 of 5, in any order, and all 5 recover it
        assertTrue(ShamirSecretSharing.combine(listOf(shares[4], shares[0], shares[2])).contentEquals(secret))
        assertTrue(ShamirSecretSharing.combine(shares).contentEquals(secret))
        // 2 shares interpolate a different line: the secret does not come out
        assertFalse(ShamirSecretSharing.combine(shares.take(2)).contentEquals(secret))
        assertFalse(shares.any { it.value.contentEquals(secret) })
    }
}

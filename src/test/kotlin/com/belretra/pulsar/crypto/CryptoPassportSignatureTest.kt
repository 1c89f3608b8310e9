package com.belretra.pulsar.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoPassportSignatureTest {
    private val passport = CryptoPassport()

    @Test
    fun ed25519PassportVerifiesAndRejectsTamperingAndForeignKeys() {
        val issued = passport.issue("DEVICE-1")
        assertEquals(128, issued.signatureHex.length)                 // 64-byte Ed25519 signature
        assertTrue(passport.verifyWire(passport.registerExport(issued)).ok)

        // tampered body: upgraded trust grade under the same signature
        assertEquals("SIGNATURE_MISMATCH", passport.verify(issued.copy(trust = "A", strongBox = true)).code)
        // another device's key presented with this signature
        val other = MlsGroupSpace.hex(SignatureVerifier.generate().publicKey)
        assertFalse(passport.verify(issued.copy(publicKeyHex = other)).ok)
        // malformed key and signature bytes are rejected, not thrown
        assertFalse(passport.verify(issued.copy(publicKeyHex = "0aff")).ok)
        assertFalse(passport.verify(issued.copy(signatureHex = issued.signatureHex.drop(2))).ok)
    }
}

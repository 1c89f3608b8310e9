/*
 * Checks MeshRepository when secret storage fails. The invite code and a room alias written
 * through one instance are read back by a new instance over the same context. The repository also
 * reports that the invite code sits in plaintext.
 */
package com.belretra.pulsar.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshRepositorySecureFallbackTest {
    @Test
    fun withoutAKeystoreSecretsFallBackToPlainPrefsAndReadBack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric has no AndroidKeyStore: SecurePrefs.put throws and the plaintext copy is kept
        val repo = MeshRepository(ctx)
        repo.inviteCode = "K7Q2-M9XD"
        assertTrue(repo.saveRoomAlias("grp-alpha", "작전반"))
        assertTrue(repo.inviteCodeStoredInPlaintext())

        // A second instance shows the values came from storage, not from the first object's
        // memory.
        val reopened = MeshRepository(ctx)
        assertEquals("K7Q2-M9XD", reopened.inviteCode)
        assertEquals("작전반", reopened.roomAlias("grp-alpha"))
        assertEquals("작전반", reopened.seedRooms().first { it.id == "grp-alpha" }.name)
    }
}

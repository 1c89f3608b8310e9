/*
 * Checks that PttSettingsStore keeps settings across a save. A fresh Robolectric context loads
 * PttSettings.DEFAULT, and a copy changed through six with* calls loads back equal after it is
 * saved.
 */
package com.belretra.pulsar.advanced

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PttSettingsStoreTest {
    @Test
    fun savedSettingsLoadBackUnchanged() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // This runs before any save, so it checks what load gives when nothing is stored yet.
        assertEquals(PttSettings.DEFAULT, PttSettingsStore.load(context))

        val changed = PttSettings.DEFAULT.withMode(PttSettings.Mode.TOGGLE)
            .withPosition(PttSettings.Position.RIGHT_BOTTOM).withLook(PttSettings.Look.STEALTH)
            .withVolumeKey(true).withAutoPlay(false).withSpeakerMode(false)
        PttSettingsStore.save(context, changed)

        assertEquals(changed, PttSettingsStore.load(context))
    }
}

package com.belretra.pulsar.p2p

import com.belretra.pulsar.net.RelayProSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The STUN servers a call asks come from the settings; `exclusive` keeps the public ones out. */
class IcePathManagerTest {
    @Test
    fun anExclusiveStunSettingIsTheOnlyServerAsked() {
        val ice = IcePathManager()
        ice.applyProSettings(RelayProSettings(stunHost = "127.0.0.1", stunPort = 3479, exclusive = true))
        assertEquals(listOf(IcePathManager.Endpoint("127.0.0.1", 3479)), ice.stunServers)
        ice.applyProSettings(RelayProSettings(stunHost = "127.0.0.1", stunPort = 3479))
        assertEquals(IcePathManager.Endpoint("127.0.0.1", 3479), ice.stunServers.first())
        assertTrue(ice.stunServers.containsAll(IcePathManager.DEFAULT_STUN_SERVERS))
    }
}

package com.belretra.pulsar

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowAudioRecord
import standin.StandInServer

/**
 * Base of the vault tests: the relay stand-in for this JVM's phones, the vault opened from
 * MainActivity, second phones, and their mesh and relay stopped after each test.
 */
abstract class VaultPhones {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val ctx: Application = ApplicationProvider.getApplicationContext()
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    protected lateinit var server: StandInServer
    protected lateinit var app: AppDriver
    /** Phones whose mesh and relay a test started; the in-process Nearby registry outlives a test. */
    protected val phones = mutableListOf<PulsarViewModel>()

    @Before
    fun startStandIn() {
        server = StandInServer.start(0).also { it.trustInThisJvm() }
        useRelayStandIn(ctx, server)
    }

    @After
    fun stopPhones() {
        ShadowAudioRecord.clearSource()
        phones.forEach { it.relay.stop(); it.transport.shutdown() }
        // Their last state posts run here: Compose's UI dispatcher must not be left with work the next test never runs.
        if (::app.isInitialized) app.settle(1_000)
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
    }

    /** MainActivity launched and the vault opened with a first PIN. */
    protected fun vault(launched: AppDriver = AppDriver.launch(compose)): AppDriver =
        launched.openVault().also { app = it; phones += it.viewModel }

    /** The vault open on a new room that a second phone joined (its relay on the stand-in when [relay]). */
    protected fun roomWithPeer(relay: Boolean = true): PulsarViewModel {
        vault().click("＋ 새 대화방")
        return app.joinedPhone(app.viewModel.state.value.inviteCode, if (relay) server else null).also { phones += it }
    }
}

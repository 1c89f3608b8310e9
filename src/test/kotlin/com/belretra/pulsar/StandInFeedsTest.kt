package com.belretra.pulsar

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import javax.net.ssl.HttpsURLConnection

/** The radio directory, a station's stream and the alert feeds, from MainActivity, against the local stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class StandInFeedsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Taken at construction, before trustInThisJvm runs, so stop() can restore it for later tests.
     */
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var server: StandInServer

    @Before
    fun pointTheAppAtTheStandIn() {
        server = StandInServer.start(0).also { it.trustInThisJvm() }
        ctx.getSharedPreferences("pulsar_prefs", 0).edit().putString("radio_directory_servers", server.baseUrl())
            .putString("radio_stream_urls", server.fixedStreamsSetting()).commit()
        ctx.getSharedPreferences("pulsar_disaster_feed", 0).edit()
            .putString("extra_rss_url", server.rssUrl()).putString("nws_url", server.nwsUrl()).commit()
    }

    @After
    fun stop() {
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
    }

    /** Picks a 국내 station from the radio sheet with radio mode on; the one player made is on [streamUrl]. */
    private fun playFromTheRadioSheet(station: String, streamUrl: String): AppDriver {
        val stream = DataSource.toDataSource(ctx, Uri.parse(streamUrl))
        // Registered so Robolectric's MediaPlayer can prepare this source, as a 30,000 ms stream.
        ShadowMediaPlayer.addMediaInfo(stream, ShadowMediaPlayer.MediaInfo(30_000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Every player created from here on is collected, so the check can insist on exactly one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        val app = AppDriver.launch(compose).passSplash()
        app.click("공개 라디오\nPUBLIC RADIO").click("라디오 모드 OFF").click("🇰🇷 국내").click(station)
        app.waitUntil { app.viewModel.state.value.radio.playbackMode == "STREAM" }.settle()

        // single fails on zero or several players, and that player's data source must be the
        // expected stream.
        assertEquals(stream, shadowOf(players.single()).dataSource)
        return app
    }

    @Test
    fun directoryStationFromTheRadioSheetPlaysTheStandInStream() {
        // KBS 1Radio: the most-clicked working "KBS" station in KR that the stand-in holds.
        val app = playFromTheRadioSheet("KBS 1라디오", server.streamUrl("9b3f1c2e-0001-4d6a-9e51-3a1f5b7c0001"))
        assertEquals("127.0.0.1", app.viewModel.state.value.radio.resolvedHost)
        assertTrue(app.texts().toString(), app.shows("공개 스트림"))
    }

    @Test
    fun fixedStreamStationPlaysWhereTheStreamSettingPoints() {
        playFromTheRadioSheet("TBS 교통방송 FM 95.1", server.streamUrl("tbs"))
    }

    private fun AppDriver.refreshFeed(): AppDriver {
        // Remembers the last sync time; the wait ends when it changes, or at once when the feed is
        // off, since then no sync is expected.
        val before = viewModel.state.value.disaster.lastSyncMillis
        viewModel.refreshDisasterAlerts()
        return waitUntil { viewModel.state.value.disaster.lastSyncMillis != before || !viewModel.state.value.disaster.enabled }.settle()
    }

    private fun AppDriver.feedOn(): AppDriver {
        // The list sheet opens from the banner only, so the first switch-on goes through the ViewModel.
        viewModel.toggleDisasterFeed()
        return refreshFeed()
    }

    @Test
    fun refreshShowsTheStandInAlertsAndTheHighestAsTheBanner() {
        val app = AppDriver.launch(compose).passSplash().feedOn()

        // The banner is the highest alert; clicking it opens the list with the other four, five in
        // all as the status line says.
        val banner = "[공식 RSS] [행정안전부] 호우경보 발령"
        assertTrue(app.texts().toString(), app.shows(banner))
        app.click(banner)
        listOf("[공식 RSS] [기상청] 강풍주의보", "[공식 RSS] [기상청] 대설경보", "[공식 RSS] [기상청] 지진 정보", "[NOAA/NWS] Flood Warning")
            .forEach { assertTrue(app.texts().toString(), app.shows(it)) }
        assertEquals("공식 피드 5건 · 동기화 완료", app.viewModel.state.value.disaster.lastResult)
    }

    @Test
    fun feedOffAndFailingFeedKeepTheCachedAlertsAndSayWhy() {
        val app = AppDriver.launch(compose).passSplash().feedOn()
        val cached = app.viewModel.state.value.disaster.alerts
        // With the feed off a refresh reports offline and leaves the five cached alerts unchanged.
        app.click("[공식 RSS] [행정안전부] 호우경보 발령").click("끄기").click("갱신").settle()
        app.waitUntil { app.viewModel.state.value.disaster.lastResult.startsWith("오프라인") }.settle()
        assertEquals(cached, app.viewModel.state.value.disaster.alerts)
        assertTrue(app.texts().toString(), app.shows("오프라인 · 캐시 5건"))

        server.close() // the feeds' host goes down
        // Back on, the refresh fails against the closed server, yet the cached ids and the banner
        // survive and the status says the sync failed.
        app.click("켜기").refreshFeed()
        assertEquals(cached.map { it.id }, app.viewModel.state.value.disaster.alerts.map { it.id })
        assertEquals(cached.first(), app.viewModel.state.value.disaster.banner)
        assertTrue(app.viewModel.state.value.disaster.lastResult, app.viewModel.state.value.disaster.lastResult.startsWith("동기화 실패 · "))
    }
}

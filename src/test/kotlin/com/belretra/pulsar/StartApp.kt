package com.belretra.pulsar

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command here (not one of the tests: `mvn test` skips this class by its name):
 *
 *     build/start.sh          (= mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false)
 *
 * Launches MainActivity in Robolectric, lets each screen settle, prints its texts and writes a PNG
 * of it to target/screens/: the splash, the cosmic decoy screen (after the first-run permission
 * notice), and the vault frame after a first PIN is set and entered (PIN from -Dpulsar.pin).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val dir = File(System.getProperty("pulsar.screens") ?: "target/screens")

    private fun show(app: AppDriver, name: String) {
        val png = app.screenshot(File(dir, "$name.png"))
        println("\n── $name ── ${png.path}")
        app.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    @Test
    fun start() {
        val pin = System.getProperty("pulsar.pin") ?: "123456"
        val app = AppDriver.launch(compose, onboarded = false).settle(1_000L)
        show(app, "1-splash")
        app.passSplash()
        show(app, "2-decoy-first-run")
        if (app.shows("나중에")) app.click("나중에")
        show(app, "3-decoy")
        // The decoy's hidden unlock: its hydrogen-line label opens the PIN sheet.
        app.click("1420.4 MHz").keys(pin).keys(pin)
        app.click("1420.4 MHz").keys(pin)
        show(app, "4-vault")
    }
}

package com.belretra.pulsar

import org.robolectric.android.controller.ActivityController
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrace
import com.belretra.pulsar.data.MeshRepository
import com.belretra.pulsar.net.RelayProSettings
import standin.StandInServer
import java.io.File
import java.time.Duration

/**
 * Drives MainActivity under Robolectric: runs Compose's clock (frames, effect delays) and the main
 * looper's clock (ViewModel coroutines) together in virtual time, reads the texts Compose shows
 * from its semantics tree and clicks nodes through their semantics OnClick action.
 */
class AppDriver private constructor(val controller: ActivityController<MainActivity>, private val compose: ComposeTestRule) {
    val activity: MainActivity get() = controller.get()

    val viewModel: PulsarViewModel get() = ViewModelProvider(activity)[PulsarViewModel::class.java]

    /** Runs the main looper for [millis] of virtual time (frames, delays, animations). */
    fun settle(millis: Long = 200L): AppDriver {
        var left = millis
        // In steps, so effects and ViewModel coroutines take turns as they would on a device.
        while (left > 0) {
            val step = minOf(left, 100L)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        ShadowTrace.reset()
        return this
    }

    /** Settles until [done] holds (work on other threads, such as a feed refresh, included). */
    fun waitUntil(tries: Int = 100, done: () -> Boolean): AppDriver {
        repeat(tries) {
            if (done()) return settle()
            settle(100L)
            Thread.sleep(20L)
        }
        error("still waiting; on screen: ${texts()}")
    }

    /** Lets the splash run out (3 s hold + fade). */
    fun passSplash(): AppDriver = settle(4_000L)

    /** The root views of the windows on screen (the activity's and any dialog's). */
    private fun windowViews(): List<View> {
        @Suppress("UNCHECKED_CAST")
        return runCatching {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
        }.getOrDefault(emptyList()).ifEmpty { listOf(activity.window.decorView) }
    }

    private fun composeRoots(): List<RootForTest> = windowViews().mapNotNull { findRoot(it) }

    private fun findRoot(v: View): RootForTest? {
        if (v is RootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flatten(it) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    /** Every text on screen, in every window (activity and dialogs). */
    fun texts(): List<String> = composeRoots().flatMap { r -> flatten(r.semanticsOwner.unmergedRootSemanticsNode).flatMap { it.texts() } }

    fun shows(text: String): Boolean = texts().any { it == text }

    fun showsPart(part: String): Boolean = texts().any { part in it }

    private fun node(text: String): Pair<RootForTest, SemanticsNode> =
        composeRoots().asReversed().firstNotNullOfOrNull { r ->
            flatten(r.semanticsOwner.rootSemanticsNode).lastOrNull { n ->
                SemanticsActions.OnClick in n.config && text in n.texts()
            }?.let { r to it }
        } ?: error("no clickable \"$text\" on screen: ${texts()}")

    /** Clicks the clickable node that shows [text] (the topmost window first). */
    fun click(text: String): AppDriver {
        node(text).second.config[SemanticsActions.OnClick].action!!.invoke()
        return settle()
    }

    /** Types [value] into the text field that shows [label] (its placeholder or its text). */
    fun type(label: String, value: String): AppDriver {
        composeRoots().asReversed().firstNotNullOf { r ->
            flatten(r.semanticsOwner.rootSemanticsNode).lastOrNull { n ->
                SemanticsActions.SetText in n.config && (label in n.texts() || n.config.getOrNull(SemanticsProperties.EditableText)?.text == label)
            }
        }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        return settle()
    }

    /** Scrolls the first scrollable area on screen until the node that shows [text] is at its top. */
    fun scrollTo(text: String): AppDriver {
        val target = composeRoots().firstNotNullOf { r -> flatten(r.semanticsOwner.unmergedRootSemanticsNode).firstOrNull { text in it.texts() } }
        val area = composeRoots().firstNotNullOf { r -> flatten(r.semanticsOwner.rootSemanticsNode).firstOrNull { SemanticsActions.ScrollBy in it.config } }
        return scrollBy(target.positionInRoot.y - area.positionInRoot.y)
    }

    /** Scrolls the first scrollable area on screen by [px] (its content moves up). */
    fun scrollBy(px: Float): AppDriver {
        composeRoots().firstNotNullOf { r -> flatten(r.semanticsOwner.rootSemanticsNode).firstOrNull { SemanticsActions.ScrollBy in it.config } }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, px)
        return settle()
    }

    /** Whether an image with content description [description] is on screen. */
    fun showsImage(description: String): Boolean = composeRoots().any { r ->
        flatten(r.semanticsOwner.unmergedRootSemanticsNode).any { description in (it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) }
    }

    /** Types [digits] on a key pad whose keys are clickable single characters. */
    fun keys(digits: String): AppDriver {
        digits.forEach { click(it.toString()) }
        return this
    }

    /**
     * Presses the node that shows [text] for [holdMillis] with real touch events, and on until
     * [until] holds, sliding [dragX] px sideways before the release.
     */
    fun hold(text: String, holdMillis: Long, dragX: Float = 0f, until: () -> Boolean = { true }): AppDriver {
        val (root, n) = composeRoots().firstNotNullOf { r ->
            flatten(r.semanticsOwner.unmergedRootSemanticsNode).firstOrNull { text in it.texts() }?.let { r to it }
        }
        val view = root as View
        val c = n.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        settle(holdMillis)
        waitUntil(done = until)
        if (dragX != 0f) view.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMillis, MotionEvent.ACTION_MOVE, c.x + dragX, c.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMillis, MotionEvent.ACTION_UP, c.x + dragX, c.y, 0))
        return settle()
    }

    /** Draws the activity window, and a dialog window above it centred over a dimmed backdrop, into a PNG. */
    fun screenshot(file: File): File {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        windowViews().filter { it !== root && it.isShown && it.width > 0 }.forEach { dialog ->
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /** MainActivity's ViewModels of earlier launches: the in-process Nearby registry outlives a test, so their mesh stops before the next launch. */
        private val earlier = mutableListOf<PulsarViewModel>()

        /**
         * Starts MainActivity. [onboarded] marks the first-run permission notice as seen, so the
         * screens under test are not covered by its dialog.
         */
        fun launch(compose: ComposeTestRule, onboarded: Boolean = true, intent: Intent? = null): AppDriver {
            earlier.forEach { it.relay.stop(); it.transport.shutdown() }
            earlier.clear()
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            if (onboarded) ctx.getSharedPreferences("pulsar_prefs", 0).edit().putBoolean("perm_onboarded", true).commit()
            // Compose traces every frame; Robolectric would keep each section in memory.
            ShadowTrace.setEnabled(false)
            // AndroidViewModelFactory keeps the Application it first saw in a static field, and
            // each Robolectric test has its own Application (and its own prefs files).
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // The splash and the decoy scope animate without end: their frames run only when the
            // test's clock moves.
            compose.mainClock.autoAdvance = false
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup(), compose).settle()
                .also { driver -> runCatching { driver.viewModel }.onSuccess { earlier += it } }
        }
    }
}

/** A second phone in this JVM: the app's own PulsarViewModel over storage of its own. */
class OtherPhone(base: Context, private val name: String = "other") : Application() {
    init { attachBaseContext(base) }
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("${this.name}-$name", mode)
}

/** Points [phone]'s relay (its pro relay setting) at the stand-in and gives the device an internet connection. */
fun useRelayStandIn(phone: Context, server: StandInServer) {
    MeshRepository(phone).proRelay = RelayProSettings(relayBaseUrl = server.baseUrl(), stunHost = "127.0.0.1", stunPort = server.stunPort(), exclusive = true)
    val cm = phone.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Sets a first PIN through the decoy's hidden sheet, then opens the vault with it. */
fun AppDriver.openVault(pin: String = "135790"): AppDriver {
    passSplash().click("1420.4 MHz").keys(pin).keys(pin)
    return click("1420.4 MHz").keys(pin)
}

/**
 * A second phone that joined [code] and is linked to this one over the Nearby stand-in; its relay
 * uses [server], or stays off without one.
 */
fun AppDriver.joinedPhone(code: String, server: StandInServer?, name: String = "other"): PulsarViewModel {
    val ctx = ApplicationProvider.getApplicationContext<Application>()
    val other = PulsarViewModel(OtherPhone(ctx, name).also { if (server != null) useRelayStandIn(it, server) })
    other.startLinksBody()
    if (server == null) other.relay.stop()
    assertTrue(other.joinRoom(code))
    // The side that asked is told the other's advertised id, the other side the asker's callsign.
    val names = other.transport.identity.current().let { setOf(it.advertiseId, it.callsign) }
    waitUntil { viewModel.state.value.links.any { it.name in names } && other.state.value.links.isNotEmpty() }
    return other
}

/** What the microphone is fed: [tone] once; [spoken] once the recorder has read all of it. */
class Speech(val tone: ByteArray) {
    @Volatile var cursor = 0
    val spoken: Boolean get() = cursor >= tone.size
}

/** Grants the microphone and feeds it [seconds] of a 440 Hz tone (8 kHz, 16-bit) once, at the pace a microphone gives it. */
fun speakIntoTheMicrophone(seconds: Double = 1.5): Speech {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    val tone = ByteArray((8_000 * seconds).toInt() * 2).also { pcm ->
        for (i in 0 until pcm.size / 2) {
            val v = (6000 * kotlin.math.sin(2 * Math.PI * 440 * i / 8000.0)).toInt()
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
    }
    val speech = Speech(tone)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val n = minOf(sizeInBytes, tone.size - speech.cursor)
            tone.copyInto(audioData, offsetInBytes, speech.cursor, speech.cursor + n)
            speech.cursor += n
            Thread.sleep(n / 16L)
            return n
        }
    })
    return speech
}

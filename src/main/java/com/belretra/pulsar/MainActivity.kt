/*
 * Hosts the app's single screen and routes platform events into PulsarViewModel: invite deep
 * links, hardware and volume keys, NFC tag IDs and battery percentage all go through viewModel(),
 * which caches the instance and retries creation while it is null. onCreate builds the ViewModel
 * first, then sets either the Pulsar UI or a copyable error screen, then requests permissions and
 * takes any launch invite link. onStart and onStop pair stream ownership, the relay service and
 * the battery receiver, and onResume and onPause pair NFC reader mode. Nearly every platform call
 * sits in its own runCatching, so one failing step is logged and the rest still run.
 */
package com.belretra.pulsar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.belretra.pulsar.core.InviteLink
import com.belretra.pulsar.service.PulsarRelayService
import com.belretra.pulsar.ui.PulsarRoot
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    /**
     * Null when ViewModelProvider threw; viewModel() fills it in on a later successful attempt.
     */
    private var pulsarViewModel: PulsarViewModel? = null

    /** 초기화 실패 원인 — 안내 화면에 표시. */
    private var startupFailure: String? = null
    /**
     * Null on devices without NFC or if the lookup threw, in which case onResume skips reader mode
     * entirely.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Guards against double registration and double unregistration, since both onStop and
     * onDestroy call unregisterBatteryReceiver.
     */
    private var batteryRegistered = false

    /** 마지막 적용 상태 — onResume에서 재적용. */
    @Volatile private var lastCaptureBlocked: Boolean = false

    /**
     * Converts the raw level to a percentage, e.g. level 45 with scale 50 gives 45 * 100 / 50 =
     * 90; a missing level (-1) or a zero scale is dropped rather than divided.
     */
    private val batteryReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            runCatching {
                val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                if (level >= 0 && scale > 0) viewModel()?.updateBattery(level * 100 / scale)
            }.onFailure { Log.e(TAG, "배터리 브로드캐스트 처리 실패", it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so that, with the setting on, FLAG_SECURE is already present when
        // the first frame is drawn.
        runCatching { applyScreenCapturePolicy(captureBlockedBySetting()) }   // 화면 캡처 차단 정책
            .onFailure { Log.e(TAG, "화면 캡처 정책 초기화 실패", it) }

        nfcAdapter = runCatching { NfcAdapter.getDefaultAdapter(this) }.getOrNull()
        runCatching { enableEdgeToEdge() }
            .onFailure { Log.e(TAG, "edge-to-edge 설정 실패", it) }

        // ViewModel 생성 — 실패하면 startupFailure에 원인 저장.
        pulsarViewModel = runCatching {
            // On failure the cause text is kept in startupFailure, which decides below whether the
            // normal UI or ErrorScreen is shown.
            ViewModelProvider(this)[PulsarViewModel::class.java]
        }.onFailure { e ->
            startupFailure = describe(e)
            Log.e(TAG, "PulsarViewModel 생성 실패 — 안내 화면으로 대체", e)
        }.getOrNull()
        val vm = pulsarViewModel

        // Compose 화면 구성 실패 시 안내 화면으로 대체.
        runCatching {
            // Copied into a local so the composable lambda sees the value as it was at this point
            // in onCreate.
            val failure = startupFailure
            setContent { if (failure != null) ErrorScreen(message = failure) else PulsarScreen(viewModel = vm) }
        }.onFailure { e: Throwable ->
            Log.e(TAG, "Compose 화면 구성 실패 — 안내 화면으로 대체", e)
            // A ViewModel failure is preferred over the Compose error, because that earlier
            // failure is the more likely root cause.
            val msg = startupFailure ?: describe(e)
            runCatching {
                setContent { ErrorScreen(message = msg) }
            }
        }

        // 온보딩을 마친 기기에서만 런타임 권한을 재확인한다.
        runCatching {
            val sp = getSharedPreferences("pulsar_prefs", MODE_PRIVATE)
            // Only after onboarding; on API 33+ this batch also includes POST_NOTIFICATIONS.
            if (sp.getBoolean("perm_onboarded", false)) requestRuntimePermissions()
            // Android 13+ 알림 권한은 1회만 자동 요청.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // The flag is written before the dialog is shown, so the automatic prompt happens
                // once even if the user dismisses it, and it uses request code 1002 rather than
                // REQUEST_CODE.
                if (!granted && !sp.getBoolean("notif_asked_v340", false)) {
                    sp.edit().putBoolean("notif_asked_v340", true).apply()
                    androidx.core.app.ActivityCompat.requestPermissions(
                        this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1002,
                    )
                }
            }
        }.onFailure { Log.e(TAG, "권한 요청 실패", it) }

        // 콜드 스타트로 들어온 초대 링크 처리.
        runCatching { consumeInviteIntent(intent) }
            .onFailure { Log.e(TAG, "초대 링크 처리 실패", it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest link, not the launch
        // one.
        runCatching { setIntent(intent) }
        runCatching { consumeInviteIntent(intent) }
            .onFailure { Log.e(TAG, "새 초대 링크 처리 실패", it) }
    }

    /**
     * Drops blank data and any URI equal to handledInviteUri, e.g. the same link redelivered after
     * recreation returns at the first check.
     */
    private fun consumeInviteIntent(intent: Intent?) {
        val uriStr = intent?.dataString?.trim().orEmpty()
        if (uriStr.isEmpty() || uriStr == viewModel()?.handledInviteUri) return
        // VIEW 액션 + 초대 링크 형식에 맞는 URI만 소비한다.
        if (intent?.action != Intent.ACTION_VIEW) return
        if (!InviteLink.matches(uriStr)) {
            Log.w(TAG, "초대 링크가 아닌 VIEW 인텐트 · ${uriStr.take(64)}")
            return
        }
        // Recorded in the ViewModel, which outlives a rotation: a recreated activity does not take
        // the same link again, while a restarted process (a new ViewModel) still does.
        viewModel()?.run { handledInviteUri = uriStr; handleInviteDeepLink(uriStr) }
    }

    override fun onStart() {
        runCatching { super.onStart() }
        // Takes stream ownership before the relay service is started; onStop hands it back with
        // false.
        runCatching { PulsarRelayService.syncStreamOwnership(this, true) }
            .onFailure { Log.w(TAG, "스트림 소유권 전환 실패 · 무시", it) }
        runCatching { PulsarRelayService.start(this) }
            .onFailure { Log.w(TAG, "릴레이 서비스 시작 실패 · 무시", it) }
        // When viewModel() returns null the whole chain is skipped and nothing is logged here.
        viewModel()?.run { runCatching { onEnterForeground() } }
            ?.onFailure { Log.e(TAG, "포그라운드 전환 실패", it) }
        runCatching { registerBatteryReceiver() }
            .onFailure { Log.w(TAG, "배터리 리시버 등록 실패 · 무시", it) }
    }

    override fun onStop() {
        viewModel()?.run { runCatching { onEnterBackground() } }
            ?.onFailure { Log.e(TAG, "백그라운드 전환 실패", it) }
        runCatching { PulsarRelayService.syncStreamOwnership(this, false) }
            .onFailure { Log.w(TAG, "스트림 인계 실패 · 무시", it) }
        runCatching { unregisterBatteryReceiver() }
        runCatching { super.onStop() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val consumed = runCatching {
            // The third argument is true only for auto-repeat events from a held key; a consumed
            // key returns true and never reaches super.
            viewModel()?.onPttHardwareKey(keyCode, true, (event?.repeatCount ?: 0) > 0) == true
        }.onFailure { Log.w(TAG, "물리 키(DOWN) 처리 실패 · 무시", it) }.getOrDefault(false)
        if (consumed) return true
        return runCatching { super.onKeyDown(keyCode, event) }.getOrDefault(false)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val consumed = runCatching {
            // Key-up always reports no repeat.
            viewModel()?.onPttHardwareKey(keyCode, false, false) == true
        }.onFailure { Log.w(TAG, "물리 키(UP) 처리 실패 · 무시", it) }.getOrDefault(false)
        if (consumed) return true
        return runCatching { super.onKeyUp(keyCode, event) }.getOrDefault(false)
    }

    override fun onResume() {
        runCatching { super.onResume() }
        // 재진입 시 마지막 화면 캡처 정책을 다시 적용.
        runCatching { applyScreenCapturePolicy(lastCaptureBlocked) }
        viewModel()?.run { runCatching { onAppForeground() } }
            ?.onFailure { Log.w(TAG, "재진입 연결 복구 실패 · 무시", it) }
        // Without an adapter the remaining NFC setup is skipped, but the steps above have already
        // run.
        val adapter = nfcAdapter ?: return
        // Polls all four NFC technology types and suppresses the platform sound; reader mode lasts
        // only while resumed and is turned off in onPause.
        val flags = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
        runCatching {
            adapter.enableReaderMode(this, { tag ->
                runCatching { onNfcTagRead(tag) }.onFailure { Log.w(TAG, "NFC 태그 처리 실패 · 무시", it) }
            }, flags, null)
        }.onFailure { Log.e(TAG, "NFC 리더 모드 실패", it) }
    }

    override fun onPause() {
        runCatching { nfcAdapter?.disableReaderMode(this) }
            .onFailure { Log.w(TAG, "NFC 리더 모드 해제 실패 · 무시", it) }
        runCatching { super.onPause() }
    }

    private fun onNfcTagRead(tag: Tag) {
        // Tags without an ID are ignored, and the ViewModel is looked up before hopping threads.
        val uid = tag.id ?: return
        val vm = viewModel() ?: return
        // The reader-mode callback is not delivered on the main thread, so the ViewModel call is
        // posted to the UI thread.
        runOnUiThread {
            runCatching { vm.onNfcTag(uid) }.onFailure { Log.e(TAG, "NFC 태그 처리 실패", it) }
        }
    }

    override fun onDestroy() {
        // unregisterBatteryReceiver returns at once if onStop already unregistered.
        unregisterBatteryReceiver()
        super.onDestroy()
    }

    /** 볼륨 키 입력을 ViewModel에 먼저 전달 — 소비되지 않으면 super 폴백으로 시스템 볼륨 동작 보존. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val consumed = runCatching {
            // Only volume key presses are offered to the ViewModel, with the event time; releases,
            // other keys and unconsumed presses fall through to super and keep system volume
            // behaviour.
            if (event.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                viewModel()?.onVolumeKey(event.eventTime) == true
            } else false
        }.onFailure { Log.w(TAG, "키 이벤트 처리 실패 · 무시", it) }.getOrDefault(false)
        if (consumed) return true
        return runCatching { super.dispatchKeyEvent(event) }.getOrDefault(false)
    }

    /** 화면 캡처 차단: FLAG_SECURE로 스크린샷·녹화를 차단하거나 해제. */
    fun applyScreenCapturePolicy(secret: Boolean) {
        // Recorded before the window call, so onResume reapplies the requested state even if this
        // attempt threw.
        lastCaptureBlocked = secret
        runCatching {
            if (secret) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }.onFailure { Log.e(TAG, "화면 캡처 정책 적용 실패(secret=$secret)", it) }
        // setRecentsScreenshotEnabled exists only from API 33, so older versions rely on
        // FLAG_SECURE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {   // 최근 앱 썸네일도 함께 차단
            runCatching { setRecentsScreenshotEnabled(!secret) }
        }
    }

    /** 저장된 화면 캡처 차단 설정 — Compose 진입 전에도 사용. */
    private fun captureBlockedBySetting(): Boolean =
        runCatching {
            // Any preference error is treated as the setting being off.
            getSharedPreferences("pulsar_prefs", MODE_PRIVATE)
                .getBoolean("capture_block_enabled", false)
        }.getOrDefault(false)

    /** 외부에서 명시적으로 권한 요청을 시작하는 진입점. */
    fun requestPermissionsNow() {
        // Unlike onCreate, this ignores the onboarding flag and always checks the full permission
        // list.
        runCatching { requestRuntimePermissions() }
            .onFailure { Log.e(TAG, "권한 요청 실패", it) }
    }

    private fun viewModel(): PulsarViewModel? {
        // Each call retries creation while the field is null, logging every failure.
        pulsarViewModel?.let { return it }
        val created = runCatching {
            ViewModelProvider(this)[PulsarViewModel::class.java]
        }.onFailure { Log.e(TAG, "PulsarViewModel 접근 실패", it) }.getOrNull()
        pulsarViewModel = created
        return created
    }

    private fun registerBatteryReceiver() {
        if (batteryRegistered) return
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Tries the non-exported registration first; if that throws, a plain registerReceiver is
        // attempted, and the flag is true only when one of them succeeded.
        batteryRegistered = runCatching {
            ContextCompat.registerReceiver(this, batteryReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            true
        }.getOrElse {
            runCatching { registerReceiver(batteryReceiver, filter) }
                .onFailure { e -> Log.e(TAG, "배터리 리시버 등록 실패", e) }
                .isSuccess
        }
    }

    private fun unregisterBatteryReceiver() {
        if (!batteryRegistered) return
        // Cleared before unregistering, so a throwing unregister is not retried on the next call.
        batteryRegistered = false
        runCatching { unregisterReceiver(batteryReceiver) }
            .onFailure { Log.e(TAG, "배터리 리시버 해제 실패", it) }
    }

    private fun requestRuntimePermissions() {
        // The list grows with the API level: location, audio and camera always; Bluetooth from 31;
        // nearby Wi-Fi and notifications from 33. Only the ones not yet granted are requested, and
        // nothing happens when all are granted.
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= 31) {
            perms += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
            if (Build.VERSION.SDK_INT >= 33) {
                perms += Manifest.permission.NEARBY_WIFI_DEVICES
                perms += Manifest.permission.POST_NOTIFICATIONS
            }
        }
        val missing = perms.filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_CODE)
    }

    /** 예외 요약 — 최상위·근원 예외를 220자로 자르고 앱·android 스택 프레임을 최대 2줄 덧붙임. */
    private fun describe(t: Throwable): String {
        // Follows cause links to the deepest exception, e.g. RuntimeException("a") wrapping
        // IllegalStateException("b") gives "RuntimeException: a ← IllegalStateException: b".
        val c = generateSequence(t) { it.cause }.last()
        val tag = "${t.javaClass.simpleName}: ${t.message ?: "(메시지 없음)"}"
        val root = if (c !== t)
            " ← ${c.javaClass.simpleName}: ${c.message ?: ""}" else ""
        // The frames come from the root cause only, keeping app and android classes, at most two.
        val firstFrame = c.stackTrace
            .filter { it.className.startsWith("com.belretra") || it.className.startsWith("android.") }
            .take(2)
            .joinToString("\n") { sf ->
                "  at ${sf.className.substringAfterLast('.')}.${sf.methodName}" +
                    "(${sf.fileName}:${sf.lineNumber})"
            }
        // Only the summary is cut at 220 characters; the frame lines are appended in full after
        // it.
        return (tag + root).take(220) + if (firstFrame.isNotEmpty()) "\n$firstFrame" else ""
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Request code for the batch permission request; the one-time notification prompt uses
         * 1002.
         */
        private const val REQUEST_CODE = 1001
    }
}

/**
 * Without detail, or with a blank one, only the title and the generic retry message are shown.
 */
@Composable
private fun StartupFallbackScreen(detail: String? = null) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B111E)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "ZERO PULSAR",
                color = Color(0xFF38BDF8),
                fontSize = 26.sp
            )
            Text(
                text = "초기화를 마치지 못했습니다. 앱을 다시 실행해 주세요.",
                modifier = Modifier.padding(top = 12.dp),
                color = Color(0xFFF1F5F9),
                fontSize = 13.sp
            )
            // Error detail is selectable so the user can copy it
            if (!detail.isNullOrBlank()) {
                // Makes the detail text selectable so the user can copy it.
                SelectionContainer {
                    Text(
                        text = detail,
                        modifier = Modifier.padding(top = 14.dp),
                        color = Color(0xFF94A3B8),
                        fontSize = 10.sp
                    )
                }
                Text(
                    text = "위 내용을 캡처해서 보내주시면 바로 고칠 수 있어요.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF64748B),
                    fontSize = 9.sp
                )
            }
        }
    }
}

/**
 * The app's root screen: the Pulsar UI when the ViewModel exists, otherwise the startup fallback.
 */
@Composable
fun PulsarScreen(viewModel: PulsarViewModel?) {
    // The null branch shows the fallback with no detail text.
    if (viewModel != null) PulsarRoot(viewModel) else StartupFallbackScreen()
}

/** Startup failure screen with the copyable cause [message]. */
@Composable
fun ErrorScreen(message: String) {
    // Passes the message through as detail, so the copyable text and the follow-up hint appear
    // whenever it is not blank.
    StartupFallbackScreen(detail = message)
}

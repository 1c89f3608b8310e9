/*
 * Renders the in-call video screen as a Compose UI driven by the `VideoCallState` inside
 * `PulsarState`, and sends the user's actions to `PulsarViewModel`. The new state then flows back
 * in through recomposition. Three coroutine loops run alongside the layout. One ticks an
 * elapsed-seconds counter from `startedAtMillis`. One renders an avatar JPEG every 1.5 s while the
 * avatar mask is active. One polls for an outgoing frame and passes it to `sendCallFrame` at a
 * per-path interval. The sender gets camera frames from `pendingFrame`, which `CameraStage` fills
 * through `onFrame`, and avatar frames from the remembered `avatarFrame`. The throttle timestamp
 * `lastSent` is remembered, so it survives effect restarts.
 */
package com.belretra.pulsar.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.VideoCallState
import com.belretra.pulsar.core.VideoPrivacyMask
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Full-screen call view. `onClose` runs from the back arrow and after `endVideoCall`. `onOpenPtt`
 * runs only after `switchCallToPtt` has been called, so the walkie-talkie screen opens on an
 * already switched call.
 */
@Composable
internal fun InCall(
    state: PulsarState, viewModel: PulsarViewModel, onClose: () -> Unit, onOpenPtt: () -> Unit = {},
) {
    val p = LocalPulsarPalette.current
    val c = state.videoCall
    val ctx = LocalContext.current
    // Remembered boolean that `CallPathCard` flips through its `onToggle` callback to show or hide
    // the detail rows.
    val showPath = remember { mutableStateOf(false) }
    // 영상통화 진입 시 카메라/마이크 권한 상태를 확인해 둔다.
    var camGranted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    // Both permission flags are read from the system only on first composition. After that they
    // change only through the launcher callbacks below.
    var micGranted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    // The camera request effect is keyed on `cameraOn` and `privacyMask`, not on this flag. A
    // denied request is asked again only when one of those keys changes.
    val camLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { camGranted = it }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        micGranted = it
        // 마이크 권한이 부여되면 음성 경로를 다시 시도한다.
        if (it) viewModel.audioRetryAfterMicGrantOnce()
    }
    // 영상통화 진입 시 마이크 권한 요청 (음성 캡처 시작 조건).
    LaunchedEffect(Unit) {
        // `runCatching` keeps an exception from `launch` from escaping the effect. Keyed on
        // `Unit`, so the microphone is requested at most once while this screen stays composed.
        if (!micGranted) runCatching { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    }
    // 보호모드는 실제 카메라 프레임이 필요하므로 권한이 없으면 즉시 요청한다.
    // 아바타 모드는 프레임을 건드리지 않으므로 카메라 권한 없이도 동작해야 한다.
    LaunchedEffect(c.cameraOn, c.privacyMask) {
        // For example, with the camera on, mask `BACKGROUND_ERASE` and no grant, a request is
        // launched. With mask `AVATAR` nothing is requested whatever the grant state.
        if (c.cameraOn && c.privacyMask != VideoPrivacyMask.AVATAR && !camGranted) {
            runCatching { camLauncher.launch(Manifest.permission.CAMERA) }
        }
    }
    // 경과 시간 (통화 연결 후 카운트)
    var elapsed by remember { mutableStateOf(0L) }
    // Restarts whenever the call start time changes. On each restart it first clears
    // `pendingFrame`, so a camera frame captured before that point is not sent afterwards.
    LaunchedEffect(c.startedAtMillis) {
        pendingFrame.set(null)
        while (isActive) {
            // For example, a start 65,400 ms ago gives 65 s, shown as 01:05. A start value of 0 or
            // less keeps the counter at 0, and `coerceAtLeast` stops a clock step backwards from
            // producing a negative time.
            elapsed = if (c.startedAtMillis > 0) ((System.currentTimeMillis() - c.startedAtMillis) / 1000).coerceAtLeast(0L) else 0L
            delay(1000)
        }
    }
    // Gates both the sender loop and the capture flag given to `CameraStage`. Nothing is sent
    // until the camera is on and the peer has answered.
    val canCapture = c.cameraOn && c.peerAnswered
    var maskedPreview by remember { mutableStateOf<Bitmap?>(null) }
    // Latest rendered avatar JPEG, written by the renderer loop and read by the sender loop. The
    // atomic reference gives each reader a whole array.
    val avatarFrame = remember { AtomicReference<ByteArray?>(null) }
    LaunchedEffect(c.privacyMask) {
        // When the mask changes away from `AVATAR` this effect is cancelled, but `avatarFrame` and
        // `maskedPreview` keep the last values written here.
        if (c.privacyMask != VideoPrivacyMask.AVATAR) return@LaunchedEffect
        while (isActive) {
            val jpeg = renderAvatarJpeg()
            avatarFrame.set(jpeg)
            // A null render or a failed decode leaves the preview null, so the small self-view
            // shows no masked image for that round.
            maskedPreview = jpeg?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
            delay(1_500)
        }
    }
    // 아바타 모드는 로컬 렌더링본을, 그 외 모드는 CameraStage가 onFrame으로 넘긴 프레임을 전송한다.
    // 전송 간격은 경로별로 준다: DIRECT는 350ms, 그 외는 1000ms.
    val isDirect = (c.path == "DIRECT")
    // A `DIRECT` path sends at most one frame per 350 ms. Every other path value, including
    // `RELAY`, an empty path or `RECOVERING`, uses 1000 ms.
    val frameIntervalMs = if (isDirect) 350L else if (c.path == "RELAY") 1000L else 1000L
    // Kept outside the effect, so restarting the sender on a mask or path change does not reset
    // the throttle. A frame sent just before the restart still delays the next one.
    var lastSent by remember { mutableStateOf(0L) }
    // Restarts on any change to capture eligibility, mask, target or path, so the loop always
    // reads the current mask and interval.
    LaunchedEffect(canCapture, c.privacyMask, c.targetCode, c.path) {
        if (!canCapture) return@LaunchedEffect
        while (isActive) {
            val now = System.currentTimeMillis()
            // For example, with a 1000 ms interval, `lastSent` at 10,000 and `now` at 10,600,
            // nothing is sent. The first poll at 11,000 or later passes.
            if (now - lastSent >= frameIntervalMs) {
                val frame = if (c.privacyMask == VideoPrivacyMask.AVATAR) {
                    // If the renderer loop has not produced a frame yet, a frame is rendered right
                    // here so the first avatar send is not skipped.
                    avatarFrame.get() ?: renderAvatarJpeg()
                } else {
                    pendingFrame.get()
                }
                // `lastSent` moves only on an actual send. A null or empty frame is retried on the
                // next poll and does not wait a full interval.
                if (frame != null && frame.isNotEmpty()) {
                    viewModel.sendCallFrame(frame); lastSent = now
                }
            }
            // 폴링 자체는 작게 유지하되 실제 전송은 프로파일별 간격만 통과시킨다.
            delay((frameIntervalMs / 3).coerceIn(80L, 250L))
        }
    }

    Column(Modifier.fillMaxSize()) {
        // 상단 바 — 뒤로 + 경로 배지
        Row(Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier
                .size(34.dp)
                .clickable { onClose() }, contentAlignment = Alignment.Center) {
                Text("←", color = p.text, fontSize = 17.sp)
            }
            Spacer(Modifier.weight(1f))
            PathBadge(c)
            Spacer(Modifier.width(6.dp))
        }

        // 메인 화면 — 상대 영상(있으면) / 아니면 안내
        Box(Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(Color(0xFF061018)), contentAlignment = Alignment.TopStart) {
            // The peer frame is drawn cropped to fill the stage. When no frame has arrived, the
            // waiting notice takes its place.
            val rf = c.remoteFrame
            if (rf != null) {
                Image(bitmap = rf.asImageBitmap(), contentDescription = "상대 화면",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // 상대 화면이 아직 없을 때의 대기 안내
                RemoteWaiting(state)
            }
            // 가운데 큰 아바타 + 시간 — 상대 영상이 있어도 상시 상단 오버레이로 표시
            Column(Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier
                    .size(52.dp)
                    .background(p.panelAlt.copy(alpha = 0.85f), CircleShape)
                    .border(1.dp, p.mesh.copy(alpha = 0.45f), CircleShape), contentAlignment = Alignment.Center) {
                    // The first character of the peer name serves as the avatar letter. A blank
                    // name shows ∞ instead.
                    val ch = c.peer.take(1); Text(if (ch.isBlank()) "∞" else ch, color = p.mesh, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                Text(c.peer.ifBlank { "상대" }, color = p.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // 경과 시각
                Text("%02d:%02d".format(elapsed / 60, elapsed % 60), color = p.text.copy(alpha = 0.92f), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text("암호화된 통화 · ${pathShort(c)}", color = if (c.path == "DIRECT") p.mesh else p.dim, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
            }
            // 내 화면 — 오른쪽 위 작은 창
            Box(Modifier
                .align(Alignment.TopEnd)
                .padding(top = 96.dp, end = 10.dp)
                .size(78.dp, 104.dp)
                .background(Color(0xFF0B1A24), RoundedCornerShape(10.dp))
                .border(1.dp, p.line, RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart) {
                // 아바타 모드는 생성된 아바타를 보여준다.
                if (c.privacyMask == VideoPrivacyMask.AVATAR) {
                    // The avatar branch shows only this fixed placeholder. `maskedPreview` is not
                    // drawn here, even though the avatar loop keeps updating it.
                    AvatarStage(Modifier.fillMaxSize())
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        if (c.cameraOn) {
                            // `CameraStage` gets the capture gate and the send interval. Its
                            // `onFrame` fills `pendingFrame` for the sender loop, and `onMasked`
                            // replaces the local masked preview.
                            CameraStage(
                                Modifier.fillMaxSize(), canCapture, c.privacyMask, frameIntervalMs,
                                onFrame = { pendingFrame.set(it) },
                                onMasked = { maskedPreview = it },
                            )
                        }
                        // 원본 모드가 아니면 마스킹 결과 미리보기를 카메라 화면 위에 덮는다.
                        maskedPreview?.takeIf { c.privacyMask != VideoPrivacyMask.RAW }?.let { frame ->
                            Image(
                                bitmap = frame.asImageBitmap(), contentDescription = "내 화면(마스크)",
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
                // Declared after the preview, so this dimmed overlay covers whatever the self-view
                // shows whenever the camera is off.
                if (!c.cameraOn) Box(Modifier
                    .fillMaxSize()
                    .background(Color(0xCC03121A)), contentAlignment = Alignment.Center) { Text("카메라 OFF", color = p.dim, fontSize = 8.sp) }
            }
            // 좌하단 상태 배지
            Column(Modifier.align(Alignment.BottomStart).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // 왕복지연 / 수신 영상 프레임 수 / 수신 음성 패킷 수
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    // Any `rttMillis` of 0 or less is treated as not yet measured.
                    StageBadge(if (c.rttMillis > 0) "왕복 ${c.rttMillis}ms" else "왕복 측정 중", p.dim)
                    StageBadge("영상 ${c.framesReceived}", p.accent)
                    StageBadge("음성 ${c.audioReceived}", p.mesh)
                }
                // Order matters here. The three named paths win first, and the local device link
                // count is shown only when the path is none of them.
                StageBadge(when {
                    c.path == "DIRECT" -> "⚡ UDP 직통 · 릴레이 0"
                    c.path == "RELAY" -> "🌐 인터넷 릴레이 · 전 세계"
                    c.path == "RECOVERING" -> "📶 회선 복구 중"
                    state.links.isNotEmpty() -> "기기 직통 · ${state.links.size}대"
                    else -> "연결 경로 확인 중"
                }, p.dim)
            }
            // 좌상단 — 프라이버시 보호 방식 표시
            Box(Modifier.align(Alignment.TopStart).padding(10.dp), contentAlignment = Alignment.TopStart) {
                // The `else` branch covers `AVATAR` and any other mask entry besides `RAW` and
                // `BACKGROUND_ERASE`.
                StageBadge(when (c.privacyMask) {
                    VideoPrivacyMask.RAW -> "원본 · 실제 화면 전송"
                    VideoPrivacyMask.BACKGROUND_ERASE -> "배경 소거 · 인물만 전송"
                    else -> "아바타 마스크 · 얼굴/배경 미전송"
                }, if (c.privacyMask == VideoPrivacyMask.RAW) p.amber else p.mesh)
            }
        }

        // 연결 경로 카드 — 누르면 펼치기/접기
        // Backed by the remembered showPath, so the open or closed state survives recomposition.
        CallPathCard(c, expanded = showPath.value, onToggle = { showPath.value = !showPath.value })

        // 프라이버시 보호 방식 선택 카드
        Row(Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // One card per enum entry, in declaration order. The highlight follows `c.privacyMask`
            // from state, not a local selection, so a tap shows as active only once the view model
            // applies it.
            VideoPrivacyMask.entries.forEach { mask ->
                val active = mask == c.privacyMask
                Column(Modifier
                    .weight(1f)
                    .background(if (active) p.accent.copy(alpha = 0.14f) else p.panelAlt, RoundedCornerShape(9.dp))
                    .border(1.dp, if (active) p.accent.copy(alpha = 0.6f) else p.line, RoundedCornerShape(9.dp))
                    .clickable { viewModel.setVideoPrivacyMask(mask) }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(mask.title, color = if (active) p.text else p.dim, fontSize = 8.5.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                    Text(when (mask) {
                        VideoPrivacyMask.RAW -> "그대로 전송"
                        VideoPrivacyMask.BACKGROUND_ERASE -> "방 구조 제거"
                        else -> "생성 아바타만"
                    }, color = p.dim.copy(alpha = 0.75f), fontSize = 6.5.sp, maxLines = 1)
                }
            }
        }
        // 메인 통화 컨트롤 — 음소거 / 스피커 / 무전 전환 / 통화 종료.
        Row(Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            CallControl("🎙️", if (c.muted) "음소거됨" else "음소거", on = !c.muted, Modifier.weight(1f)) {
                viewModel.toggleVideoMute()
            }
            CallControl("🔊", if (c.speakerOn) "스피커" else "수화부", on = c.speakerOn, Modifier.weight(1f)) {
                viewModel.toggleCallSpeaker()
            }
            // 통화를 무전으로 전환한 뒤 무전 화면을 연다.
            CallControl("📻", "무전 전환", on = false, Modifier.weight(1f)) {
                // The call is switched to walkie-talkie before the screen opens.
                viewModel.switchCallToPtt(); onOpenPtt()
            }
            // Ending the call runs `endVideoCall` first and then `onClose`, so the screen leaves
            // only after the end request has been issued.
            Box(Modifier
                .weight(1.1f)
                .background(p.danger.copy(alpha = 0.16f), RoundedCornerShape(11.dp))
                .border(1.dp, p.danger.copy(alpha = 0.65f), RoundedCornerShape(11.dp))
                .clickable { viewModel.endVideoCall(); onClose() }
                .padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📵", fontSize = 13.sp)
                    Text("통화 종료", color = p.danger, fontSize = 7.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
                }
            }
        }

        // 하단 안내
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start) {
            // The text is chosen by priority: failure, blocked mic, no answer, no frames, path.
            // The color is green only with a blank failure code, an unblocked mic and an answered
            // peer. A failure code without a label skips the failure text but still turns the line
            // amber.
            Text(
                when {
                    c.failureCode.isNotBlank() && c.failureLabel.isNotBlank() ->
                        "${c.failureLabel} · ${c.failureHint}"
                    c.micBlocked -> "마이크 권한이 없어 음성은 나가지 않습니다 · 영상만 전송"
                    // `elapsed` stays 0 while `startedAtMillis` is 0. In that case the 20-second
                    // no-answer message cannot appear, and the plain waiting message stays.
                    !c.peerAnswered && elapsed >= 20 ->
                        "응답이 없습니다 · 상대가 PULSAR를 켜고 같은 코드로 연결됐는지, 인터넷/거리를 확인하세요"
                    !c.peerAnswered ->
                        "상대 응답을 기다리는 중입니다 · 상대가 영상통화 탭에서 [받기]를 눌러야 연결됩니다"
                    c.framesReceived == 0 ->
                        "상대 화면을 기다리는 중 · 카메라를 켜면 1.5초마다 한 장씩 옵니다"
                    c.path == "DIRECT" -> "⚡ P2P 직통 · 20ms 음성 · 1.5초 영상 · 상대 기기와 직접"
                    else -> "연결됨 · 릴레이 경유 · 코드 열쇠로 암호화"
                },
                color = if (c.failureCode.isBlank() && !c.micBlocked && c.peerAnswered)
                    p.mesh else p.amber,
                fontSize = 8.5.sp, lineHeight = 12.sp)
            // SDP 추출 로그 (최근 1건) — 진단용
            if (c.sdpLog.isNotEmpty()) Text(c.sdpLog.first(), color = p.dim.copy(alpha = 0.6f), fontSize = 7.5.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Small bordered label used for every status chip on this screen. The text color also tints the
 * border at half alpha.
 */
@Composable private fun StageBadge(text: String, color: Color) {
    val p = LocalPulsarPalette.current
    Box(Modifier
        .background(p.bg.copy(alpha = 0.7f), RoundedCornerShape(5.dp))
        .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(5.dp))
        .padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text(text, color = color, fontSize = 7.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/**
 * A tile button. `on` picks the accent color for both the label and the border, and `off` falls
 * back to the dim text color and the line color.
 */
@Composable private fun CallControl(
    icon: String, label: String, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    val tint = if (on) p.accent else p.dim
    Column(
        modifier
            .background(p.panelAlt, RoundedCornerShape(11.dp))
            .border(1.dp, if (on) p.accent.copy(alpha = 0.6f) else p.line, RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(icon, fontSize = 13.sp)
        Text(label, color = tint, fontSize = 7.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/** 아바타 모드에서 내 화면 자리에 보여주는 아바타. */
@Composable private fun AvatarStage(modifier: Modifier = Modifier) {
    val p = LocalPulsarPalette.current
    Box(modifier, Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier
                .size(38.dp)
                .background(Color(0xFF101820), CircleShape)
                .border(2.dp, Color(0xFF4ADEFF), CircleShape), contentAlignment = Alignment.Center) {
                Text("◉", color = Color(0xFF4ADEFF), fontSize = 16.sp)
            }
            Text("아바타 · 상대에게 이 프레임", color = p.dim, fontSize = 7.5.sp)
        }
    }
}

/**
 * The header, the path badges and the media strip are always visible. The explanation and detail
 * rows appear only while `expanded` is true, animated by `AnimatedVisibility`.
 */
@Composable private fun CallPathCard(c: VideoCallState, expanded: Boolean, onToggle: () -> Unit) {
    val p = LocalPulsarPalette.current
    Column(Modifier
        .padding(horizontal = 12.dp, vertical = 4.dp)
        .background(p.panelAlt, RoundedCornerShape(12.dp))
        .border(1.dp, p.line, RoundedCornerShape(12.dp))
        .padding(horizontal = 10.dp, vertical = 6.dp)
        .clickable(onClick = onToggle),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("연결 경로", color = p.text, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(if (expanded) "접기 ▴" else "자세히 ▾", color = p.dim, fontSize = 8.5.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            PathBadge(c)
            StageBadge(pathShort(c), p.dim)
            StageBadge("암호 ${c.dtlsFingerprint}", p.dim)
        }
        MediaPipelineStrip(c)
        AnimatedVisibility(expanded) {
            Column {
                Text("${pathDetailMessage(c)} · 상대 화면은 원본이 아니라 선택한 마스킹 결과만 받습니다.",
                    color = p.dim, fontSize = 8.sp, lineHeight = 12.sp)
                PathRow("네트워크 품질", qualityLabel(c))
                PathRow("암호화", "AES-256-GCM · 코드 열쇠 (E2EE)")
                if (c.localEndpoint.isNotBlank()) PathRow("내 주소", c.localEndpoint)
                if (c.remoteEndpoint.isNotBlank()) PathRow("상대 주소", c.remoteEndpoint)
                // The direct-receive row appears only when at least one of the two direct counters
                // is above zero.
                if (c.directAudioFrames > 0 || c.directVideoFrames > 0) {
                    PathRow("직통 수신", "음성 ${c.directAudioFrames} · 영상 ${c.directVideoFrames}")
                }
                if (c.recoveryCount > 0) PathRow("회선 복구", "${c.recoveryCount}회")
                if (c.failureCode.isNotBlank()) PathRow("사유 코드", c.failureCode)
                if (c.directRttMillis > 0) PathRow("직통 왕복", "${c.directRttMillis}ms")
            }
        }
    }
}

/**
 * Maps the path to a palette color. Any value other than `DIRECT`, `RELAY` or `RECOVERING` gets
 * the accent color.
 */
@Composable private fun PathBadge(c: VideoCallState) {
    val p = LocalPulsarPalette.current
    // 경로 상태가 바뀔 때마다 배지 색이 애니메이션으로 전환된다.
    val color by animateColorAsState(
        when (c.path) {
            "DIRECT" -> p.mesh
            "RELAY" -> p.amber
            "RECOVERING" -> p.warn
            else -> p.accent
        },
        animationSpec = tween(500),
        label = "path-color",
    )
    // The badge text comes from `pathShort`, the same source the path card's second badge uses.
    // Only the color differs.
    StageBadge(pathShort(c), color)
}

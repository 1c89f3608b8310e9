/*
 * Builds the call screen's mode header and general-call panel, and encodes small JPEG frames for
 * the relay. GeneralCallPanel reads state.videoCall for its labels and hands the call button to
 * viewModel.startVideoCall. The avatar frame goes through masking, then the size-limited relay
 * encoder, and falls back to a plain quality-35 encode if every relay attempt is too large.
 */
package com.belretra.pulsar.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.VideoCallState
import com.belretra.pulsar.core.VideoPrivacyMask
import com.belretra.pulsar.net.VideoPrivacyMasker
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference

// 작은 저품질 프레임.
private const val FRAME_W = 112
/**
 * 112x84 is a 4:3 frame, since 112/84 = 4/3.
 */
private const val FRAME_H = 84
/**
 * Used as the first quality tried by encodeJpegForRelay and as the only quality used by
 * encodeJpeg.
 */
private const val FRAME_QUALITY = 35
private const val FRAME_INTERVAL_MS = 1500L

// 릴레이 프레임 크기 한도(~2.5KB).
private const val RELAY_FRAME_MAX_BYTES = 2_600

/** 사람이 읽는 미디어 단계 라벨. */
internal val MEDIA_STAGE_LABELS = listOf(
    "포착", "인코딩", "암호화", "송신", "수신", "인증", "복호", "디코딩", "재생"
)

/**
 * Starts out null; AtomicReference lets the held frame be read or swapped from several threads
 * without a lock.
 */
internal val pendingFrame = AtomicReference<ByteArray?>(null)

/** 통화 전 화면의 두 갈래: 코드 열쇠 보안 통화와 일반 통화. */
enum class CallMode { SECURE, PHONE }

/**
 * Holds no state of its own, so the highlight moves only if the caller passes the new mode back
 * after onSelect.
 */
@Composable
internal fun CallModeHeader(mode: CallMode, onSelect: (CallMode) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChatButton("🔒 보안 통화", mode == CallMode.SECURE) { onSelect(CallMode.SECURE) }
        ChatButton("📞 일반 통화", mode == CallMode.PHONE) { onSelect(CallMode.PHONE) }
    }
}

/** 일반 통화: 대상과 상태, 통화 걸기. */
@Composable
internal fun GeneralCallPanel(state: PulsarState, viewModel: PulsarViewModel, onOpenChat: () -> Unit) {
    val p = LocalPulsarPalette.current
    val call = state.videoCall
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("일반 통화", color = p.text, fontSize = 17.sp)
        MonoLabel("대상 · ${call.targetLabel}", p.dim)
        MonoLabel(call.statusLabel, p.dim)
        ChatButton("📞 통화 걸기 · ${call.targetLabel}") { viewModel.startVideoCall() }
        ChatButton("채팅에서 연결하기 →") { onOpenChat() }
        // Only the first sdpLog entry is shown.
        if (call.sdpLog.isNotEmpty()) MonoLabel(call.sdpLog.first(), p.dim)
    }
}

@Composable
internal fun MonoLabel(text: String, color: Color) {
    // maxLines = 1 cuts off long status text.
    Text(text, color = color, fontSize = 9.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
}

/** 통화 화면의 크기 단위. */
internal val Int.sdp: Dp get() = this.dp

/** 아바타 마스크 한 장(112x84)의 JPEG. */
internal fun renderAvatarJpeg(): ByteArray? = runCatching {
    // A fresh, fully transparent bitmap is made on each call, and the avatar mask is drawn onto
    // it.
    val avatar = VideoPrivacyMasker.apply(Bitmap.createBitmap(FRAME_W, FRAME_H, Bitmap.Config.ARGB_8888), VideoPrivacyMask.AVATAR)
    // The quality tries run in order and stop at the first that fits. If quality 35 gives 3,100
    // bytes and quality 25 gives 2,400, the quality-25 bytes are returned. If all three tries
    // exceed 2,600 bytes, the fallback may return a frame over the relay limit. Any exception
    // gives null.
    encodeJpegForRelay(avatar) ?: encodeJpeg(avatar)
}.getOrNull()

/** 연결 경로 설명, 실패 사유가 있으면 그 사유와 함께. */
internal fun pathDetailMessage(call: VideoCallState): String =
    if (call.failureCode.isBlank()) call.pathDetail else "${call.pathDetail} · ${call.failureLabel}"

/** 릴레이 한도(RELAY_FRAME_MAX_BYTES) 안에 드는 JPEG: 품질을 낮춰 가며, 끝내 넘으면 null. */
internal fun encodeJpegForRelay(frame: Bitmap): ByteArray? =
    listOf(FRAME_QUALITY, 25, 15).firstNotNullOfOrNull { q -> jpeg(frame, q)?.takeIf { it.size <= RELAY_FRAME_MAX_BYTES } }

/**
 * No size check, unlike encodeJpegForRelay.
 */
internal fun encodeJpeg(frame: Bitmap): ByteArray? = jpeg(frame, FRAME_QUALITY)

/**
 * A failed compress or empty output gives null, so callers can chain with ?: to the next attempt.
 */
private fun jpeg(frame: Bitmap, quality: Int): ByteArray? = runCatching {
    ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}.getOrNull()?.takeIf { it.isNotEmpty() }

package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 가짜 "저장소 손상" 오류 화면. 문구는 advanced/FakeCorruptGate.surface() 에서 온다.
 * 제목을 누르고 있다 떼면 누른 시간(ms)을 [onHoldTitle]로 넘기고, 게이트가 충분히 길다고 판정하면
 * [showRecoveryInput]이 켜져 복구 입력 칸이 보인다. 그 칸을 누르면 [onRecoveryPhrase].
 */
@Composable
fun FakeCorruptScreen(
    title: String,
    code: String,
    detail: String,
    action: String,
    showRecoveryInput: Boolean,
    onHoldTitle: (Long) -> Unit,
    onRecoveryPhrase: () -> Unit,
) {
    // Fixed system-dialog colours, so nothing on this screen hints at the app behind it.
    val ink = Color(0xFFE8EAED)
    val dim = Color(0xFF9AA0A6)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF202124))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 32.dp),
    ) {
        Text("⚠", color = Color(0xFFF28B82), fontSize = 30.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            title,
            color = ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.pointerInput(Unit) {
                // The hold is measured from the pointer's own down and up times, so a cancelled
                // or dragged-away press reports nothing.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val up = waitForUpOrCancellation()
                    if (up != null) onHoldTitle(up.uptimeMillis - down.uptimeMillis)
                }
            },
        )
        Spacer(Modifier.height(6.dp))
        Text("오류 코드 $code", color = dim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(18.dp))
        Text(detail, color = ink, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(12.dp))
        Text(action, color = dim, fontSize = 12.sp, lineHeight = 18.sp)
        if (showRecoveryInput) {
            Spacer(Modifier.height(26.dp))
            Text(
                "복구 문구 입력",
                color = dim,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color(0xFF5F6368), RoundedCornerShape(6.dp))
                    .clickable(onClick = onRecoveryPhrase)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
            )
        }
    }
}

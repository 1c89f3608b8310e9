/*
 * Shows the screen left after a wipe: a centered column with the app title, a "no conversations"
 * line, an optional status line and a full-width button that hands control to the caller's
 * onCreateProfile callback. It holds no state of its own. Everything comes from the two parameters
 * and from LocalPulsarPalette, so a caller changes what is shown by passing a new status.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/**
 * 소각(WIPE) 뒤의 빈 앱 화면 — 방·메시지·초대코드가 하나도 없는 첫 설치 상태처럼 보인다.
 * [status]는 마지막 상태 문구(state.lastEvent), [onCreateProfile]은 새 프로필로 다시 시작한다.
 */
@Composable
fun BurnedEmptyScreen(
    status: String,
    onCreateProfile: () -> Unit,
) {
    val palette = LocalPulsarPalette.current
    // Background is applied before the system-bar paddings, so the palette color fills behind the
    // status and navigation bars while the content stays clear of them; Arrangement.Center keeps
    // the whole group vertically centered.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 28.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("PULSAR", color = palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
        Spacer(Modifier.height(10.dp))
        Text("대화 없음", color = palette.dim, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // A blank status leaves only the title lines, so the screen looks like a fresh install.
        if (status.isNotBlank()) {
            Text(status, color = palette.dim.copy(alpha = 0.8f), fontSize = 10.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
        }
        // This larger gap separates the text block from the button whether or not the status line
        // is drawn.
        Spacer(Modifier.height(28.dp))
        // The button does no work itself: a tap only invokes onCreateProfile, so any reset or
        // navigation happens in the caller.
        Button(
            onClick = onCreateProfile,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color(0xFF08131F)),
        ) {
            Text("새 프로필 만들기", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

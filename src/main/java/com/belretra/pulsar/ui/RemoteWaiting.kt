package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// Part of the video call screen: the waiting view shown while no remote picture is available,
// either because the peer has not answered yet or because the peer's camera is not on yet.
// It draws a camera badge and the status text inside a centred column.
@Composable
internal fun RemoteWaiting(state: PulsarState) {
    val p = LocalPulsarPalette.current
    val call = state.videoCall

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The 40dp side padding and centred text keep the wrapped hint lines away from the screen
        // edges.
        Column(
            Modifier.padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The background comes before the border in the modifier chain, so the 1dp ring is
            // drawn over the filled circle's edge.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .background(p.panelAlt, CircleShape)
                    .border(1.dp, p.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("📹", fontSize = 30.sp)
            }
            Spacer(Modifier.height(14.dp))
            // peerAnswered alone picks the stage: false means the peer has not answered the call,
            // true means the call is answered but no picture has arrived yet.
            Text(
                if (!call.peerAnswered) "상대 응답 대기 중" else "상대 화면 대기 중",
                color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // This hint is keyed on the same flag as the title above, so the two lines always
            // describe the same stage.
            Text(
                if (!call.peerAnswered)
                    "상대 폰이 켜져 있고 같은 코드로 연결돼 있어야 합니다."
                else "상대 카메라가 켜지면 여기에 1.5초마다 한 장씩 표시됩니다.",
                color = p.dim, fontSize = 9.5.sp, textAlign = TextAlign.Center, lineHeight = 14.sp,
            )
        }
    }
}

package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import com.belretra.pulsar.ui.theme.PulsarPalette

@Composable
fun PinSheet(
    setupRequired: Boolean,
    onSubmit: (String) -> PulsarViewModel.Gate,
    onSetup: (String) -> Boolean,
    lockSeconds: () -> Int,
    onDismiss: () -> Unit,
) {
    val palette = LocalPulsarPalette.current
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var settingNew by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // remember has no key, so the opening message is chosen once and is not recomputed if
    // setupRequired later changes.
    var message by remember {
        mutableStateOf(if (setupRequired) "새 PIN 6자리를 정하세요" else "보안 구역 진입 코드")
    }

    // In setup mode the first six digits are stashed in confirm and a second entry must match; a
    // mismatch restarts from the first entry. If onSetup returns false, the sheet stays open with
    // a message.
    fun submit() {
        if (setupRequired || settingNew) {
            if (!settingNew) {
                // confirm must take pin before pin is cleared, or the first entry is lost.
                confirm = pin; pin = ""; settingNew = true
                message = "같은 PIN 을 한 번 더 입력하세요"
                error = false
            } else if (pin == confirm) {
                if (onSetup(pin)) onDismiss() else message = "이미 설정되어 있습니다"
            } else {
                settingNew = false; confirm = ""; pin = ""; error = true
                message = "두 번의 입력이 일치하지 않습니다"
            }
            return
        }
        when (onSubmit(pin)) {
            PulsarViewModel.Gate.UNLOCKED -> onDismiss()
            PulsarViewModel.Gate.LOCKED -> {
                error = true; pin = ""
                val seconds = lockSeconds()
                // Remaining lock time is split into minutes and seconds, e.g. 125 becomes "2분 5초".
                // Zero or less shows the generic locked text.
                message = if (seconds > 0) "잠김 · ${seconds / 60}분 ${seconds % 60}초" else "보안 구역 잠김"
            }
            else -> { error = true; pin = ""; message = "PIN 이 일치하지 않습니다" }
        }
    }

    // Tapping the dimmed area outside the card dismisses the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.86f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Card(
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures {} }
                    .padding(20.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (setupRequired) "PULSAR 잠금 설정" else "보안 구역 접근",
                    color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(16.dp))
                // PIN 도트
                Row(horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                    // The six dots mirror the six-digit limit in the keypad handler; change both
                    // together.
                    repeat(6) { i ->
                        Box(
                            Modifier
                                .size(11.dp)
                                .border(1.5.dp, if (error) palette.danger else palette.accent.copy(alpha = 0.6f), CircleShape)
                                .background(
                                    if (i < pin.length) (if (error) palette.danger else palette.accent) else Color.Transparent,
                                    CircleShape,
                                ),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    message, color = if (error) palette.danger else palette.dim,
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(14.dp))
                // 키패드
                val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫")
                // Twelve keys in rows of three give a 4x3 pad with C, 0 and backspace on the
                // bottom row.
                for (row in keys.chunked(3)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), modifier = Modifier.fillMaxWidth()) {
                        for (key in row) {
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(52.dp)
                                    .border(1.dp, palette.line, RoundedCornerShape(13.dp))
                                    .clickable {
                                        // C and a new digit clear the error tint, but backspace
                                        // leaves it in place.
                                        when (key) {
                                            "C" -> { pin = ""; error = false }
                                            "⌫" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                            else -> if (pin.length < 6) {
                                                pin += key; error = false
                                                // Submission fires automatically on the sixth digit;
                                                // there is no separate enter key.
                                                if (pin.length == 6) submit()
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    key,
                                    color = if (key == "C" || key == "⌫") palette.dim else palette.text,
                                    fontSize = if (key == "C" || key == "⌫") 12.sp else 20.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(9.dp))
                }
                Text(
                    "PIN 은 PBKDF2 로 해시해 기기에만 저장합니다 · 10회 실패 시 15분 잠금",
                    color = palette.dim.copy(alpha = 0.7f), fontSize = 8.sp, lineHeight = 12.sp,
                )
                TextButton(onClick = onDismiss) {
                    Text("닫기", color = palette.dim, fontSize = 10.sp, letterSpacing = 2.sp)
                }
            }
        }
    }
}

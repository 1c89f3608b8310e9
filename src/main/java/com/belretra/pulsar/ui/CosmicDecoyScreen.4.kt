package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.belretra.pulsar.PulsarViewModel

// PIN 입력 시트. 최초 설정 시에는 두 번 입력해 확정하고, 그 외에는 입력한 PIN의
// 판정(Gate)에 따라 시트를 닫거나 안내 문구를 보인다.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PinSheet(
    onDismiss: () -> Unit,
    setupRequired: Boolean,
    onSetup: (String) -> Boolean,
    onSubmit: (String) -> PulsarViewModel.Gate,
    lockSeconds: () -> Int,
) {
    var pin by remember { mutableStateOf("") }
    var firstEntry by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // confirming keeps the two-step path for the second entry even when setupRequired is
        // false.
        if (setupRequired || confirming) {
            if (!confirming) {
                // 1회차 — 값을 보관하고 재입력을 받는다.
                firstEntry = pin
                pin = ""
                confirming = true
                error = false
                notice = "확인을 위해 한 번 더 입력하세요"
            } else if (pin != firstEntry) {
                // 2회차가 1회차와 다름 → 확정 안 함.
                error = true
                // A mismatch returns to the first step, so both entries must be typed again.
                confirming = false
                firstEntry = ""
                pin = ""
                notice = "두 입력이 다릅니다 · 다시 정하세요"
            } else if (onSetup(pin)) {
                // The sheet closes once setup is accepted; the Gate returned here is not checked.
                onSubmit(pin)
                onDismiss()
            } else {
                // confirming and firstEntry are kept, so the next entry is still compared with the
                // stored first entry.
                error = true   // 설정 거부 → 최초 설정 불가
                pin = ""
                notice = "6자리 숫자만 쓸 수 있습니다"
            }
        } else {
            when (onSubmit(pin)) {
                // REAL, DECOY and BURN all close the sheet the same way, so the outcomes look
                // alike on screen.
                PulsarViewModel.Gate.REAL, PulsarViewModel.Gate.DECOY,
                PulsarViewModel.Gate.BURN -> onDismiss()   // 실제/위장/소각(Burn): 맞음 → 시트 닫음
                // 아직 설정 전 — 조용히 닫지 않고 재설정을 안내한다.
                PulsarViewModel.Gate.NEED_SETUP -> { error = false; pin = ""; notice = "새 PIN 6자리를 정하세요 (앱을 다시 열어 주세요)" }
                PulsarViewModel.Gate.LOCKED -> {
                    error = true; pin = ""
                    val s = lockSeconds()
                    // Splits seconds into minutes and remainder, e.g. 125 shows as 2분 5초.
                    notice = "잠금 · ${s / 60}분 ${s % 60}초 뒤 다시 시도"
                }
                PulsarViewModel.Gate.WRONG -> { error = true; pin = ""; notice = "PIN 불일치" }
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)
                .padding(bottom = 36.dp),
        ) {
            Text(
                when {
                    setupRequired && confirming -> "한 번 더 입력해 확인하세요"
                    setupRequired -> "6자리 새 PIN 정하기"
                    confirming -> "한 번 더 입력해 확인하세요"
                    else -> "PIN 입력"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(16.dp))
            // The length check only guards the assignment: a seventh character is dropped, but
            // error is cleared on every change.
            OutlinedTextField(
                value = pin, onValueChange = { if (it.length <= 6) pin = it; error = false },
                label = { Text("PIN (6자리)") },
                isError = error,
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            if (notice != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    notice!!, style = MaterialTheme.typography.bodySmall,
                    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(8.dp))
            // submit only runs with exactly 6 characters, so shorter entries never reach onSetup
            // or onSubmit.
            Button(onClick = { submit() }, enabled = pin.length == 6, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (setupRequired) {
                        if (confirming) "확인" else "다음"
                    } else if (confirming) {
                        "확인"
                    } else {
                        "열기"
                    },
                )
            }
        }
    }
}

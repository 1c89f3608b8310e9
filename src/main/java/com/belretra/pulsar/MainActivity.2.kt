package com.belretra.pulsar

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

/**
 * With detail null or blank, only the title and restart message are shown; the copyable detail and
 * its prompt appear only together.
 */
@Composable
private fun StartupFallbackScreen(detail: String? = null) {
    // Colours are fixed values rather than theme lookups, so this screen looks the same whatever
    // theme state startup reached.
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
                SelectionContainer {
                    Text(
                        text = detail,
                        modifier = Modifier.padding(top = 14.dp),
                        color = Color(0xFF94A3B8),
                        fontSize = 10.sp
                    )
                }
                // This sits outside the SelectionContainer, so a selection covers only the detail
                // text, not this prompt.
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

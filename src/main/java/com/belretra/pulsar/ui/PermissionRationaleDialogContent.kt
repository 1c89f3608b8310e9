/*
 * Builds the scrollable body of a permission explanation dialog as a composable lambda that a card
 * can call with its ColumnScope. The content runs top to bottom: heading texts, one bordered row
 * for each PERMISSIONS entry, a closing notice and two buttons. All colours come from the injected
 * PulsarPalette. The dialog holds no state of its own; the two button callbacks hand the decision
 * back to the caller.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.ui.theme.PulsarPalette

private class PermissionRationaleDialogContent(
    private val palette: PulsarPalette,
    private val onLater: () -> Unit,
    private val onContinue: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // heightIn comes before verticalScroll, so the visible area stops at 640dp and any taller
        // content scrolls inside it; padding comes after the scroll, so the 18dp inset scrolls
        // along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("🔒 개인정보 0% 선언", color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                "중앙 서버 없음 · 계정 없음 · 광고/분석 SDK 없음",
                color = palette.mesh,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "PULSAR는 기기 안에서만 동작합니다. 아래 권한은 해당 기능을 켤 때만 사용하고, 거부해도 오프라인 메시와 무전은 그대로 동작합니다.",
                color = palette.dim,
                fontSize = 9.sp,
                lineHeight = 14.sp,
            )
            // With the column's 8dp spacing on both sides, this spacer leaves an 18dp gap (8 + 2 +
            // 8) between the intro text and the first permission row.
            Spacer(modifier = Modifier.height(2.dp))
            // Each entry needs icon, title and reason; an empty list simply renders no rows.
            PERMISSIONS.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, palette.line, RoundedCornerShape(9.dp))
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(item.icon, fontSize = 13.sp)
                    // Padding of 3dp on an empty spacer gives it a 6dp width, which separates the
                    // icon from the text.
                    Spacer(modifier = Modifier.padding(3.dp))
                    // weight(1f) gives the text column all the row width left after the icon, so
                    // long reasons wrap instead of overflowing.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.title, color = palette.text, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                        Text(item.reason, color = palette.dim, fontSize = 8.sp, lineHeight = 11.5.sp)
                    }
                }
            }
            Text(
                "메시지는 RAM에만 있고 잠금·흔들기·백그라운드 전환 시 0으로 소각됩니다.",
                color = palette.amber,
                fontSize = 8.sp,
                lineHeight = 11.5.sp,
            )
            // Both buttons take weight 1f, so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = onLater,
                    modifier = Modifier.weight(1f),
                ) { Text("나중에 단계별螺드", color = palette.dim) }
                // The half-alpha mesh border makes this button stand out from the borderless one
                // beside it.
                TextButton(
                    onClick = onContinue,
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, palette.mesh.copy(alpha = 0.5f), RoundedCornerShape(9.dp)),
                ) {
                    Text("계속 부여", color = palette.text, fontSize = 9.5.sp)
                }
            }
        }
    }
}

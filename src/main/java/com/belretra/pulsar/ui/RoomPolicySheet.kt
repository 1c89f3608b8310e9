package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.ghost.RetentionMode
import com.belretra.pulsar.ghost.SecurityProfile
import com.belretra.pulsar.ghost.badgeLabel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

@Composable
fun RoomPolicyBadge(
    state: PulsarState,
    room: Room,
    pendingOffline: Int,
    onClick: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    val policy = state.policyFor(room.id)
    val color = policyColor(policy, p)
    // The first padding is outside the tinted, clickable area. The second pads the content inside
    // it.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .background(p.panel.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .border(0.75.dp, color.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false, the label shrinks and ellipsizes when space runs out, but never
        // grows. The trailing Spacer takes the leftover width.
        Text(
            policy.badgeLabel(), color = color, fontSize = 9.5.sp,
            fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(6.dp))
        // Retention is shown only when it is not NORMAL, and the count only when it is above zero.
        // With three pending items this gives "<transport> · <retention> · 대기 3".
        val tail = buildString {
            append(policy.transport.title)
            if (policy.retention != RetentionMode.NORMAL) append(" · ${policy.retention.title}")
            if (pendingOffline > 0) append(" · 대기 $pendingOffline")
        }
        Text(
            tail, color = p.dim.copy(alpha = 0.85f), fontSize = 8.sp,
            fontFamily = FontFamily.Monospace, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // This pushes the "바꾸기" hint to the far end of the row.
        Spacer(Modifier.weight(1f))
        Text(
            "바꾸기 ›", color = color.copy(alpha = 0.85f), fontSize = 8.5.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Branch order sets the color: HIGH_ASSURANCE wins over all others, and localOnly is checked
 * before PRIVATE, so a local-only PRIVATE policy shows accent, not mesh.
 */
fun policyColor(policy: GhostPolicy, p: com.belretra.pulsar.ui.theme.PulsarPalette): Color = when {
    policy.profile == SecurityProfile.HIGH_ASSURANCE -> p.amber
    policy.profile == SecurityProfile.GHOST -> p.accent
    policy.localOnly -> p.accent
    policy.profile == SecurityProfile.PRIVATE -> p.mesh
    else -> p.dim
}

/*
 * Turns label-to-callback pairs into one horizontally scrolling row of ChatButtons, in the order
 * given.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 실험실 행: 이름 붙은 작은 버튼 한 줄(넘치면 옆으로 민다). */
@Composable
internal fun SmallRow(vararg buttons: Pair<String, () -> Unit>) {
    // Each row remembers its own scroll state, so rows scroll independently of each other.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no pairs, the row is empty.
        buttons.forEach { (label, onClick) -> ChatButton(label, onClick = onClick) }
    }
}

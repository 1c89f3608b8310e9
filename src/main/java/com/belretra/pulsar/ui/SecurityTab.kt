/*
 * Lays out the security tab as one vertically scrolling column, holding the defence section and
 * then the identity, key and lab section, both fed the same state and view model.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState

/** 보안 탭: 구역마다 한 절(방어 · 신원·암호·실험). */
@Composable
fun SecurityTab(state: PulsarState, viewModel: PulsarViewModel) {
    // verticalScroll comes before padding, so the 12 dp padding belongs to the scrolled content
    // and moves with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SecurityDefenseSection(state, viewModel)
        SecurityKeysSection(state, viewModel)
    }
}

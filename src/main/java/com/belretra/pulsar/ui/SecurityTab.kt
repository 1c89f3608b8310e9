package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState

/** 보안 탭: 섹션을 차례로 쌓고 스크롤한다. */
@Composable
fun SecurityTab(state: PulsarState, viewModel: PulsarViewModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SecurityKeysSection(state, viewModel)
    }
}

/*
 * Bottom-sheet picker for tactical codebook entries, drawn over a dimmed full-screen backdrop. It
 * reads the palette and the current AppLanguage once per composition, then renders a header, a
 * grid of language chips, a scrollable two-column grid of codebook entries and a static footer
 * note. Language chips hand the chosen value to AppLanguage.select. Entry cards pass only their id
 * upward through onSend. Closing goes through onDismiss, from either the backdrop or the ✕ button.
 */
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belretra.pulsar.crypto.TacticalCodebook
import com.belretra.pulsar.i18n.AppLanguage
import com.belretra.pulsar.i18n.Strings
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

import kotlin.text.Charsets

/**
 * 코드북 시트. 코드를 누르면 문장 대신 codeId(wire 2바이트)만 onSend로 넘기고,
 * 각 문장은 현재 선택된 언어로 표시된다.
 */
@Composable
fun CodebookSheet(onDismiss: () -> Unit, onSend: (codeId: String) -> Unit) {
    val p = LocalPulsarPalette.current
    // Both the chip highlight and every sentence below are driven by this single value, so they
    // always agree with each other within one composition.
    val language = AppLanguage.current

    // The backdrop fills the screen and is itself clickable, so a tap anywhere outside the card
    // closes the sheet.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        Card(
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            colors = CardDefaults.cardColors(containerColor = p.panel)
        ) {
            // The empty tap detector swallows taps on the sheet body so they do not fall through
            // to the backdrop's dismiss click; removing it would close the sheet whenever blank
            // card space is tapped.
            Column(
                Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "📖 ${Strings.t("codebook")} · 2B",
                        color = p.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    TextButton(onClick = onDismiss) { Text("✕", color = p.dim) }
                }
                Text(
                    "코드 하나가 12개 언어 문장을 대신합니다. 전파에는 2바이트만 실리고, 받는 쪽은 자기 언어로 풀어 읽습니다.",
                    color = p.dim,
                    fontSize = 9.5.sp,
                    lineHeight = 14.sp
                )
                // Shows the active language code in upper case as a monospace caption above the
                // chip grid.
                Text(
                    "LANGUAGE · ${language.code.uppercase()}",
                    color = p.dim,
                    fontSize = 8.5.sp,
                    fontFamily = FontFamily.Monospace
                )
                // Languages are laid out four per row in enum order; each chip takes an equal
                // weight so the row's width is split evenly.
                AppLanguage.entries.chunked(4).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { candidate ->
                            val selected = candidate == language
                            Box(
                                Modifier
                                    .weight(1f)
                                    .background(
                                        if (selected) p.accent.copy(alpha = 0.14f) else p.panelAlt,
                                        RoundedCornerShape(7.dp)
                                    )
                                    .border(
                                        1.dp,
                                        if (selected) p.accent.copy(alpha = 0.6f) else p.line,
                                        RoundedCornerShape(7.dp)
                                    )
                                    .clickable { AppLanguage.select(candidate) }
                                    .padding(vertical = 6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    candidate.nativeName,
                                    color = if (selected) p.text else p.dim,
                                    fontSize = 8.sp
                                )
                            }
                        }
                        // Pads a short last row with weighted spacers so its chips keep the same
                        // width as full rows; with 10 languages the last row holds 2 chips plus 2
                        // spacers.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                Spacer(Modifier.height(2.dp))
                // The entry list is capped at 360dp and scrolls beyond that, so a long codebook
                // does not push the footer off screen.
                Column(
                    Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Entries are shown two per row in TacticalCodebook.entries order.
                    TacticalCodebook.entries.chunked(2).forEach { rowEntries ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowEntries.forEach { entry ->
                                val sentenceBytes = entry.sentence(language)
                                    .toByteArray(Charsets.UTF_8).size
                                Box(
                                    Modifier.weight(1f)
                                        .background(p.panelAlt, RoundedCornerShape(11.dp))
                                        .border(1.dp, p.line, RoundedCornerShape(11.dp))
                                        .clickable { onSend(entry.id) }
                                        .padding(horizontal = 9.dp, vertical = 8.dp)
                                ) {
                                    Column {
                                        Text(
                                            "#${entry.id}  ${entry.token()}",
                                            color = p.accent,
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.Monospace
                                        )
                                        Spacer(Modifier.height(3.dp))
                                        Text(
                                            entry.sentence(language),
                                            color = p.text,
                                            fontSize = 9.5.sp,
                                            lineHeight = 13.sp
                                        )
                                        Spacer(Modifier.height(3.dp))
                                        // Saving is computed as (1 - 2 / bytes) * 100 and then
                                        // truncated: a 40-byte sentence gives 1 - 0.05 = 0.95,
                                        // shown as 95%. The coerceAtLeast(1) keeps an empty
                                        // sentence from dividing by zero.
                                        Text(
                                            "2B wire · 문장 ${sentenceBytes}B · ${((1f - 2f / sentenceBytes.coerceAtLeast(1)) * 100).toInt()}% 절감",
                                            color = p.dim.copy(alpha = 0.8f),
                                            fontSize = 7.5.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                }
                            }
                            // With an odd number of entries, the final row gets one spacer so the
                            // lone card stays half width.
                            if (rowEntries.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // The footer is fixed descriptive text; nothing in it is computed from the entries
                // or the selected language.
                Column(
                    Modifier.fillMaxWidth()
                        .background(p.panelAlt, RoundedCornerShape(9.dp))
                        .padding(horizontal = 10.dp, vertical = 7.dp)
                ) {
                    Text(
                        "NTN 64B 패킷에는 flags bit3(0x08)이 서고 본문 2바이트에 코드가 들어갑니다. LoRa 프레임도 같은 2바이트 wire를 씁니다.",
                        color = p.dim,
                        fontSize = 8.5.sp,
                        lineHeight = 12.sp
                    )
                }
            }
        }
    }
}

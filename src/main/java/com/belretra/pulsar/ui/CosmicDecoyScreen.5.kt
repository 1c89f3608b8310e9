package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Decoy chat screen: header bar, message list and input row.
@Composable
fun DecoyChatScreen(
    onBack: () -> Unit,
    onUnlockRequest: () -> Unit = {},
) {
    val paper = Color(0xFFF2F1ED)
    val ink = Color(0xFF191919)
    val messages = remember { mutableStateListOf<String>() }
    val draft = remember { mutableStateOf("") }
    val titleTaps = remember { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize().background(paper),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("‹", color = ink, fontSize = 26.sp)
            }
            // Tapping the title counts towards the unlock request
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTitleTapped(onUnlockRequest, titleTaps) },
            ) {
                Text("메시지", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("대화 없음", color = Color(0xFF9A978F), fontSize = 10.sp)
            }
            Text("☰", color = Color(0xFF8D8A83), fontSize = 18.sp)
        }

        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            items(messages) { msg ->
                val isMine = msg.startsWith("Pulsar:")
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    Text(
                        text = msg.substringAfter(": "),
                        color = ink,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .background(if (isMine) Color(0xFFFFF3C2) else Color.White, shape = RoundedCornerShape(7.dp))
                            .padding(10.dp),
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = draft.readDraft(),
                onValueChange = { draft.writeDraft(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("메시지 입력") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onKeyboardSend(messages, draft, this) }),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = { onSendClick(messages, draft) },
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFE25A), contentColor = Color(0xFF3A2F00)),
            ) {
                Text("➤")
            }
        }
    }
}

/**
 * The count is never reset here, so from the fifth tap on every further tap calls onUnlockRequest
 * again.
 */
private fun onTitleTapped(onUnlockRequest: () -> Unit, titleTaps: MutableState<Int>) {
    val next = titleTaps.value + 1
    titleTaps.value = next
    if (next >= 5) onUnlockRequest()
}

private fun onSendClick(
    messages: SnapshotStateList<String>,
    draft: MutableState<String>,
) {
    // Whitespace-only drafts trim to empty and add nothing, so no reply is added either.
    val cleaned = draft.readDraft().trim()
    if (cleaned.isEmpty()) return

    // Order matters: the sent line goes first, then the draft is cleared, then the fixed reply is
    // added. Each non-empty send therefore grows the list by exactly two entries.
    messages += "Pulsar: $cleaned"
    draft.writeDraft("")
    messages += "Mom: Did you eat?"
}

private fun onKeyboardSend(
    messages: SnapshotStateList<String>,
    draft: MutableState<String>,
    scope: KeyboardActionScope,
) {
    // The message is sent before the default Send action runs, so the draft is already cleared and
    // recorded when the keyboard acts.
    onSendClick(messages, draft)
    scope.defaultKeyboardAction(ImeAction.Send)
}

/**
 * All reads and writes of the draft go through these two helpers, so the field and both send paths
 * see the same state.
 */
private fun MutableState<String>.readDraft() = value
private fun MutableState<String>.writeDraft(text: String) {
    value = text
}

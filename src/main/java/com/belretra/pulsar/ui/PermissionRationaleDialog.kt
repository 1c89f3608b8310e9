/*
 * Two Compose screens render the same PERMISSIONS list as icon, title and reason rows, so editing
 * that list changes both screens at once. PermissionRationaleDialog shows the list in a platform
 * Dialog with a continue button and a later button. PrivacyDeclarationSheet draws it inside a
 * dimmed full-screen backdrop with a bottom-anchored card. Both take their colors from the current
 * LocalPulsarPalette value and report every user choice only through the callbacks they are given.
 */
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import com.belretra.pulsar.ui.theme.PulsarPalette

// 권한별 아이콘 · 이름 · 사용 이유
internal val PERMISSIONS = listOf(
    PermissionReason("📡", "근거리 통신 (BLE · Wi-Fi Direct)", "주변 기기와 메시·무전을 주고받을 때만 사용합니다. 위치 추적에 쓰지 않습니다(neverForLocation)."),
    PermissionReason("📍", "위치 (SOS 레이더)", "구조 요청 시 내 좌표를 주변에 알리는 용도입니다. 상시 수집하거나 서버로 보내지 않습니다."),
    PermissionReason("🎙️", "마이크 (PTT 무전)", "누르고 말할 때만 녹음하며, 녹음 파일을 저장하지 않습니다."),
    PermissionReason("📷", "카메라 (QR 초대 · 플래시)", "QR 스캔과 후면 플래시 모스 발신에만 사용합니다. 사진 촬영·전송은 하지 않습니다."),
    PermissionReason("🔔", "알림", "공식 재난·기상특보와 메시지 도착을 알립니다."),
    PermissionReason("🌐", "인터넷 (선택)", "기본 OFF. 공개 라디오·공식 재난 피드·Tor를 켤 때만 해당 공개 서비스에 직접 접속하며 IP가 전달될 수 있습니다.")
)

/** 권한을 요청하기 직전에 띄우는 "왜 필요한지" 설명 다이얼로그. */
@Composable
fun PermissionRationaleDialog(onContinue: () -> Unit, onLater: () -> Unit) {
    val p = LocalPulsarPalette.current
    // A dismiss request such as a back press or an outside tap calls onLater, so the caller cannot
    // tell it apart from pressing the later button; only the continue button calls onContinue.
    Dialog(onDismissRequest = onLater) {
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = p.panel)) {
            // Padding comes before verticalScroll, so the 20dp inset stays fixed while the header,
            // six rows and buttons scroll inside it on short screens.
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("🔑 권한 요청 전에 알려드릴 것", color = p.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("이 권한들은 기능에만 쓰이며, 위치 추적·사진 전송·마이크 녹음 저장은 하지 않습니다. 인터넷은 선택 기능을 켠 때만 해당 공개 서비스에 직접 접속합니다(IP 전달 가능).", color = p.dim, fontSize = 12.sp, lineHeight = 18.sp)
                // Rows follow list order, and a row is drawn for each entry with no filtering.
                PERMISSIONS.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text(r.icon, fontSize = 16.sp)
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text column whatever width remains after the icon
                        // and the 8dp spacer, so long reasons wrap instead of pushing the row past
                        // the card edge.
                        Column(Modifier.weight(1f)) {
                            Text(r.title, color = p.text, fontSize = 12.sp)
                            Text(r.reason, color = p.dim, fontSize = 11.sp, lineHeight = 16.sp)
                        }
                    }
                }
                // End arrangement keeps both buttons at the right edge, with the later button
                // first and the continue button rightmost.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onLater) { Text("나중에", color = p.dim) }
                    Button(onClick = onContinue, colors = ButtonDefaults.buttonColors(containerColor = p.red)) { Text("계속 진행") }
                }
            }
        }
    }
}

/** 개인정보 0% 선언 시트. 권한별 용도 + 선택 기능의 인터넷 접속 안내(기본 OFF). */
@Composable
fun PrivacyDeclarationSheet(onDismiss: () -> Unit) {
    val p = LocalPulsarPalette.current
    // The 85% black backdrop fills the screen and is itself clickable, so a tap on the dimmed area
    // closes the sheet the same way as the close button.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        Card(
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            colors = CardDefaults.cardColors(containerColor = p.panel)
        ) {
            // heightIn caps the card at 660dp. verticalScroll comes before padding here, the
            // reverse of the dialog, so the 18dp inset scrolls along with the content.
            Column(Modifier.fillMaxWidth().heightIn(max = 660.dp).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("🔒 개인정보 0% 선언", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss) { Text("닫기", color = p.dim) }
                }
                Text("중앙 서버 없음 · 계정 없음 · 개인정보 수집 0%", color = p.mesh, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                PERMISSIONS.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text(r.icon, fontSize = 12.sp)
                        // Padding on an empty Spacer is applied on both sides, giving 3 + 3 = 6dp
                        // of width between icon and text.
                        Spacer(Modifier.padding(3.dp))
                        Column(Modifier.weight(1f)) {
                            Text(r.title, color = p.text, fontSize = 9.5.sp)
                            Text(r.reason, color = p.dim, fontSize = 8.sp, lineHeight = 11.5.sp)
                        }
                    }
                }
                // This note sits below the list in amber and repeats the internet caveat, so it
                // stays visible even after scrolling past the internet row.
                Text("선택 기능(공개 라디오·재난 피드·Tor)을 켜면 해당 공개 서비스에 직접 접속하며 IP가 전달될 수 있습니다. 기본값은 모두 OFF입니다.", color = p.amber, fontSize = 8.sp, lineHeight = 11.5.sp)
            }
        }
    }
}

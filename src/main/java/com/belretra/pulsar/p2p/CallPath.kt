/*
 * Lists the routes a call can take, each with a key equal to its constant name plus badge and
 * detail text; CallSessionManager switches these as phases change.
 */
package com.belretra.pulsar.p2p

/**
 * 통화의 현재 경로. "직통 구간"과 "릴레이 경유"를 구분해서 보여준다.
 */
enum class CallPath(val key: String, val badge: String, val detail: String) {
    CHECKING("CHECKING", "경로 확인 중", "STUN 으로 공인 주소를 찾는 중"),
    DIRECT("DIRECT", "⚡ P2P 직통 (무제한)", "릴레이를 거치지 않는 UDP 직통"),
    RELAY("RELAY", "🌐 릴레이 폴백 (단기 통화)", "공개 중계 경유 · 암호문만 통과"),
    OFFLINE("OFFLINE", "📡 근거리 오프라인", "BLE/Wi-Fi Direct 근거리 직통"),
    RECOVERING("RECOVERING", "📶 회선 복구 중", "네트워크가 바뀌어 경로를 다시 잡는 중"),
    NONE("NONE", "경로 없음", "아직 연결되지 않음"),
}

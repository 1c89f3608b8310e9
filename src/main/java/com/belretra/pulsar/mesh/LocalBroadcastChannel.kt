package com.belretra.pulsar.mesh

import com.belretra.pulsar.core.LocalPostState
import java.security.SecureRandom

/**
 * 반경 안 무선 전달.
 *
 * 근처 기기끼리 주고받는 아주 작은 평문 방송 채널.
 * 형식: PREFIX|카테고리|id|시각|본문.
 * 반경 밖이거나, TTL 이 지났거나, 이미 본 id 인 메시지는 버린다.
 */
class LocalBroadcastChannel(
    /** 수신을 받아들이는 최대 거리(미터). */
    val radiusMeters: Int = DEFAULT_RADIUS_METERS,
    /** 메시지 유효 시간. */
    private val ttlMillis: Long = TTL_MINUTES * 60L * 1000,
    private val maxTextLength: Int = 80
) {
    /** 미리 정한 전달 종류와 기본 문구. */
    enum class Category(val title: String, val preset: String) {
        EXIT_BLOCKED("출구 막힘", "출구 막힘 · 반대편 계단으로"),
        CHARGER("충전기 있음", "충전기 있음 · 1번 출구 앞"),
        RESCUE("구조 요청", "구조 요청 · 부상자 1명"),
        SAFE("안전 확보", "안전 확보 · 인원 확인 중"),
        GENERAL("현장 공지", "")
    }

    /** 보낼 메시지와 그 전송 바이트. */
    data class Draft(
        val id: String,
        val text: String,
        val category: Category,
        val atMillis: Long,
        val wire: ByteArray
    )

    private val random = SecureRandom()
    private val seen = linkedSetOf<String>()

    var sent: Int = 0
        private set
    var heard: Int = 0
        private set

    /** 새 id 를 붙여 전송 바이트를 만든다. */
    fun draft(category: Category, text: String): Draft {
        // The body is trimmed, then capped at maxTextLength characters (80 by default).
        val body = text.trim().take(maxTextLength)
        val id = newId()
        val now = System.currentTimeMillis()
        // 자기 메시지가 되돌아와도 다시 받지 않도록 기록한다.
        seen += id
        sent++
        val wire = "$PREFIX|${category.name}|$id|$now|$body".toByteArray(Charsets.UTF_8)
        return Draft(id, body, category, now, wire)
    }

    /** 카테고리의 기본 문구로 보낸다. */
    fun draft(category: Category): Draft = draft(category, category.preset)

    /**
     * 받은 바이트를 [LocalPostState]로 바꾼다. 형식이 틀리거나, 본문이 비었거나,
     * 반경 밖이거나, 만료되었거나, 이미 본 메시지면 null 을 돌려준다.
     */
    fun parse(
        payload: ByteArray,
        sender: String = "주변",
        distanceMeters: Int = 0,
        nowMillis: Long = System.currentTimeMillis()
    ): LocalPostState? {
        val text = payload.toString(Charsets.UTF_8)
        if (!text.startsWith(PREFIX)) return null

        // limit = 5 keeps any later '|' inside the body instead of splitting it further.
        val parts = text.split('|', limit = 5)
        if (parts.size < 5) return null

        // An unknown category name is still accepted, as GENERAL.
        val category = runCatching { Category.valueOf(parts[1]) }.getOrDefault(Category.GENERAL)
        val id = parts[2]
        // An unreadable time falls back to nowMillis, so the message passes the TTL check with age
        // 0.
        val at = parts[3].toLongOrNull() ?: nowMillis
        val body = parts[4]
        if (body.isBlank()) return null

        // The id is recorded only after the radius and TTL checks pass. A copy rejected here can
        // still be accepted later from closer or sooner.
        if (!withinRadius(distanceMeters)) return null
        // The default TTL is 30 minutes, which is 1,800,000 ms. A timestamp in the future gives a
        // negative age and passes.
        if (nowMillis - at > ttlMillis) return null
        if (!seen.add(id)) return null
        heard++

        return LocalPostState(id, body, category.title, sender, distanceMeters, at, false)
    }

    /**
     * Negative distances are rejected, and radiusMeters itself is accepted.
     */
    fun withinRadius(distanceMeters: Int): Boolean =
        distanceMeters in 0..radiusMeters

    /** TTL 이 지난 게시물을 걸러낸다. */
    fun prune(posts: List<LocalPostState>, nowMillis: Long = System.currentTimeMillis()): List<LocalPostState> =
        posts.filter { nowMillis - it.atMillis <= ttlMillis }

    /** 현재 시각(36진)과 난수(16진)로 만든 id. */
    fun newId(): String {
        val millis = System.currentTimeMillis().toString(36)
        // The nonce is 0..65534, written in hex without padding.
        val nonce = random.nextInt(0xFFFF).toString(16)
        return "L$millis$nonce"
    }

    companion object {
        const val DEFAULT_RADIUS_METERS = 500
        const val TTL_MINUTES = 30

        /** 다른 바이트와 구분하는 머리말. */
        const val PREFIX = "PULSAR-500"
    }
}

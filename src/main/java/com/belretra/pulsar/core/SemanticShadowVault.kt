package com.belretra.pulsar.core

import kotlin.Triple

/**
 * Swaps chat lines for hiking or cooking sentences. nextIndex is shared state, so the covers
 * chosen depend on earlier nextCover calls.
 */
object SemanticShadowVault {
    data class ShadowLine(
        val index: Int,
        val outgoing: Boolean,
        val who: String,
        val time: String,
        val cover: String,
        val original: String,
    )

    private val HIKING = listOf(
        "이번 주말 북한산 anybody 가요?",
        "저는 토요일 아침 7시에 출발하려고요",
        "날씨 좋다던데 코스 추천 부탁드려요",
        "성북동 코스가 초보한테 무난해요",
        "점심은 김밥 싸 가는 걸로 하죠",
        "등산화 새로 샀는데 괜찮네요",
        "하산하고 막걸리 한잔 어때요",
        "다음 주는 관악산 가볼까요",
        "모임 사진 단톡에 올렸어요",
        "다들 무리하지 말고 천천히 올라와요"
    )
    private val COOKING = listOf(
        "오늘 저녁 레시피 공유해요",
        "된장찌개에 버섯 넣으면 국물이 좋아요",
        "저는 간장 비율을 1:1로 해요",
        "압력솥에 갈비찜 도전해 봤는데 성공했어요",
        "요리 모임 다음 달 메뉴 정할까요",
        "김치 숙성이 잘 됐네요",
        "파기름 미리 내 두면 편해요",
        "이번 주 장보기 목록 올려요",
        "불 조절이 제일 어려운 것 같아요",
        "맛있게 드세요!"
    )
    private var nextIndex = 0

    fun shadow(originals: List<Triple<Boolean, String, String>>): List<ShadowLine> =
        originals.mapIndexed { i, meta ->
            // every third line draws its cover from the cooking deck
            val deck = if (i % 3 == 2) COOKING else HIKING
            ShadowLine(
                i,
                meta.first,
                meta.second,
                meta.third,
                deck[(nextIndex + i * 3) % deck.size],
                ""
            )
        }

    /**
     * The index is bumped before use, so the first call with salt 0 returns deck[7].
     */
    fun nextCover(outgoing: Boolean, salt: Int = 0): String {
        val deck = if (outgoing) HIKING else COOKING
        nextIndex += 1
        return deck[(nextIndex * 7 + salt) % deck.size]
    }

    fun deckSize(): Int = HIKING.size + COOKING.size

    fun authorize(verified: Boolean): Boolean = verified

    fun notificationFor(line: ShadowLine): String =
        (if (line.outgoing) "등산 모임 · " else "요리 모임 · ") + line.who
}

package com.belretra.pulsar

import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.managers.BurnManager

/**
 * [BurnManager.Callbacks] implementation backed by the ViewModel state
 * maps.
 */
internal class BurnCallbacks(private val viewModel: PulsarViewModel) : BurnManager.Callbacks {
    /** 방의 메모리 메시지를 비우고 첨부 바이트를 0으로 덮는다. 지운 메시지 수를 돌려준다. */
    override fun clearMessages(roomId: String): Int {
        val list = viewModel.messagesByRoom[roomId] ?: return 0
        val count = list.size
        // Attachment bytes are zeroed in place before the list is replaced, so they do not stay
        // readable in memory after the messages are dropped.
        list.forEach { msg ->
            msg.attachment?.bytes?.fill(0)
        }
        viewModel.messagesByRoom[roomId] = emptyList<Message>().toMutableList()
        return count
    }

    /** 방의 초대 코드와 같은 코드를 릴레이 캐시와 엔드포인트 목록에서 제거한다. */
    override fun clearRoomCode(roomId: String): Int {
        val room = viewModel.rooms.firstOrNull { it.id == roomId } ?: return 0
        val raw = room.inviteCode?.let { InviteCodes.normalizePeer(it) }.orEmpty()
        viewModel.relayCodeCache = viewModel.relayCodeCache.filterTo(mutableSetOf()) { !viewModel.sameCode(it, raw) }
        viewModel.endpointCodes.entries.removeIf { (_, code) -> viewModel.sameCode(code, raw) }
        // Returns 1 whenever the room has a non-empty code, even if no cache or endpoint entry
        // matched.
        return if (raw.isEmpty()) 0 else 1
    }

    /** 방의 초대 코드 기준 페어 세션 상태와 정책 봉인을 파기하고 그룹 키를 0으로 덮는다. 실패는 무시한다. */
    override fun clearSessionResidue(roomId: String): Int {
        val room = viewModel.rooms.firstOrNull { it.id == roomId } ?: return 0
        val raw = room.inviteCode?.let { InviteCodes.normalizePeer(it) }.orEmpty()
        // Each forget is wrapped separately so a failure in one still lets the other run and the
        // group key get wiped.
        runCatching { viewModel.pmsg2.forget(raw) }
        runCatching { viewModel.policySeal.forget(roomId) }
        // Zero the cached group key.
        viewModel.groupKey.fill(0)
        return if (raw.isEmpty()) 0 else 1
    }
}

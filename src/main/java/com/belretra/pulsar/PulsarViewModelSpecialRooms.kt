package com.belretra.pulsar

import com.belretra.pulsar.advanced.EphemeralMemoryRoom
import com.belretra.pulsar.core.BurnAfterViews
import com.belretra.pulsar.advanced.HoneypotRoom
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.RoomKind

/*
 * 특별한 방: 휘발 방(메모리에만, 닫으면 본문을 0으로 덮고 사라짐)과 미끼 방(더미 문서만, 열람을 센다).
 */

/** 휘발 방: 초대 코드가 있는 방이지만 저장하지 않고, 본문은 EphemeralMemoryRoom 에만 둔다. */
internal fun PulsarViewModel.openEphemeralRoomBody() {
    val base = repository.roomFromCode(InviteCodes.generate())
    val room = base.copy(name = "휘발 · ${base.name}", ephemeral = true)
    ephemeralRooms[room.id] = EphemeralMemoryRoom(room.id, room.name)
    update { it.copy(v7EphemeralRoomId = room.id, v7EphemeralMessages = 0) }
    addRoom(room)
    log("⏳ 휘발 방 · 디스크에 쓰지 않고 닫으면 사라집니다")
}

/** 휘발 방에 든 메시지를 메모리 방에도 적는다. */
internal fun PulsarViewModel.noteEphemeral(message: Message) {
    val memory = ephemeralRooms[message.roomId] ?: return
    memory.append(message.text, if (message.direction == Direction.OUT) "OUT" else "IN")
    update { it.copy(v7EphemeralMessages = memory.messageCount) }
}

/** 휘발 방을 닫는다: 본문을 0으로 덮고 방과 메시지를 목록에서 지운다. */
internal fun PulsarViewModel.closeEphemeralRoomBody(roomId: String) {
    val memory = ephemeralRooms.remove(roomId) ?: return
    val wiped = memory.close()
    burnManager.burn(roomId, "휘발 방 닫힘")
    messagesByRoom.remove(roomId)
    rooms = rooms.filterNot { it.id == roomId }
    setRelayCodes()
    update { it.copy(v7EphemeralRoomId = "", v7EphemeralMessages = 0) }
    publishRooms()
    log("⏳ 휘발 방 닫힘 · 본문 ${wiped}개 회수 · 디스크 쓰기 ${memory.diskWrites}")
}

/** 미끼 방: 초대 코드 없이 더미 문서만 보이는 방. */
internal fun PulsarViewModel.openHoneypotRoomBody() {
    val name = HoneypotRoom.displayName(rooms.count { it.honeypot })
    val room = com.belretra.pulsar.core.Room(
        HoneypotRoom.newId(), RoomKind.GROUP, name, memberCount = 1, hops = 0, fingerprint = "—",
        link = "미끼", honeypot = true, createdMillis = System.currentTimeMillis(),
    )
    rooms = rooms + room
    update { it.copy(v7HoneypotRoomId = room.id) }
    selectRoom(room.id)
}

/** 미끼 방을 열 때마다 센다. 금고 안에서 여는 것은 소유자, 위장 중이면 침입으로 Sentinel 에 남긴다. */
internal fun PulsarViewModel.noteHoneypotOpen(roomId: String): HoneypotRoom.View? {
    val room = rooms.firstOrNull { it.id == roomId && it.honeypot } ?: return null
    val now = System.currentTimeMillis()
    val access = if (_state.value.decoyMode) HoneypotRoom.Access.DECOY_MODE else HoneypotRoom.Access.OWNER
    if (access != HoneypotRoom.Access.OWNER) sentinel.observe(HoneypotRoom.intrusionEvent(room.id, access, now))
    update { it.copy(v7HoneypotOpens = it.v7HoneypotOpens + 1) }
    return HoneypotRoom.open(room.name, access, if (access == HoneypotRoom.Access.OWNER) 0L else now)
}

/** 작성창의 글을 N회 열람 후 소각하는 쪽지로 발급한다. */
internal fun PulsarViewModel.issueBurnAfterViewsBody(views: Int) {
    val text = _state.value.draft.trim().ifEmpty { return }
    burnAfterViews.issue(text, views)
    update { it.copy(draft = "") }
    syncBurnView()
}

/** 쪽지를 한 번 연다 — 마지막 열람이면 본문을 지운다. 열 수 없으면 빈 본문. */
internal fun PulsarViewModel.openBurnAfterViewsBody(): BurnAfterViews.ViewResult =
    burnAfterViews.open().also { result ->
        syncBurnView(result.code)
        log("👁 ${result.code} · 남은 열람 ${result.viewsLeft}")
    }

private fun PulsarViewModel.syncBurnView(code: String = "ISSUED") {
    val t = burnAfterViews.current() ?: return
    update {
        it.copy(burnView = it.burnView.copy(
            id = t.id, remainingViews = t.viewsLeft, maxViews = t.maxViews, burned = t.burned, opened = t.opened,
            copyBlocks = t.copyBlocks, forwardBlocks = t.forwardBlocks, lastCode = code,
        ))
    }
}

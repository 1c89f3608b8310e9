/*
 * Sends a transfer's chunks in order over the local transport, and also over the relay when it is
 * live. Chunks that are already acknowledged are skipped, and each chunk's acknowledgement key is
 * stored so a receipt can be traced back to its transfer and index. Every send is also offered to
 * two schedulers, and the loop pauses briefly when the realtime scheduler closes bulk traffic.
 * Progress is published periodically, and stopping early posts a notice to the room.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.DeliveryReceipt
import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.hypermesh.scheduler.RealtimeScheduler
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.ptt.TrafficPriority

internal suspend fun sendFileBytes(
    chunks: List<FileTransferManager.Chunk>,
    model: PulsarViewModel,
    head: FileTransferManager.Chunk,
    code: String,
    relayLive: Boolean,
    room: Room,
) {
    var sent = 0
    for (ch in chunks) {

        model.chunkAcks.begin(head.transferId, chunks.size)
        // Acknowledged chunks count as sent without being broadcast again.
        if (model.chunkAcks.received(head.transferId).contains(ch.chunkIndex)) {
            sent++
            continue
        }
        runCatching {
            // The route map is cleared all at once past 8192 entries, which keeps its size
            // bounded.
            if (model.chunkAckRoutes.size > 8192) model.chunkAckRoutes.clear()
            model.chunkAckRoutes[DeliveryReceipt.chunkAck(head.transferId,
                ch.chunkIndex)] = head.transferId to ch.chunkIndex
        }
        // A chunk that fails to encode ends the loop and leaves sent below the total.
        val wire = PeerWire.encodeFileChunk(code, ch) ?: break
        runCatching { model.transport.broadcast(wire) }
        if (relayLive) model.relayPublish(code, wire, true)
        sent++
        model.fileChunksSent++

        runCatching {
            model.priority.enqueue(
                TrafficPriority.Item(
                    "${head.transferId}:${ch.chunkIndex}", TrafficPriority.TrafficClass.C5,
                    wire.size, System.currentTimeMillis()))
            model.priority.next()
        }
        val bulkOpen = runCatching {
            val ti = System.currentTimeMillis()
            val item = RealtimeScheduler.Item(
                "${head.transferId}:${ch.chunkIndex}",
                RealtimeScheduler.Priority.P3_BULK, wire.size, ti)
            if (model.realtimeScheduler.offer(item, ti)
                is RealtimeScheduler.Offer.Accepted) model.realtimeScheduler.poll(ti)
            model.realtimeScheduler.bulkAllowed()
        }.getOrDefault(true)
        if (!bulkOpen) kotlinx.coroutines.delay(15)
        // With 30 chunks, for example, the label updates at 12, 24 and 30.
        if (sent % 12 == 0 || sent == chunks.size)
            model.update { it.copy(fileProgressLabel =
                "📎 파일 전송 $sent/${chunks.size} 조각 · ${head.fileName}") }

        // pacing: yield every 8 chunks, short pause every 64
        if (sent % 8 == 0) kotlinx.coroutines.yield()
        if (sent % 64 == 0) kotlinx.coroutines.delay(40)
    }
    // This is reached only after an encoding failure has broken the loop.
    if (sent < chunks.size) {
        model.appendPolicyNotice(room,
            "📎 파일 전송 중단 · $sent/${chunks.size} 조각에서 멈췄습니다")
        model.log("📎 파일 송신 중단 · $sent/${chunks.size}")
    }
}

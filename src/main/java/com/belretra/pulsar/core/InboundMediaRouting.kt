/*
 * Decides, without side effects, where one inbound message goes: into an existing room, into a new
 * room keyed by its sealing code, or nowhere. Every code comparison runs through
 * InviteCodes.normalizePeer and ignores dashes. decide tries, in order, the peer mapped to the
 * local code, a room matching the sealing code, the bound code, and finally the single direct
 * room.
 */
package com.belretra.pulsar.core

object InboundMediaRouting {
    enum class Kind { EXISTING, CREATE, DROP }

    data class Decision(
        val kind: Kind,
        val roomCode: String = "",
    )

    fun normalize(code: String?): String = InviteCodes.normalizePeer(code.orEmpty())

    fun sameCode(a: String?, b: String?): Boolean {
        val left = normalize(a).replace("-", "")
        val right = normalize(b).replace("-", "")
        /**
         * Empty codes never match, not even each other, so blank inputs cannot select a room.
         */
        return left.isNotEmpty() && left == right
    }

    /**
     * Pure routing decision for one inbound message.
     */
    fun decide(
        sealingCode: String,
        myCode: String,
        peerCodeForMyCode: String?,
        roomCodes: Collection<String>,
        singleDirectRoomCode: String?,
        boundCode: String?,
    ): Decision {
        val sealing = normalize(sealingCode)
        if (sealing.length < 4) return Decision(Kind.DROP)

        val mine = normalize(myCode)
        val sealedWithMine = mine.isNotEmpty() && sameCode(sealing, mine)

        if (sealedWithMine && peerCodeForMyCode != null) {
            val peerNorm = normalize(peerCodeForMyCode)
            if (roomCodes.any { sameCode(it, peerNorm) }) return Decision(Kind.EXISTING, peerNorm)
        }
        if (!sealedWithMine) {
            roomCodes.firstOrNull { sameCode(it, sealing) }?.let { return Decision(Kind.EXISTING, it) }
        }
        if (boundCode != null && sameCode(boundCode, sealing)) {
            return Decision(Kind.EXISTING, normalize(boundCode))
        }

        return if (sealedWithMine) {
            singleDirectRoomCode?.let { Decision(Kind.EXISTING, normalize(it)) } ?: Decision(Kind.DROP)
        } else {
            // A foreign sealing code that matches nothing opens a new room under that code.
            Decision(Kind.CREATE, sealing)
        }
    }
}

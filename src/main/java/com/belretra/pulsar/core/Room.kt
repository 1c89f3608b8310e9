/*
 * Immutable description of a chat room; displayName prefixes the name by kind, e.g. GROUP "a"
 * gives "그룹: a".
 */
package com.belretra.pulsar.core

data class Room(
    val id: String,
    val kind: RoomKind,
    val name: String,
    val memberCount: Int,
    val hops: Int,
    val fingerprint: String,
    val link: String,
    val inviteCode: String? = null,
    val unread: Int = 0,
    val ephemeral: Boolean = false,
    val honeypot: Boolean = false,
    val createdMillis: Long = 0L,
) {
    /**
     * Any kind other than GROUP gets the 1:1 prefix.
     */
    val displayName: String get() = (if (kind == RoomKind.GROUP) "그룹: " else "1:1: ") + name
}

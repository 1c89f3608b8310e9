/*
 * Labels each room as either a group or a direct conversation.
 */
package com.belretra.pulsar.core

/**
 * The archive stores the constant's name, and unreadable names decode as DIRECT.
 */
enum class RoomKind { GROUP, DIRECT }

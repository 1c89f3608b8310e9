package com.belretra.pulsar.core

/**
 * 백킹은 문자열 하나다.
 */
interface RoomStore {
    fun read(): String?
    fun write(raw: String?): Boolean
}

/*
 * Lazily builds one value from the factory, caches it until invalidate clears it, and counts
 * factory runs; every access is synchronized.
 */
package com.belretra.pulsar.core

class KeyRing<T>(private val factory: () -> T) {
    private var value: T? = null
    private var creations = 0

    @Synchronized
    fun get(): T = value ?: factory().also {
        value = it
        creations++
    }

    @Synchronized
    fun creations(): Int = creations

    @Synchronized
    fun invalidate() {
        value = null
    }
}

/*
 * Keeps at most one close callback, so only the caller of take receives it and clears it.
 */
package com.belretra.pulsar.net

class StreamConnectionHolder {
    @Volatile
    private var current: (() -> Unit)? = null

    @Synchronized
    fun attach(close: () -> Unit) {
        current = close
    }

    @Synchronized
    fun detach(close: () -> Unit) {
        // A stale detach cannot clear a newer callback that was attached since.
        if (current == close) current = null
    }

    @Synchronized
    fun take(): (() -> Unit)? {
        val closeAction = current
        current = null
        return closeAction
    }

    @Synchronized
    fun isHolding(): Boolean = current != null
}

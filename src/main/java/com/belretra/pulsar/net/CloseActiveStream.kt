/*
 * Runs the given close action and silently discards any exception it throws.
 */
package com.belretra.pulsar.net

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.closeActiveStream(close: () -> Unit) {
    runCatching { close() }
}

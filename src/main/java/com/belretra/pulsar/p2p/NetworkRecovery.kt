/*
 * Watches the system default network and tells the callback when connectivity drops, comes back,
 * or moves to another transport. start saves the current transport as a snapshot and registers a
 * callback on the main looper. Each platform callback goes to evaluate, which re-reads the active
 * network and turns it into a transport label through describe. The pure classify function then
 * compares that label with the snapshot, and the snapshot is overwritten after each comparison.
 * stop unregisters, and start may be called again after it.
 */
package com.belretra.pulsar.p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * 기본(default) 네트워크 변화를 관찰해 전송 경로가 깨졌는지 알린다.
 */
class NetworkRecovery(
    context: Context,
    private val onEvent: (Change) -> Unit,
) {
    enum class Change { LOST, RESTORED, SWITCHED }

    private val manager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Platform callbacks arrive on the main thread, so onEvent also runs there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Volatile private var currentKey: String? = null
    @Volatile private var hadNetwork: Boolean = false

    fun start() {
        // A non-null callback means start already ran, so repeated calls do nothing.
        if (callback != null) return
        val cm = manager ?: return
        // The snapshot is taken before registering, so the first callback compares against the
        // real starting state and does not report RESTORED for a network that was already up.
        currentKey = describe(cm.activeNetwork, cm)
        hadNetwork = currentKey != null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = evaluate(cm)
            override fun onLost(network: Network) = evaluate(cm)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = evaluate(cm)
            override fun onUnavailable() = evaluate(cm)
        }
        callback = cb
        try {
            cm.registerDefaultNetworkCallback(cb, handler)
        } catch (_: Throwable) {
            // Clearing the field when registration throws lets a later start try again.
            callback = null
        }
    }

    fun stop() {
        val cm = manager ?: return
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
    }

    private fun evaluate(cm: ConnectivityManager) {
        // The network argument of the callback is ignored and the active network is read fresh. A
        // capability change that keeps the same transport label therefore produces no event.
        val now = describe(cm.activeNetwork, cm)
        val change = classify(currentKey, now, hadNetwork)
        currentKey = now
        hadNetwork = now != null
        if (change != null) onEvent(change)
    }

    companion object {
        private fun describe(network: Network?, cm: ConnectivityManager): String? {
            network ?: return null
            val caps = cm.getNetworkCapabilities(network) ?: return null
            return when {
                // The checks run in order, so capabilities that list both the Wi-Fi and VPN
                // transports yield "WIFI".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
                else -> "OTHER"
            }
        }

        /**
         * (이전, 현재) 키와 직전 가용 여부로 변화 종류를 분류한다 — 순수 함수.
         * - 직전엔 있었는데 이제 없음 → LOST
         * - 이제 있는데 직전엔 없었음 → RESTORED
         * - 둘 다 있는데 키가 다름 → SWITCHED
         * - 둘 다 없거나, 변화 없음 → null (이벤트 없음)
         */
        fun classify(previousKey: String?, nextKey: String?, hadNetwork: Boolean): Change? = when {
            previousKey == null && nextKey == null -> null
            nextKey == null -> if (hadNetwork) Change.LOST else null
            !hadNetwork -> Change.RESTORED
            // Traces: ("WIFI", "CELLULAR", true) reaches SWITCHED below, and (null, "WIFI", false)
            // stops one line earlier with RESTORED.
            previousKey == null -> Change.RESTORED
            previousKey != nextKey -> Change.SWITCHED
            else -> null
        }
    }
}

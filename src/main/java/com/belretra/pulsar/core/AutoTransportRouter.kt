package com.belretra.pulsar.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Adaptive transport routing across P2P / Tor / NTN / offline mesh.
 *
 * The decision reports which path is chosen and a human-readable reason so the
 * UI can show it. We only surface the *profile* so the UI/output layer can
 * honour it.
 */
class AutoTransportRouter(private val context: Context) {

    private data class Link(val name: String, val downstreamKbps: Int)

    fun decide(
        requested: TransportMode,
        torOn: Boolean,
        /** Whether the NTN (satellite) transport is available. */
        ntnAvailable: Boolean
    ): RouteDecision {
        val link = activeLink()
        // A requested mode other than AUTO is used as-is; AUTO uses detection.
        // AUTO priority: Tor up → adaptive; else fast link → P2P HD; else slow
        // link → Tor low-bandwidth; else (no internet) → NTN if available, else
        // the offline mesh fallback.
        val auto = when {
            torOn -> TransportMode.TOR_ADAPTIVE
            // The threshold is inclusive: exactly 1500 kbps selects P2P_HD, while 1499 falls to
            // the low-bandwidth path.
            link.downstreamKbps >= FAST_KBPS -> TransportMode.P2P_HD
            link.downstreamKbps > 0 -> TransportMode.TOR_ADAPTIVE
            ntnAvailable -> TransportMode.NTN_CODEBOOK
            else -> TransportMode.OFFLINE_MESH
        }
        val effective = if (requested == TransportMode.AUTO) auto else requested
        /**
         * Branch order must match the auto selection above, so the reason always describes the
         * mode that was picked.
         */
        val reason = when {
            requested != TransportMode.AUTO -> "사용자 고정 · ${requested.title}"
            torOn -> "Tor 회선 감지 → 저대역 적응"
            link.downstreamKbps >= FAST_KBPS -> "${link.name} ${link.downstreamKbps}kbps → HD"
            link.downstreamKbps > 0 -> "${link.name} ${link.downstreamKbps}kbps → 저대역"
            ntnAvailable -> "인터넷 없음 · 위성 NTN 감지"
            else -> "기지국·인터넷 없음 → 오프라인 메시"
        }
        /**
         * activeLink and downstreamKbps reflect detection even when the user fixed the mode.
         */
        return RouteDecision(
            requested = requested,
            effective = effective,
            link = if (torOn) "Tor" else if (link.downstreamKbps > 0) link.name else if (ntnAvailable) "NTN" else "Offline",
            reason = reason,
            downstreamKbps = link.downstreamKbps,
            videoProfile = videoProfileFor(effective),
            audioProfile = audioProfileFor(effective)
        )
    }

    /**
     * Any exception while querying connectivity yields the offline link, so routing falls through
     * to NTN or mesh.
     */
    private fun activeLink(): Link = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork ?: return@runCatching Link("Offline", 0)
        val caps = cm.getNetworkCapabilities(network) ?: return@runCatching Link("Offline", 0)
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return@runCatching Link("Offline", 0)
        }
        val name = when {
            // Wi-Fi is checked first, so a network with several transports is labelled Wi-Fi.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "5G/LTE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Internet"
        }
        val kbps = caps.linkDownstreamBandwidthKbps
        // Zero or negative estimates become 0, which decide treats as no internet even when the
        // INTERNET capability is present.
        Link(name, if (kbps > 0) kbps else 0)
    }.getOrDefault(Link("Offline", 0))

    companion object {
        /** Above this downstream estimate we treat the link as "fast" (HD). */
        const val FAST_KBPS = 1500

        // decide never passes AUTO as the effective mode, so the AUTO branch only serves direct
        // callers.
        fun videoProfileFor(mode: TransportMode): String = when (mode) {
            TransportMode.P2P_HD -> "1080p 60fps · AV1>VP9>H264 · 최대 4.5Mbps"
            TransportMode.TOR_ADAPTIVE -> "480p 30fps · VP9 · 1.6Mbps"
            TransportMode.NTN_CODEBOOK -> "영상 없음 · 2B 코드 + 우주 오디오"
            TransportMode.OFFLINE_MESH -> "영상 없음 · 오프라인 메시"
            TransportMode.AUTO -> "자동 감지"
        }

        fun audioProfileFor(mode: TransportMode): String = when (mode) {
            TransportMode.P2P_HD -> "Opus 48kHz 풀밴드 · FEC · 128kbps+"
            TransportMode.TOR_ADAPTIVE -> "Opus 48kHz · 저대역 32kbps"
            TransportMode.NTN_CODEBOOK -> "음성 없음 · 2B 코드"
            TransportMode.OFFLINE_MESH -> "PTT Opus 16kHz · BLE 단문"
            TransportMode.AUTO -> "자동 감지"
        }
    }
}

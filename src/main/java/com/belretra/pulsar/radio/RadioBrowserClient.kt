/*
 * Resolves a PublicRadioChannel to a playable station by searching a Radio Browser directory over
 * HTTP. resolve builds one search query and tries it against each mirror in turn. get fetches the
 * JSON text, and parse turns it into stations, dropping failed, incomplete or blocked entries. The
 * first mirror that yields any station ends the search, and its station with an https stream is
 * preferred. All network work runs on Dispatchers.IO.
 */
package com.belretra.pulsar.radio

import com.belretra.pulsar.core.PublicRadioChannel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * [servers] are the directory mirrors tried in order; the public mirrors are the default, a setting
 * can point the client at another directory (for example one on this machine).
 */
class RadioBrowserClient(
    private val servers: List<String> = listOf(
        "https://de1.api.radio-browser.info",
        "https://nl1.api.radio-browser.info",
        "https://at1.api.radio-browser.info",
    ),
) {

    /**
     * Returns null when the channel has no search name or when every mirror yields no station.
     */
    suspend fun resolve(channel: PublicRadioChannel): RadioBrowserStation? = withContext(Dispatchers.IO) {
        if (channel.searchName.isBlank()) return@withContext null
        val query = buildString {
            append("/json/stations/search?")
            append("name=").append(URLEncoder.encode(channel.searchName, "UTF-8"))
            // Asks for at most 12 non-broken stations, most-clicked first, so the fallback
            // firstOrNull is the most popular match.
            append("&limit=12&hidebroken=true&order=clickcount&reverse=true")
            if (channel.countryCode.isNotBlank()) {
                append("&countrycode=").append(URLEncoder.encode(channel.countryCode, "UTF-8"))
            }
        }
        for (server in servers) {
            // A mirror that throws is skipped; a non-2xx reply comes back as an empty body, parses
            // to an empty list, and also moves on to the next mirror.
            val body = runCatching { get(server + query) }.getOrNull() ?: continue
            val stations = runCatching { parse(body) }.getOrDefault(emptyList())
            // Prefer a station with a secure stream, otherwise take the first match
            val best = stations.firstOrNull { it.urlResolved.startsWith("https://") }
                ?: stations.firstOrNull()
            if (best != null) return@withContext best
        }
        null
    }

    private fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 6_000
        connection.readTimeout = 8_000
        connection.setRequestProperty("User-Agent", "PULSAR/2.0 (legal-public-radio-directory)")
        connection.setRequestProperty("Accept", "application/json")
        return try {
            // The finally block still disconnects on this early return.
            if (connection.responseCode !in 200..299) return ""
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(body: String): List<RadioBrowserStation> {
        if (body.isBlank()) return emptyList()
        val array = JSONArray(body)
        val stations = mutableListOf<RadioBrowserStation>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // Keeps only stations whose last directory check passed; a missing field counts as
            // failed.
            if (item.optInt("lastcheckok", 0) != 1) continue
            val name = item.optString("name")
            // url_resolved wins; the raw url is used only when it is blank.
            val url = item.optString("url_resolved").ifBlank { item.optString("url") }
            // Both the name and the stream URL are screened against the block list.
            if (name.isBlank() || url.isBlank() || isBlocked(name) || isBlocked(url)) continue
            stations += RadioBrowserStation(
                id = item.optString("stationuuid"),
                name = name,
                urlResolved = url,
                codec = item.optString("codec"),
                bitrate = item.optInt("bitrate", 0),
                countryCode = item.optString("countrycode"),
                homepage = item.optString("homepage"),
                hls = item.optInt("hls", 0) == 1,
            )
        }
        return stations
    }

    companion object {
        private val BLOCKED = listOf(
            "police", "fire department", "military", "scanner", "encrypted",
            "경찰", "소방", "군 통신", "감청", "도청",
        )

        /**
         * Case-insensitive substring match, so a name like "City Police Scanner" is blocked
         * because it contains "police".
         */
        fun isBlocked(text: String): Boolean = BLOCKED.any { text.contains(it, ignoreCase = true) }
    }
}

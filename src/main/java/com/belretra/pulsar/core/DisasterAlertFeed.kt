/*
 * Fetches official disaster and weather alerts, merges them with a cached list kept in shared
 * preferences, and picks one alert to show as a banner. refresh is the entry point: it downloads
 * each configured source over HTTP, sends the body to a parser for that source's format, and each
 * parser maps records to DisasterAlertState. The fetched and cached alerts are then deduplicated
 * by id, sorted, capped and written back as JSON, and cachedAlerts reads the same JSON. The
 * enabled and paranoid flags gate every network call, and fromLocalChannel and demoAlert build
 * alerts without any request.
 */
package com.belretra.pulsar.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * [sourceUrls] maps a source id ("mois", "kma", "nws") to another URL for that feed (a setting, for
 * example a feed on this machine); sources without an entry keep their public URL.
 */
class DisasterAlertFeed(context: Context, sourceUrls: Map<String, String> = emptyMap()) {
    private val app = context.applicationContext
    /**
     * The cached alert JSON lives in this private preferences file under KEY_CACHE.
     */
    private val prefs = app.getSharedPreferences("pulsar_disaster_feed", Context.MODE_PRIVATE)
    var enabled = false
        private set
    var paranoid = false
    /**
     * An override replaces only the URL; a blank override is ignored and the public URL stays.
     */
    val sources = listOf(
        AlertFeedSource("mois", "행정안전부 긴급재난문자", "https://www.safetydata.go.kr/V2/api/DSSP-IF-00247", AlertFeedFormat.MOIS_JSON, true, "serviceKey", true, "재난안전데이터 공개 API · 긴급재난문자"),
        AlertFeedSource("kma", "기상청 기상특보", "https://apis.data.go.kr/1360000/WthrWrnInfoService/getWthrWrnList", AlertFeedFormat.KMA_XML, true, "serviceKey", true, "공공데이터포털 · 기상특보 조회"),
        AlertFeedSource("nws", "NOAA/NWS", "https://api.weather.gov/alerts/active?status=actual&message_type=alert", AlertFeedFormat.NWS_JSON, false, "", true, "미국 기상청 공식 공개 경보")
    ).map { src -> sourceUrls[src.id]?.takeIf { it.isNotBlank() }?.let { src.copy(url = it) } ?: src }

    /**
     * Turning paranoid on also clears enabled, so turning it off again leaves the feed off until
     * setEnabled(true) is called.
     */
    fun applyParanoid(on: Boolean) { paranoid = on; if (on) enabled = false }
    /**
     * While paranoid is set, this stores false whatever is passed.
     */
    fun setEnabled(on: Boolean) { enabled = on && !paranoid }
    fun cachedAlerts(): List<DisasterAlertState> {
        val raw = prefs.getString(KEY_CACHE, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        // Malformed cache JSON yields an empty list instead of an exception.
        return runCatching { decodeAlerts(JSONArray(raw)) }.getOrDefault(emptyList())
    }

    /**
     * Runs on the IO dispatcher because fetch does blocking HTTP reads.
     */
    suspend fun refresh(keys: AlertFeedKeys): DisasterFeedState = withContext(Dispatchers.IO) {
        val cached = cachedAlerts()
        // With the feed off, only the cache is returned, with a sync time of 0.
        if (!enabled || paranoid) return@withContext DisasterFeedState(false, cached, banner(cached), 0L, "오프라인 · 캐시 ${cached.size}건", false)
        val out = mutableListOf<DisasterAlertState>()
        // Holds only the most recent failure message; an earlier one is overwritten.
        var failed = ""
        var requested = 0
        var missingKey = 0
        sources.forEach { src ->
            val key = when (src.id) { "mois" -> keys.moisServiceKey; "kma" -> keys.kmaServiceKey; else -> "" }
            // A keyed source without its key is counted and skipped, so it makes no request.
            if (src.requiresKey && key.isBlank()) { missingKey++; return@forEach }
            val url = buildUrl(src, key)
            requested++
            val body = runCatching { fetch(url, src.format, keys.nwsUserAgent) }.onFailure { e -> failed = e.message ?: "요청 실패" }.getOrDefault("")
            if (body.isNotBlank()) out += runCatching { parse(body, src) }.getOrDefault(emptyList())
        }
        if (keys.extraRssUrl.isNotBlank()) {
            // The extra feed is always parsed as RSS, and its errors never set failed.
            val body = runCatching { fetch(keys.extraRssUrl, AlertFeedFormat.RSS, keys.nwsUserAgent) }.getOrDefault("")
            if (body.isNotBlank()) {
                val src = AlertFeedSource("rss", "공식 RSS", keys.extraRssUrl, AlertFeedFormat.RSS, false, "", true, "사용자 추가 공식 피드")
                out += runCatching { parse(body, src) }.getOrDefault(emptyList())
                // Unlike the built-in sources, this feed counts as requested only after a
                // non-blank body arrives.
                requested++
            }
        }
        // Fetched alerts come before cached ones, so on an id clash with equal timestamps dedupe
        // keeps the fetched copy.
        val merged = (out + cached)
            .let(::dedupe)
            .sortedWith(compareByDescending<DisasterAlertState> { it.level.priority }.thenByDescending { it.issuedAtMillis })
            .take(MAX_ALERTS)
        // An empty merge leaves the old cache in place rather than wiping it.
        if (merged.isNotEmpty()) cache(merged)
        // True only when no source was requested and at least one was skipped for a missing key.
        val keySetup = requested == 0 && missingKey > 0
        // Status precedence: new alerts found, then key setup needed, then last failure, then nothing
        // new.
        DisasterFeedState(true, merged, banner(merged), System.currentTimeMillis(), if (out.isNotEmpty()) "공식 피드 ${merged.size}건 · 동기화 완료" else if (keySetup) "공공데이터 서비스키 필요 · 캐시 ${cached.size}건" else if (failed.isNotBlank()) "동기화 실패 · $failed" else "새 경보 없음 · 캐시 ${cached.size}건", keySetup)
    }

    /**
     * Maps posts from the local channel to alerts, with an id prefixed "local:" and the distance
     * in metres as the region.
     */
    fun fromLocalChannel(posts: List<LocalPostState>): List<DisasterAlertState> = posts.mapNotNull { p ->
        val level = when {
            // The checks run in order, so a category containing both the first and third keywords
            // becomes EMERGENCY.
            p.category.contains("구조") -> AlertLevel.EMERGENCY
            p.category.contains("출구") -> AlertLevel.WARNING
            p.category.contains("안전") -> AlertLevel.INFO
            else -> AlertLevel.ADVISORY
        }
        // A post is kept only if its level's priority is at least ADVISORY's.
        if (level.priority < AlertLevel.ADVISORY.priority) null else DisasterAlertState(id = "local:${p.id}", source = "500m 광장", level = level, title = p.category, body = p.text, region = "${p.distanceMeters}m", issuedAtMillis = p.atMillis, url = "", official = false, demo = false, fromLocalChannel = true)
    }

    fun banner(alerts: List<DisasterAlertState>): DisasterAlertState? {
        val now = System.currentTimeMillis()
        // Considers only alerts issued in the last 24 hours, then takes the highest priority,
        // breaking ties by the latest time. It returns null when none qualify. Alerts with
        // unparsable times got the current time in parseTime, so they always fall inside the
        // window.
        return alerts.filter { now - it.issuedAtMillis <= BANNER_WINDOW_MILLIS }.maxWithOrNull(compareBy<DisasterAlertState> { it.level.priority }.thenBy { it.issuedAtMillis })
    }

    /**
     * The id includes the current time, so each call gives a distinct alert that dedupe never
     * merges with an earlier demo.
     */
    fun demoAlert(): DisasterAlertState = DisasterAlertState(id = "demo:${System.currentTimeMillis()}", source = "기상청", level = AlertLevel.WARNING, title = "호우경보 (시연)", body = "공식 공개 피드 연동 시연 · 실제 발효 여부는 기상청 날씨누리에서 확인", region = "전국", issuedAtMillis = System.currentTimeMillis(), url = "https://www.weather.go.kr/w/wnuri-fct/weather/warning.do", official = true, demo = true)

    private fun buildUrl(src: AlertFeedSource, key: String): String {
        if (key.isBlank()) return src.url
        val q = URLEncoder.encode(key, "UTF-8")
        return if (src.url.contains("?")) "${src.url}&${src.keyParam}=$q" else "${src.url}?${src.keyParam}=$q"
    }

    private fun fetch(url: String, format: AlertFeedFormat, userAgent: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 7000; readTimeout = 9000
            setRequestProperty("User-Agent", userAgent)
            // The Accept header follows the format: XML types for RSS, Atom and KMA, JSON types
            // otherwise.
            setRequestProperty("Accept", if (format == AlertFeedFormat.RSS || format == AlertFeedFormat.ATOM || format == AlertFeedFormat.KMA_XML) "application/xml, text/xml, application/rss+xml" else "application/json, application/geo+json")
        }
        // The connection is disconnected even when reading throws; exceptions propagate to the
        // runCatching in refresh.
        return try { if (conn.responseCode !in 200..299) "" else conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    }

    private fun parse(body: String, src: AlertFeedSource): List<DisasterAlertState> = when (src.format) {
        AlertFeedFormat.MOIS_JSON -> parseMois(body, src)
        AlertFeedFormat.NWS_JSON -> parseNws(body, src)
        AlertFeedFormat.KMA_XML -> parseKma(body, src)
        AlertFeedFormat.RSS, AlertFeedFormat.ATOM -> parseRss(body, src)
    }

    private fun parseMois(body: String, src: AlertFeedSource): List<DisasterAlertState> {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        // Records may sit under a top-level "body" object or at the root, and under "item",
        // "items" or a nested "body" array.
        val container = root.optJSONObject("body") ?: root
        val arr = when {
            container.optJSONArray("item") != null -> container.optJSONArray("item")
            container.optJSONArray("items") != null -> container.optJSONArray("items")
            container.opt("body") is JSONArray -> container.optJSONArray("body")
            else -> null
        } ?: return emptyList()
        val out = mutableListOf<DisasterAlertState>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // optAny tries each spelling in turn, so one parser accepts both upper-case and
            // camel-case field names.
            val msg = obj.optAny("MSG_CN", "msgCn", "message", "content", "MSG_CNTN")
            if (msg.isBlank()) continue
            val region = obj.optAny("RCPTN_RGN_NM", "rcptnRgnNm", "region", "area")
            val title = obj.optAny("EMRG_STEP_NM", "emrgStepNm", "title").ifBlank { "긴급재난문자" }
            val issued = parseTime(obj.optAny("CRT_DT", "crtDt", "createDate", "tmFc"))
            // Without a serial number, the id comes from the message hash, so identical texts
            // collapse in dedupe.
            val sn = obj.optAny("SN", "sn", "id").ifBlank { msg.hashCode().toString() }
            out += DisasterAlertState("${src.id}:$sn", src.name, classify(title + " " + msg), title, clean(msg), region, issued, src.url, src.official)
        }
        return out
    }

    private fun parseNws(body: String, src: AlertFeedSource): List<DisasterAlertState> {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        val feats = root.optJSONArray("features") ?: return emptyList()
        val out = mutableListOf<DisasterAlertState>()
        for (i in 0 until feats.length()) {
            val props = feats.optJSONObject(i)?.optJSONObject("properties") ?: continue
            val event = props.optString("event").ifBlank { "Weather Alert" }
            val body = props.optString("headline").ifBlank { props.optString("description") }
            if (body.isBlank()) continue
            val id = props.optString("id").ifBlank { event.hashCode().toString() }
            // Severity maps Extreme, Severe and Moderate to three levels, and any other value,
            // including a missing one, becomes INFO. The time is onset, else effective, and the
            // link is uri, else the source URL.
            out += DisasterAlertState("${src.id}:$id", src.name, when (props.optString("severity")) { "Extreme" -> AlertLevel.EMERGENCY; "Severe" -> AlertLevel.WARNING; "Moderate" -> AlertLevel.ADVISORY; else -> AlertLevel.INFO }, event, clean(body), props.optString("areaDesc"), parseTime(props.optString("onset").ifBlank { props.optString("effective") }), props.optString("uri").ifBlank { src.url }, src.official)
        }
        return out
    }

    private fun parseKma(body: String, src: AlertFeedSource): List<DisasterAlertState> {
        val out = mutableListOf<DisasterAlertState>()
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        parser.setInput(StringReader(body))
        // A pull-parser state machine: fields are collected only between an item start and end
        // tag.
        var event = parser.eventType
        var currentFields = mutableMapOf<String, String>()
        var inItem = false
        var currentTag = ""
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name
                    if (tag == "item") { inItem = true; currentFields = mutableMapOf() }
                    currentTag = tag
                }
                // A repeated tag inside one item is stored under a "_2" key
                XmlPullParser.TEXT -> if (inItem && currentTag.isNotBlank() && parser.text.isNotBlank()) currentFields[if (currentFields.containsKey(currentTag)) currentTag + "_2" else currentTag] = parser.text.trim()
                XmlPullParser.END_TAG -> {
                    if (parser.name == "item" && inItem) {
                        val title = currentFields["title"] ?: currentFields["wrngNm"] ?: currentFields["TITLE"] ?: ""
                        val body = currentFields["content"] ?: currentFields["wrnCn"] ?: currentFields["CONTENT"] ?: currentFields["t6"] ?: ""
                        if (body.isNotBlank() || title.isNotBlank()) {
                            // Without "sn", the id comes from the title hash, so items sharing a
                            // title share an id.
                            val sn = currentFields["sn"] ?: title.hashCode().toString()
                            out += DisasterAlertState("${src.id}:$sn", src.name, classify(title + " " + body), title.ifBlank { "기상특보" }, clean(body.ifBlank { title }), currentFields["region"] ?: currentFields["area"] ?: "", parseTime(currentFields["tmEf"] ?: currentFields["tmFc"] ?: ""), src.url, src.official)
                        }
                        inItem = false
                    }
                    // Resetting on every end tag stops whitespace between elements from being
                    // stored under the previous tag.
                    currentTag = ""
                }
            }
            event = parser.next()
        }
        return out
    }

    private fun parseRss(body: String, src: AlertFeedSource): List<DisasterAlertState> {
        val out = mutableListOf<DisasterAlertState>()
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        parser.setInput(StringReader(body))
        var event = parser.eventType
        var inEntry = false
        var currentTag = ""
        var title = ""; var desc = ""; var link = ""; var date = ""; var guid = ""
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> { currentTag = parser.name; if (currentTag == "item" || currentTag == "entry") { inEntry = true; title = ""; desc = ""; link = ""; date = ""; guid = "" } }
                // Text is appended, so content split across several TEXT events is joined. Only
                // the first non-blank link text is kept, and a link with no text content falls
                // back to the source URL.
                XmlPullParser.TEXT -> if (inEntry) when (currentTag) { "title" -> title += parser.text; "summary", "description", "content" -> desc += parser.text; "pubDate", "updated", "published" -> date += parser.text; "guid", "id" -> guid += parser.text; "link" -> if (link.isBlank()) link = parser.text.trim() }
                // An entry with neither description nor title is dropped, and without a guid the
                // id comes from the hash of title plus body.
                XmlPullParser.END_TAG -> { if ((parser.name == "item" || parser.name == "entry") && inEntry) { val body = clean(desc.ifBlank { title }); if (body.isNotBlank()) out += DisasterAlertState("${src.id}:${guid.ifBlank { (title + body).hashCode().toString() }}", src.name, classify(title + " " + body), clean(title).ifBlank { "공식 공지" }, body, "", parseTime(date), link.ifBlank { src.url }, src.official); inEntry = false }; currentTag = "" }
            }
            event = parser.next()
        }
        return out
    }

    private fun classify(text: String): AlertLevel {
        // Upper-casing lets the English keywords match in any case, so "Flood Watch" becomes
        // "FLOOD WATCH" and then WARNING.
        val u = text.uppercase(Locale.KOREA)
        return when {
            // The first matching rule wins, so a text with both the heavy-rain and warning
            // keywords goes to EMERGENCY before the plain warning rule is checked.
            u.contains("대피") || u.contains("긴급") || u.contains("EMERGENCY") || (u.contains("경보") && u.contains("호우")) -> AlertLevel.EMERGENCY
            u.contains("경보") || u.contains("WARNING") || u.contains("WATCH") -> AlertLevel.WARNING
            u.contains("주의보") || u.contains("ADVISORY") -> AlertLevel.ADVISORY
            else -> AlertLevel.INFO
        }
    }
    /**
     * optString gives an empty string for a missing key, so the first non-blank value wins and ""
     * means none matched.
     */
    private fun JSONObject.optAny(vararg keys: String): String { keys.forEach { k -> val v = optString(k); if (v.isNotBlank()) return v }; return "" }
    /**
     * Each pattern is tried in order, with Locale.US for English day and month names. Blank or
     * unparsable input falls back to the current time.
     */
    private fun parseTime(raw: String): Long { if (raw.isBlank()) return System.currentTimeMillis(); val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyyMMddHHmm", "EEE, dd MMM yyyy HH:mm:ss z"); for (f in formats) { val value = runCatching { SimpleDateFormat(f, Locale.US).parse(raw)?.time }.getOrNull(); if (value != null) return value }; return System.currentTimeMillis() }
    /**
     * Strips tags and decodes only &nbsp; and &amp;, then collapses whitespace. For example,
     * "<b>A</b>&amp;&nbsp;B" becomes "A & B".
     */
    private fun clean(raw: String): String = raw.replace(Regex("<[^>]+>"), " ").replace("&nbsp;", " ").replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()
    /**
     * Keyed by id, a later item replaces an earlier one only if its time is strictly newer. The
     * LinkedHashMap keeps each id at the position of its first occurrence.
     */
    private fun dedupe(items: List<DisasterAlertState>): List<DisasterAlertState> { val map = linkedMapOf<String, DisasterAlertState>(); items.forEach { x -> val old = map[x.id]; if (old == null || x.issuedAtMillis > old.issuedAtMillis) map[x.id] = x }; return map.values.toList() }
    /**
     * The short JSON keys written here must match those read by decodeAlerts.
     */
    private fun cache(items: List<DisasterAlertState>) { val arr = JSONArray(); items.take(MAX_ALERTS).forEach { x -> arr.put(JSONObject().apply { put("id", x.id); put("source", x.source); put("level", x.level.name); put("title", x.title); put("body", x.body); put("region", x.region); put("at", x.issuedAtMillis); put("url", x.url); put("official", x.official); put("demo", x.demo); put("local", x.fromLocalChannel) }) }; prefs.edit().putString(KEY_CACHE, arr.toString()).apply() }
    /**
     * An unknown level name decodes as INFO, and a missing official flag decodes as true.
     */
    private fun decodeAlerts(arr: JSONArray): List<DisasterAlertState> = buildList { for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; add(DisasterAlertState(o.optString("id"), o.optString("source"), runCatching { AlertLevel.valueOf(o.optString("level")) }.getOrDefault(AlertLevel.INFO), o.optString("title"), o.optString("body"), o.optString("region"), o.optLong("at"), o.optString("url"), o.optBoolean("official", true), o.optBoolean("demo", false), o.optBoolean("local", false))) } }
    /**
     * The banner window is 24 × 60 × 60 × 1000 = 86,400,000 ms, and refresh keeps at most 40
     * alerts.
     */
    companion object { private const val KEY_CACHE = "alerts_cache_v1"; private const val MAX_ALERTS = 40; private const val BANNER_WINDOW_MILLIS = 24L * 60L * 60L * 1000L }
}

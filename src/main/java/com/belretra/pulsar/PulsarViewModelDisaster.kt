package com.belretra.pulsar

import android.content.Context
import com.belretra.pulsar.core.AlertFeedKeys
import com.belretra.pulsar.core.DisasterAlertState

/** 재난 피드 설정(서비스 키·추가 RSS 주소) — 피드의 prefs 에 있고, 없으면 기본값. */
internal fun PulsarViewModel.alertFeedKeys(): AlertFeedKeys {
    val p = app.getSharedPreferences(ALERT_FEED_PREFS, Context.MODE_PRIVATE)
    val defaults = AlertFeedKeys()
    return AlertFeedKeys(
        moisServiceKey = p.getString(KEY_MOIS, null) ?: defaults.moisServiceKey,
        kmaServiceKey = p.getString(KEY_KMA, null) ?: defaults.kmaServiceKey,
        nwsUserAgent = p.getString(KEY_USER_AGENT, null) ?: defaults.nwsUserAgent,
        extraRssUrl = p.getString(KEY_EXTRA_RSS, null) ?: defaults.extraRssUrl,
    )
}

/** 피드별 다른 주소(설정 mois_url·kma_url·nws_url, 예: 이 기기의 피드) — 없으면 공개 주소. */
internal fun alertFeedUrls(context: Context): Map<String, String> {
    val p = context.getSharedPreferences(ALERT_FEED_PREFS, Context.MODE_PRIVATE)
    return listOf("mois", "kma", "nws").mapNotNull { id -> p.getString("${id}_url", null)?.let { id to it } }.toMap()
}

/**
 * 피드 갱신. 공식 피드 결과에 500m 광장 글과 화면에 있던 시연 경보를 합쳐 등급 높은 순·최신 순으로
 * 정렬하고, 배너를 다시 고른다. 피드가 꺼져 있으면 피드는 캐시만 돌려준다.
 */
internal suspend fun PulsarViewModel.refreshDisasterAlertsBody() {
    disasterFeed.applyParanoid(_state.value.paranoidAirGap)
    val result = disasterFeed.refresh(alertFeedKeys())
    val st = _state.value
    val local = disasterFeed.fromLocalChannel(st.localChannel.posts)
    // Demo alerts live only on screen (the feed never caches them), so a refresh keeps them.
    val demos = st.disaster.alerts.filter { it.demo }
    val merged = sortAlerts(result.alerts + local + demos)
    update { it.copy(disaster = result.copy(alerts = merged, banner = disasterFeed.banner(merged))) }
}

internal fun PulsarViewModel.toggleDisasterFeedBody() {
    disasterFeed.applyParanoid(_state.value.paranoidAirGap)
    disasterFeed.setEnabled(!disasterFeed.enabled)
    val on = disasterFeed.enabled
    update {
        it.copy(
            disaster = it.disaster.copy(
                enabled = on,
                lastResult = if (on) "공식 피드 켜짐 · 갱신을 누르세요" else "공식 피드 꺼짐 · 캐시 ${it.disaster.alerts.size}건",
            ),
        )
    }
}

/** 시연 경보 한 건을 목록에 더하고 배너를 다시 고른다(네트워크 없음). */
internal fun PulsarViewModel.injectDisasterDemoBody() {
    val demo = disasterFeed.demoAlert()
    update {
        val alerts = sortAlerts(it.disaster.alerts + demo)
        it.copy(disaster = it.disaster.copy(alerts = alerts, banner = disasterFeed.banner(alerts), lastResult = "시연 경보 추가 · ${demo.title}"))
    }
}

private fun sortAlerts(alerts: List<DisasterAlertState>): List<DisasterAlertState> =
    alerts.sortedWith(RefreshDisasterBannerThenByComparator(RefreshDisasterBannerComparator()))

private const val ALERT_FEED_PREFS = "pulsar_disaster_feed"
private const val KEY_MOIS = "mois_service_key"
private const val KEY_KMA = "kma_service_key"
private const val KEY_USER_AGENT = "nws_user_agent"
private const val KEY_EXTRA_RSS = "extra_rss_url"

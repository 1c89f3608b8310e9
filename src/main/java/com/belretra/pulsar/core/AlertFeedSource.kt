package com.belretra.pulsar.core

/**
 * As a data class, equality compares every field, note included, not only id.
 */
data class AlertFeedSource(
    val id: String,
    val name: String,
    val url: String,
    val format: AlertFeedFormat,
    /** 이 소스를 쓰려면 `AlertFeedKeys` 중 하나의 값이 필요하다(인증 키). */
    val requiresKey: Boolean,
    /** `requiresKey`일 때 어떤 키가 필요한지(표시용). */
    val keyParam: String,
    /** 공식 소스인가 */
    val official: Boolean,
    val note: String
)

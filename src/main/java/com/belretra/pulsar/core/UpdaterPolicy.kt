/*
 * Checks a manifest's required app version against the installed and last-applied versions,
 * returning a refusal message or null.
 */
package com.belretra.pulsar.core

object UpdaterPolicy {
    fun rollbackReason(requiredAppVersion: Int, installedAppVersion: Int, lastAppliedAppVersion: Int): String? {
        // Zero or negative means no requirement is set, so nothing is refused.
        if (requiredAppVersion <= 0) return null
        return when {
            requiredAppVersion < installedAppVersion -> "롤백 거부 · 매니페스트 요구 v$requiredAppVersion < 설치 v$installedAppVersion"
            lastAppliedAppVersion > requiredAppVersion -> "롤백 거부 · 이전 적용 v$lastAppliedAppVersion → v$requiredAppVersion"
            else -> null
        }
    }
}

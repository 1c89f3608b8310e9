package com.belretra.pulsar.ui

/** Tabs of the main shell. */
internal enum class ShellTab(val label: String) {
    /**
     * Each label is its tab's display text. Order sets the ordinal.
     */
    CHAT("채팅"),
    PTT("무전"),
    RADAR("레이더"),
    SECURITY("보안"),
}

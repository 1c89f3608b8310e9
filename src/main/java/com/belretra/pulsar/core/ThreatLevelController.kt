/*
 * Maps a threat level to a fixed nine-field module state and pushes that state through an injected
 * callback, while tracking the current level and the number of applies. apply computes the state,
 * records the level and count, then calls the callback before returning a summary.
 */
package com.belretra.pulsar.core

/**
 * 등급별 모듈 상태를 계산해 [applier]로 한 번에 적용하는 컨트롤러.
 */
class ThreatLevelController(
    private val applier: (ModuleState) -> Unit = {},
) {
    // Null until the first apply.
    var level: ThreatLevel? = null
        private set
    var applies: Int = 0
        private set

    // Pure lookup with no side effects; every level passes the same ID-rotation minutes, and only
    // the eight flags differ.
    fun stateFor(level: ThreatLevel): ModuleState = when (level) {
        ThreatLevel.DAILY -> ModuleState(
            false, false, false,
            false, false, false,
            false, false, DEFAULT_ID_ROTATION_MINUTES,
        )
        ThreatLevel.GUARD -> ModuleState(
            true, true, false,
            false, false, false,
            true, true, DEFAULT_ID_ROTATION_MINUTES,
        )
        ThreatLevel.SECRET -> ModuleState(
            true, false, true,
            true, true, true,
            true, true, DEFAULT_ID_ROTATION_MINUTES,
        )
    }

    // The level and the counter change before applier runs, so if applier throws, both already
    // reflect this call but no Applied is returned.
    fun apply(level: ThreatLevel): Applied {
        val state = stateFor(level)
        this.level = level
        applies++
        applier(state)
        return Applied(level = level, state = state, modules = level.modules)
    }

    data class Applied(
        val level: ThreatLevel,
        val state: ModuleState,
        val modules: List<String>,
    )

    companion object {
        const val DEFAULT_ID_ROTATION_MINUTES: Int = 10
        const val STORE_KEY: String = "cn_threat"
    }
}

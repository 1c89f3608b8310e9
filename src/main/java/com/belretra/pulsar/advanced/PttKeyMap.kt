package com.belretra.pulsar.advanced

/**
 * 헤드셋/블루투스 PTT 버튼의 키코드를 PTT 액션으로 매핑한다. 각 키 묶음은
 * 설정 토글로 켜져 있을 때만 동작한다.
 *
 * 매핑 대상 키(토글별):
 *  - 볼륨 업/다운 KEYCODE_VOLUME_UP/DOWN — [PttSettings.volumeKeyPtt].
 *  - 헤드셋 훅 KEYCODE_HEADSETHOOK, 미디어 재생/일시정지
 *    KEYCODE_MEDIA_PLAY_PAUSE/PLAY/PAUSE — [PttSettings.headsetButtonPtt].
 */
object PttKeyMap {

    /** 매핑 대상 키코드. */
    const val KEYCODE_VOLUME_UP = 24
    const val KEYCODE_VOLUME_DOWN = 25
    const val KEYCODE_HEADSETHOOK = 79
    const val KEYCODE_MEDIA_PLAY_PAUSE = 85
    const val KEYCODE_MEDIA_PLAY = 126
    const val KEYCODE_MEDIA_PAUSE = 127

    /**
     * 키 이벤트가 주어졌을 때 액션을 돌려준다. 볼륨 키는 누르면 [Action.START],
     * 떼면 [Action.STOP] 이다. 헤드셋/미디어 키는 누를 때만 반응한다.
     * 반복 이벤트([repeat]=true)의 누름은 [Action.NONE] 로 걸러 남발을 막는다.
     */
    fun actionFor(keyCode: Int, isDown: Boolean, repeat: Boolean, settings: PttSettings, talking: Boolean): Action = when {
        keyCode == KEYCODE_VOLUME_UP || keyCode == KEYCODE_VOLUME_DOWN -> {
            // Release yields STOP on any key-up while the toggle is on, even if no START preceded
            // it.
            if (!settings.volumeKeyPtt) Action.NONE
            else if (isDown && !repeat) Action.START
            else if (!isDown) Action.STOP
            else Action.NONE
        }
        else -> if (!settings.headsetButtonPtt) Action.NONE else when (keyCode) {
            // TOGGLE does not depend on the talking state here. Callers must pass it through
            // resolve to get START or STOP.
            KEYCODE_HEADSETHOOK, KEYCODE_MEDIA_PLAY_PAUSE ->
                if (isDown && !repeat) Action.TOGGLE else Action.NONE
            KEYCODE_MEDIA_PLAY ->
                if (isDown && !repeat) Action.START else Action.NONE
            KEYCODE_MEDIA_PAUSE ->
                if (isDown && !repeat) Action.STOP else Action.NONE
            else -> Action.NONE
        }
    }

    /**
     * 매핑 대상 키코드이면서 해당 토글이 켜져 있는지 — 이 키 이벤트를 소비할지
     * 결정하는 게이트. 토글이 꺼져 있거나 대상 키가 아니면 false 다.
     */
    fun consumes(keyCode: Int, settings: PttSettings): Boolean = when (keyCode) {
        // This matches the key set in actionFor. A consumed event can still map to NONE, such as a
        // headset key-up or a repeat, and is then swallowed.
        KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP -> settings.volumeKeyPtt
        KEYCODE_HEADSETHOOK, KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_PLAY,
        KEYCODE_MEDIA_PAUSE -> settings.headsetButtonPtt
        else -> false
    }

    /**
     * [Action.TOGGLE] 을 현재 말하기 상태(talking)에 따라 START/STOP 으로
     * 확정하는 보조. START/STOP/NONE 은 그대로 통과시킨다.
     */
    fun resolve(action: Action, talking: Boolean): Action = when (action) {
        // While talking, TOGGLE becomes STOP. Otherwise it becomes START.
        Action.TOGGLE -> if (talking) Action.STOP else Action.START
        else -> action
    }

    enum class Action { START, STOP, TOGGLE, NONE }
}

package com.belretra.pulsar.core

/**
 * Place Key (장소 키) 화면용 불변 상태 스냅샷. 자기장·기압·고도 측정값과 지문, 바인딩 여부,
 * 실제 센서 기반 여부를 담는다.
 */
data class PlaceKeyState(
    /** 마지막 측정 자기장 세기(μT). 0 = 아직 측정 없음. */
    val magneticMicroTesla: Float = 0f,
    /** 마지막 측정 기압(hPa). 0 = 아직 측정 없음. */
    val pressureHpa: Float = 0f,
    /** 고도(m). */
    val altitudeMeters: Float = 0f,
    /** 장소 키 지문. 기본값은 "—"(없음). */
    val fingerprint: String = "—",
    /** 장소 키가 바인딩돼 있는가. */
    val bound: Boolean = false,
    /** 실제 센서 기반인가. */
    val sensorBacked: Boolean = false,
    /** 마지막 측정 시각(epoch ms). 0 = 아직 측정 없음. */
    val capturedAtMillis: Long = 0L,
) {
    /** "50.0 μT" 형태 자력 라벨. */
    val magneticLabel: String
        get() = String.format("%.1f µT", magneticMicroTesla)

    /** "1013.25 hPa" 형태 기압 라벨. */
    val pressureLabel: String
        get() = String.format("%.2f hPa", pressureHpa)

    /** "120.0 m" 형태 고도 라벨. */
    val altitudeLabel: String
        get() = String.format("%.1f m", altitudeMeters)
}

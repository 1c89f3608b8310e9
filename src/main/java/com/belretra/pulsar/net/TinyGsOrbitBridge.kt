/*
 * Predicts satellite ground tracks and visibility from two-line element sets, and holds outgoing
 * 64-byte LoRa packets until a visibility window is open. parseTle turns fixed-column TLE text
 * into a Tle. subPoint propagates it with a two-body Kepler model, elevationDeg turns the
 * sub-point into an elevation seen by an observer, and passes scans that elevation over time into
 * Pass windows. enqueueCode fills the shared queue, and fire drains it through the loRa callback
 * only while activePass holds. The queue, counters and gateway are mutable instance state with no
 * synchronisation.
 */
package com.belretra.pulsar.net

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.belretra.pulsar.crypto.TacticalCodebook
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * TinyGS 위성체계 브리지 — 케플러 궤도 근사 + LoRa 큐 + 피기배킹.
 *
 *  - 궤도 산출: 구조화 TLE → 평균운동 → Kepler 방정식 → 위경도/고도.
 *  - 통과창: 고도각 임계값(기본 10°) 이상 연속 구간 AOS~LOS.
 *  - 송신: LoRa 패킷 큐(64B 패킷). 통과창 내에서만 발사, 창 밖이면 대기.
 *  - 피기배킹: 게이트웨이가 온라인이면 게이트웨이의 합승 건수를 함께 중계.
 */
class TinyGsOrbitBridge(
  private val context: Context,
  private val loRa: (ByteArray) -> Unit = {},
) {

  data class Tle(
    val id: String, val name: String, val line1: String, val line2: String,
    val freqLabel: String, val bandNote: String,
    val inclRad: Double, val raanRad: Double, val eccentricity: Double,
    val argPerigeeRad: Double, val meanAnomalyRad: Double, val revsPerDay: Double,
    val epochMillis: Long,
  )

  data class SubPoint(val latDeg: Double, val lonDeg: Double, val altKm: Double)

  /** 통과창: AOS(상승) ~ LOS(하강). */
  data class Pass(
    val id: String, val name: String,
    val aosMillis: Long, val losMillis: Long,
    val maxElevationDeg: Double,
  ) {
    val durationMillis: Long get() = losMillis - aosMillis
    val durationMinutes: Double get() = durationMillis / 60000.0
  }

  data class Queued(val code: String, val bytes: ByteArray, val queuedAtMillis: Long)
  data class Gateway(val name: String, val online: Boolean, val piggyback: Int)
  data class FireResult(val ok: Boolean, val fired: Int, val relayed: Int, val reason: String)

  // ---------- 구조화 TLE 파싱 ----------

  fun parseTle(
    name: String, line1: String, line2: String, freq: String, band: String,
  ): Tle? {
    if (line1.length < 32 || line2.length < 63) return null
    if (!line1.startsWith("1 ") || !line2.startsWith("2 ")) return null
    // Line 1
    val yy = line1.substring(18, 20).trim().toIntOrNull() ?: return null
    val doy = line1.substring(20, 32).trim().toDoubleOrNull() ?: return null
    /**
     * Two-digit years below 57 map to the 2000s and the rest to the 1900s, e.g. 26 becomes 2026
     * and 98 becomes 1998.
     */
    val year = if (yy < 57) 2000 + yy else 1900 + yy
    /**
     * Day 1 is January 1, so the whole day count minus one is added, then the day fraction in
     * milliseconds; e.g. day 290.5 gives the start of day 290 plus 43,200,000 ms.
     */
    val epochUtc = LocalDate.of(year, 1, 1).plusDays((doy.toInt() - 1).toLong())
      .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() +
      ((doy - doy.toInt()) * 86_400_000L).toLong()
    // Line 2
    val id = line2.substring(2, 7).trim()
    val inclRad = Math.toRadians(line2.substring(8, 16).trim().toDoubleOrNull() ?: 0.0)
    val raanDeg = line2.substring(17, 25).trim().toDoubleOrNull() ?: 0.0
    /**
     * Eccentricity is written without its decimal point, so the seven columns get a "0." prefix;
     * e.g. 0001000 becomes 0.0001.
     */
    val eccRaw = line2.substring(26, 33)
    val esInt = ("0." + eccRaw.replace(" ", "")).toDoubleOrNull() ?: 0.0
    return Tle(
      id = id,
      name = name, line1 = line1, line2 = line2,
      freqLabel = freq, bandNote = band,
      inclRad = inclRad,
      raanRad = Math.toRadians(raanDeg),
      eccentricity = esInt,
      argPerigeeRad = Math.toRadians(line2.substring(34, 42).trim().toDoubleOrNull() ?: 0.0),
      meanAnomalyRad = Math.toRadians(line2.substring(43, 51).trim().toDoubleOrNull() ?: 0.0),
      revsPerDay = line2.substring(52, 63).trim().toDoubleOrNull() ?: 0.0,
      epochMillis = epochUtc,
    )
  }

  /** 내장 위성 표에서 파싱에 성공한 TLE 목록. */
  fun satellites(): List<Tle> = SATELLITES.mapNotNull { spec ->
    parseTle(spec.name, spec.line1, spec.line2, spec.freqLabel, spec.bandNote)
  }

  companion object {
    const val DEFAULT_LAT = 37.5665
    const val DEFAULT_LON = 126.978
    const val MU = 398_600.4418       // km³/s²
    const val J2000_MILLIS = 946_728_000_000L  // 2000-01-01 12:00 UTC
    const val EARTH_RADIUS_KM = 6371.0
    const val THRESHOLD_DEG = 10.0    // 통과 판정 기본 고도각
    const val LEGAL_NOTICE =
      "합법 공개 아마추어·큐브샛 LoRa 대역만 사용합니다. 상용 유료 위성(스타링크·원웹 등)은 접속·해킹 대상이 아니며 기술적으로도 불가능합니다. 실제 발사는 주파수 면허·콜사인·지상국 규정을 따릅니다."

    /**
     * satellites() feeds these entries through parseTle, and any entry that fails its checks is
     * silently dropped.
     */
    val SATELLITES = listOf(
      SatSpec(
        name = "ISS (ZARYA) · APRS",
        line1 = "1 25544U 98067A   26290.50000000  .00016717  00000-0  10270-3 0  9005",
        line2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537",
        freqLabel = "145.825 MHz AFSK",
        bandNote = "아마추어 위성 · 공개",
      ),
      SatSpec(
        name = "FO-29 (JAS-2)",
        line1 = "1 24278U 96046B   26290.50000000  .00000030  00000-0  30000-4 0  9993",
        line2 = "2 24278  98.5461 210.1234 0011234 120.4567 239.6789 13.53212345234567",
        freqLabel = "435.800 MHz",
        bandNote = "아마추어 위성 · 공개",
      ),
      SatSpec(
        name = "TinyGS CubeSat",
        line1 = "1 99999U 26001A   26290.50000000  .00001200  00000-0  50000-4 0  9991",
        line2 = "2 99999  97.6000  30.0000 0010000  90.0000 270.0000 15.10000000000001",
        freqLabel = "868.100 MHz LoRa SF9",
        bandNote = "오픈소스 커뮤니티 지상국",
      ),
    )

    data class SatSpec(
      val name: String, val line1: String, val line2: String,
      val freqLabel: String, val bandNote: String,
    )
  }

  // ---------- 케플러 궤도 근사 + 통과창 계산 ----------

  /** TLE → 특정 시각(Unix millis)의 위성 직하점(위도/경도/고도, km). */
  fun subPoint(tle: Tle, millis: Long): SubPoint {
    // Mean motion goes from revolutions per day to radians per second, then Kepler's third law
    // gives the semi-major axis in km from MU; e.g. 15 rev/day gives n ≈ 0.001091 rad/s and a ≈
    // 6945 km.
    val n0 = tle.revsPerDay * 2.0 * Math.PI / 86_400.0
    val a = Math.pow(MU / (n0 * n0), 1.0 / 3.0)
    // Seconds since J2000 drive Earth rotation below, while seconds since the TLE epoch drive the
    // orbit.
    val tJ2000 = (millis - J2000_MILLIS) / 1000.0
    val dt = (millis - tle.epochMillis) / 1000.0  // epoch 기준 경과 시간(초)
    
    // Kepler E
    var m = (tle.meanAnomalyRad + n0 * dt) % (2.0 * Math.PI)
    // Kotlin's % keeps the dividend's sign, so a time before the epoch can give a negative
    // anomaly, which is shifted into [0, 2π).
    if (m < 0) m += 2.0 * Math.PI
    var E = m
    // Ten fixed Newton-Raphson steps solve M = E − e·sin E starting from E = M, with no
    // convergence test.
    for (i in 0..9) {
      val dE = (E - tle.eccentricity * Math.sin(E) - m) / (1.0 - tle.eccentricity * Math.cos(E))
      E -= dE
    }
    // atan2 keeps the true anomaly in the correct quadrant over the whole orbit.
    val nu = Math.atan2(Math.sqrt(1.0 - tle.eccentricity * tle.eccentricity) * Math.sin(E), Math.cos(E) - tle.eccentricity)
    val u = tle.argPerigeeRad + nu
    
    // 위도/경도/고도
    val latRad = Math.asin(Math.sin(tle.inclRad) * Math.sin(u))
    val lonECIrad = tle.raanRad + Math.atan2(Math.cos(tle.inclRad) * Math.sin(u), Math.cos(u))
    // GMST
    val gmst0 = Math.toRadians(280.46061837)
    val omegaE = Math.toRadians(360.98564736629)
    // The sidereal angle grows linearly with days since J2000, and subtracting it turns inertial
    // longitude into Earth-fixed longitude.
    val gmst = (gmst0 + omegaE * (tJ2000 / 86_400.0)) % (2.0 * Math.PI)
    var lonRad = lonECIrad - gmst
    // [-π, π] 범위로 정규화
    lonRad = (lonRad + Math.PI) % (2.0 * Math.PI)
    if (lonRad < 0) lonRad += 2.0 * Math.PI
    lonRad -= Math.PI
    
    // Orbit radius r = a(1 − e·cos E) minus a spherical Earth radius gives the altitude.
    val altKm = a * (1.0 - tle.eccentricity * Math.cos(E)) - EARTH_RADIUS_KM
    return SubPoint(Math.toDegrees(latRad), Math.toDegrees(lonRad), altKm)
  }

  /** 특정 시각에 관측자(위도/경도)에서 위성이 보이는 고도각(도). 지평선 위 = +양수. */
  fun elevationDeg(tle: Tle, millis: Long, observerLat: Double, observerLon: Double): Double {
    val sub = subPoint(tle, millis)
    val latU = Math.toRadians(observerLat)
    val lonU = Math.toRadians(observerLon)
    val latS = Math.toRadians(sub.latDeg)
    val lonS = Math.toRadians(sub.lonDeg)
    val dLon = lonS - lonU
    // 구면 중심각의 코사인
    val cosAngle = Math.sin(latU) * Math.sin(latS) + Math.cos(latU) * Math.cos(latS) * Math.cos(dLon)
    // The clamp keeps acos defined when rounding pushes the cosine slightly past ±1.
    val c = maxOf(-1.0, minOf(1.0, cosAngle))
    val angle = Math.acos(c)
    val sinAngle = Math.sin(angle)
    // Elevation on a spherical Earth from the central angle ψ: overhead, ψ = 0 gives
    // atan2(positive, 0) = 90°, and the value turns negative once the satellite is below the
    // horizon.
    return Math.toDegrees(Math.atan2(c - (EARTH_RADIUS_KM / (EARTH_RADIUS_KM + sub.altKm)), sinAngle))
  }

  /**
   * 관측자 기준 통과창 계산. stepSeconds 마다 고도각을 스캔해서 thresholdDeg 이상인
   * 연속 구간들을 [Pass] 리스트로 반환.
   */
  fun passes(
    tle: Tle, fromMillis: Long,
    observerLat: Double, observerLon: Double,
    horizonHours: Int = 24, stepSeconds: Int = 20, thresholdDeg: Double = THRESHOLD_DEG,
  ): List<Pass> {
    // stepSeconds must be positive or t never advances and the loop never ends.
    val stepMs = stepSeconds * 1000L
    val endMs = fromMillis + horizonHours * 3_600_000L
    val out = mutableListOf<Pass>()
    // Holds the open window's AOS time and peak elevation while samples stay at or above the
    // threshold, and is null between windows.
    var window: Pair<Long, Double>? = null  // (aos, maxE)

    var t = fromMillis
    while (t < endMs) {
      val el = elevationDeg(tle, t, observerLat, observerLon)
      if (el >= thresholdDeg) {
        if (window == null) {
          window = t to el
        } else if (el > window.second) {
          window = window.first to el
        }
      } else if (window != null) {
        // LOS is the first sample below the threshold, so both ends are only as precise as one
        // step. A window still open at endMs is not added.
        out.add(Pass(tle.id, tle.name, window.first, t, window.second))
        window = null
      }
      t = t + stepMs
    }
    return out
  }

  /** 관측자 기준 가장 빠른 통과창. */
  fun nextPass(
    fromMillis: Long,
    observerLat: Double = DEFAULT_LAT, observerLon: Double = DEFAULT_LON,
  ): Pass? {
    // Takes each satellite's first window within the default 24 hours and returns the one with the
    // earliest AOS, or null if none rises. Each call reparses the TLEs and samples 4320 times per
    // satellite at 20 s steps.
    return satellites().mapNotNull { passes(it, fromMillis, observerLat, observerLon).firstOrNull() }.minByOrNull { it.aosMillis }
  }

  /** [nowMillis]가 통과창 내부이면 true. */
  fun activePass(nowMillis: Long, pass: Pass?): Boolean =
    pass != null && nowMillis >= pass.aosMillis && nowMillis < pass.losMillis

  // ---------- LoRa 큐 + 피기배킹 (송신 측) ----------

  var queue: MutableList<Queued> = mutableListOf()
    private set
  // Counts every fire inside a window, including fires with an empty queue.
  var fireCount = 0
    private set
  var sentPackets = 0
    private set
  var gateway: Gateway = Gateway("노드-A", true, 2)
    private set

  /** 패킷을 현재 시각과 함께 큐에 적재. */
  fun enqueue(code: String, packet: ByteArray) {
    queue.add(Queued(code, packet, System.currentTimeMillis()))
  }

  /** 코드북 코드를 64B 패킷으로 포장해 적재하고 큐 길이를 반환. */
  fun enqueueCode(code: String): Int {
    // When encode returns null, two zero bytes are written instead, so the length byte reads 2.
    val idx = TacticalCodebook.encode(code)
    val idxBytes = idx ?: ByteArray(2)  // 인코딩 실패 시 0 두 바이트
    val payload = ByteArray(64)
    payload[0] = 'N'.code.toByte()
    payload[1] = 1
    payload[2] = 10
    // [12] = 코드 길이, [13..] = 코드 바이트
    payload[12] = idxBytes.size.toByte()
    // idxBytes must fit in bytes 13..63, at most 51 bytes, or arraycopy throws.
    System.arraycopy(idxBytes, 0, payload, 13, idxBytes.size)
    enqueue(code, payload)
    // The returned count includes packets queued by earlier calls.
    return queue.size
  }

  /** 발사: 통과창 내면 큐 비우고 LoRa 송신 + 피기배킹. 창 밖이면 대기. */
  fun fire(nowMillis: Long, pass: Pass?): FireResult {
    // Outside the window nothing is sent and the queue is kept for a later call.
    if (!activePass(nowMillis, pass)) {
      return FireResult(false, 0, 0,
        "통과 창구 아님 · 대기 ${queue.size}건 유지")
    }
    val fired = queue.size
    // The relayed count is only the gateway's configured number; no gateway traffic is sent here.
    val relayed = if (gateway.online) gateway.piggyback else 0
    // Packets go out in queue order. If loRa throws, the queue is not cleared and the counters
    // stay unchanged.
    for (qd in queue) {
      loRa(qd.bytes)
    }
    queue.clear()
    sentPackets += fired
    fireCount += 1
    return FireResult(true, fired, relayed,
      "통과 창구 발사 · ${fired}패킷 64B → LoRa · ${gateway.name} 피기배킹 ${relayed}건")
  }

  /** 피기배킹 게이트웨이 교체. */
  fun setGateway(name: String, online: Boolean, piggyback: Int) {
    // Replaces the whole gateway, so later fires report the new name and count.
    gateway = Gateway(name, online, piggyback)
  }

  fun batteryPercent(): Int {
    // A null receiver returns the last sticky battery intent without registering anything.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    // Missing or invalid data reads as 100; otherwise the level is scaled to a percent and capped,
    // e.g. level 45 of scale 50 gives 90.
    return if (level < 0 || scale <= 0) 100 else minOf(100, level * 100 / scale)
  }
}

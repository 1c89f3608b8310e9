/*
 * Runs a foreground service that subscribes a GlobalRelayClient to every saved room code and sorts
 * each incoming relay packet into one result: a masked message notification, a ringing full-screen
 * call alert, background voice playback, or silent consumption. The app drives it through
 * companion helpers such as start, stop, silence, syncCodes and syncStreamOwnership. These send
 * action intents that onStartCommand handles. Volatile companion flags (appVisible, ringActive,
 * streamSuspended, running) are shared between app-side callers and the receive path. Codes live
 * in SecurePrefs first, with plaintext mirrors kept only when an encrypted write fails. A
 * MediaSession maps headset buttons through PttKeyMap to start or stop transmission on the active
 * 1:1 room. The shared listen notification is reused for short status texts and then restored.
 */
package com.belretra.pulsar.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belretra.pulsar.MainActivity
import com.belretra.pulsar.R
import com.belretra.pulsar.advanced.PttKeyMap
import com.belretra.pulsar.advanced.PttRelayChunk
import com.belretra.pulsar.advanced.PttSettings
import com.belretra.pulsar.advanced.PttSettingsStore
import com.belretra.pulsar.core.CodeVault
import com.belretra.pulsar.core.GlobalRelayState
import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.crypto.Pmsg2Wire
import com.belretra.pulsar.data.MeshRepository
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.mesh.PeerWireReplayGuard
import com.belretra.pulsar.net.GlobalRelayClient
import com.belretra.pulsar.net.RelayProtocol
import com.belretra.pulsar.net.RelayStreamOwnership
import com.belretra.pulsar.net.SecurePrefs
import com.belretra.pulsar.ptt.BackgroundVoicePolicy
import com.belretra.pulsar.ptt.WalkieTalkieEngine
import com.belretra.pulsar.security.DecoyResidue
import com.belretra.pulsar.security.PrivacyShield

/**
 * 모든 방의 릴레이 토픽을 상주 수신하는 포그라운드 서비스입니다.
 *   . 메시지·전화 수신은 개인정보를 가린 알림으로 알린다(전화는 풀스크린 인텐트)
 *   . 앱이 백그라운드일 때 이어폰 미디어 키로 PTT 송신·음성 재생을 맡는다
 */
class PulsarRelayService : Service() {

  /**
   * Null until startClient runs and again after onDestroy. Every use goes through ?. so a late
   * callback after destroy does nothing.
   */
  private var client: GlobalRelayClient? = null
  /**
   * Main-looper handler used only for the delayed runnables: the 30 s ring auto-stop and the 4 s
   * restore of the listen text.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Checked first in handlePacket, so a frame it refuses never reaches decoding, playback or
   * notifications. One instance serves all topics for the service's lifetime.
   */
  private val replayGuard = PeerWireReplayGuard()
  /** 조각난 음성 블록 재조립 */
  private val voiceChunks = PttRelayChunk()
  /**
   * Keeps the pending auto-stop runnable so stopRing can remove exactly that one. playRing calls
   * stopRing first, so at most one guard is ever posted.
   */
  private var lastRingStop: Runnable? = null
  private var ringtone: Ringtone? = null
  /**
   * Created lazily by pttEngine() on the first background voice frame or headset PTT press.
   * Released and set to null in onDestroy.
   */
  private var ptt: WalkieTalkieEngine? = null
  private var mediaSession: MediaSession? = null
  private var wakeLockRef: PowerManager.WakeLock? = null
  /**
   * Throttle timestamp for notifyMessage. It is separate from lastMessageNotifyWall, which is
   * written only after a notification or vibration actually happened.
   */
  private var lastMessageNotifyAt: Long = 0L
  /**
   * Grows by one per shown message notification. Modulo 16 picks ids 4310..4325; serial 17, for
   * example, gives 4310 + 1 = 4311.
   */
  private var messageSerial = 0
  /**
   * Starts at 0, so the first voice frame always updates the notification.
   */
  @Volatile private var lastVoiceNotifyAt: Long = 0L
  /** 현재 이어폰 PTT로 송신 중인 방 코드 */
  @Volatile private var txCode: String? = null
  /**
   * Reads the topic count when it runs, not when it was posted, so it reflects codes refreshed in
   * between.
   */
  private val restoreListenNotification = Runnable {
    runCatching { manager().notify(NOTIF_LISTEN, buildListenNotification(client?.topicCount() ?: 0)) }
  }

  /**
   * Built once and cached. It is not reference-counted, so one release drops it no matter how many
   * times acquire was called.
   */
  private val wakeLock: PowerManager.WakeLock
    get() = wakeLockRef ?: run {
      val manager = getSystemService(POWER_SERVICE) as PowerManager
      manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pulsar:relay-receive").also {
        it.setReferenceCounted(false)
        wakeLockRef = it
      }
    }

  private fun pttEngine(): WalkieTalkieEngine =
    ptt ?: WalkieTalkieEngine(applicationContext).also { ptt = it }

  /**
   * running is set first so syncStreamOwnership treats the service as live even if a later step
   * throws. Channels come before startForegroundSafely because the listen notification posts on
   * CHANNEL_LISTEN.
   */
  override fun onCreate() {
    super.onCreate()
    running = true
    // 모든 단계를 독립적으로 보호 — 한 단계 예외가 다음 단계를 막지 않도록
    runCatching { createChannels() }
    runCatching { startForegroundSafely() }
    runCatching { startClient() }
    runCatching { setupMediaSession() }
    // The timeout bounds the hold to 6 hours even if onDestroy never runs.
    runCatching { wakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS) }
  }

  /**
   * Intents with no action (from start() or syncCodes) fall through to the default path below.
   * Every branch returns START_STICKY except ACTION_STOP.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      // NOT_STICKY so the system does not recreate the service after this explicit stop.
      ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
      // Sent by syncStreamOwnership when the app screen takes over receiving. Only the stream
      // pauses; the client and its codes stay.
      ACTION_STREAM_PAUSE -> {
        runCatching { client?.pauseStream(" · 앱 화면이 수신 중") }
        return START_STICKY
      }
      // Settings and the sharding flag are reloaded before resuming so the stream uses current
      // values. Codes are re-read in case rooms changed while paused.
      ACTION_STREAM_RESUME -> {
        runCatching { client?.reloadSettings() }
        runCatching { client?.setSharding(prefs().getBoolean("relay_sharding", false)) }
        runCatching { client?.resumeStream(" · 백그라운드 인계") }
        runCatching { refreshCodes() }
        return START_STICKY
      }
      ACTION_SILENCE -> {
        // 서비스는 멈추지 않고 벨만 끈 뒤 조용한 수신 대기 알림으로 되돌린다
        runCatching { stopRing() }
        runCatching { startForegroundSafely() }
        return START_STICKY
      }
    }
    // A plain start while the app is on screen stops any ring; stopRing also cancels the call
    // notification.
    if (appVisible) runCatching { stopRing() }
    runCatching { createChannels() }
    runCatching {
      // An existing client keeps its connection. Only settings and codes are re-read, which is how
      // syncCodes reaches a running client.
      if (client == null) startClient() else {
        client?.reloadSettings()
        refreshCodes()
      }
    }
    // Re-posts the listen notification, which also replaces any transient voice or transmit text.
    runCatching { startForegroundSafely() }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * running is cleared first so syncStreamOwnership stops sending intents. PTT is stopped before
   * the engine is released, and stopRing runs last, which also cancels the call notification.
   */
  override fun onDestroy() {
    running = false
    handler.removeCallbacks(restoreListenNotification)
    runCatching { stopBackgroundPtt() }
    runCatching { ptt?.release() }
    ptt = null
    runCatching { mediaSession?.isActive = false }
    runCatching { mediaSession?.release() }
    mediaSession = null
    runCatching { if (wakeLock.isHeld) wakeLock.release() }
    runCatching { client?.stop() }
    client = null
    runCatching { stopRing() }
    super.onDestroy()
  }

  /**
   * The listener is attached before start so no early packet is missed. The pause is applied
   * before start when the app owns the stream, so the service never streams briefly alongside it.
   */
  private fun startClient() {
    val c = GlobalRelayClient(applicationContext)
    c.listener = object : GlobalRelayClient.Listener {
      override fun onPacket(bytes: ByteArray, topic: String) {
        runCatching { handlePacket(bytes, topic) }.onFailure {
          // 단일 패킷 처리 예외가 수신 콜백 스레드를 죽이지 않도록 흡수한다
          Log.w(TAG, "백그라운드 패킷 처리 실패", it)
        }
      }
      // State changes are ignored; only packets matter here.
      override fun onState(state: GlobalRelayState) {}
      override fun onLog(line: String) { Log.d(TAG, line) }
    }
    if (streamSuspended) c.pauseStream(" · 앱 화면이 수신 중")
    runCatching { c.setSharding(prefs().getBoolean("relay_sharding", false)) }
    c.start()
    client = c
    // setCodes runs after the client is assigned, so refreshCodes reaches this new instance.
    refreshCodes()
  }

  /** 저장된 방 코드를 다시 읽어 구독 토픽과 수신 대기 알림을 맞춘다. */
  private fun refreshCodes() {
    // Reads encrypted storage on every call, so codes saved by syncCodes take effect here without
    // a restart.
    val all = readCodes(KEY_CODES, KEY_CODES_ENC)
    client?.setCodes(all)
    updateListenNotification(all.size)
  }

  /** encrypted 우선 · 레거시 평문 폴백 — 이전에 성공해야만 평문 미러를 지운다. */
  private fun readCodes(legacyKey: String, encKey: String): Set<String> {
    // 복호 예외(KeyStore 손상 등)는 null 로 흡수한다
    val enc = runCatching { SecurePrefs.get(this, PREFS, encKey) }.getOrNull()
    val legacy = prefs().getStringSet(legacyKey, emptySet()) ?: emptySet()
    // CodeVault.decide merges the two sources. Legacy codes are removed after a migration only if
    // writeCodes reported success. Example: if decryption throws, enc is null, the wipeLegacy
    // branch is skipped and the plaintext stays.
    val d = CodeVault.decide(enc, legacy)
    if (d.migrate && writeCodes(encKey, d.codes)) {
      prefs().edit().remove(legacyKey).apply()
    }
    if (d.wipeLegacy && enc != null) {
      prefs().edit().remove(legacyKey).apply()
    }
    return d.codes.toSet()
  }

  /** encrypted 기록 성공 여부만 반환 */
  private fun writeCodes(encKey: String, codes: Collection<String>): Boolean = runCatching {
    SecurePrefs.put(this, PREFS, encKey, CodeVault.pack(codes))
  }.getOrDefault(false)

  /**
   * Checks run in a fixed order: replay guard, topic-to-code lookup, cheap looksLike probes, then
   * call, chunk, voice, signal and chat decoders. Each branch returns, so one packet has at most
   * one effect.
   */
  private fun handlePacket(bytes: ByteArray, topic: String) {
    // The guard runs before any decode or notification.
    if (!replayGuard.admit(bytes)) return

    val all = readCodes(KEY_CODES, KEY_CODES_ENC)
    // 토픽이 어느 알려진 방 코드에 속하는지 해소한다
    val knownPeer = RelayProtocol.codeForTopic(topic, all, System.currentTimeMillis())?.let(::roomCodeOf)

    if (PeerWire.looksLikePolicy(bytes)) return
    if (Pmsg2Wire.looksLikeMessage(bytes)) {
      // The author is blank, so notifyMessage shows the generic text without a sender name.
      notifyMessage("", knownPeer ?: "")
      return
    }
    if (Pmsg2Wire.looksLikeHandshake(bytes)) return

    // Call frames of any kind other than 'H' or 'R' are consumed with no effect.
    val call = wireDecode(knownPeer, bytes, HandlePacketDecodeCall(PeerWire), HandlePacketDecodeCallBytes(PeerWire))
    if (call != null) {
      when (call.kind) {
        'H' -> runCatching { stopRing() } // 상대가 끊음/응답함 → 벨 정지
        'R' -> notifyIncomingCall(call.code, call.text)
      }
      return
    }

    // 큰 무전 블록은 조각으로 올 수 있다. 조각만으로는 재생하지 않는다.
    if (voiceChunks.isChunk(bytes)) {
      // accept returns null until all pieces have arrived. The playVoiceInBackground result is
      // ignored here, so a reassembled block that is not voice is dropped.
      val whole = voiceChunks.accept(bytes) ?: return
      playVoiceInBackground(whole, knownPeer)
      return
    }

    // Returns true for any decoded voice frame, even a muted one, so voice never falls through to
    // the chat decoder.
    if (playVoiceInBackground(bytes, knownPeer)) return

    // 알림 대상이 아닌 나머지 프레임은 조용히 소비한다
    if (wireDecode(knownPeer, bytes, HandlePacketDecodePulse(PeerWire), HandlePacketDecodePulseBytes(PeerWire)) != null) return

    // Frames no decoder recognises end here with no effect.
    val chat = wireDecode(knownPeer, bytes, HandlePacketDecodeChat(PeerWire), HandlePacketDecodeChatBytes(PeerWire))
    if (chat != null) notifyMessage(chat.author, chat.code)
  }

  /** PeerWire binds the code as the room holds it (dashes included); the stored codes are CodeVault's, without them. */
  private fun roomCodeOf(code: String): String =
    runCatching { MeshRepository(this).loadRooms() }.getOrNull().orEmpty()
      .firstNotNullOfOrNull { room -> room.inviteCode?.takeIf { PeerWire.sameCode(it, code) } } ?: code

  /**
   * 백그라운드 음성 재생 — 원시 PCM 음성과 ADPCM 블록을 처리한다.
   *
   * @return 음성 패킷으로 소비했는지(false 면 다른 처리로 넘어간다)
   */
  private fun playVoiceInBackground(bytes: ByteArray, knownPeer: String?): Boolean {
    // If loading settings fails, defaults are used so playback decisions still work.
    val s = runCatching { PttSettingsStore.load(this) }.getOrElse { PttSettings.DEFAULT }
    val on = BackgroundVoicePolicy.shouldPlay(s.autoPlay, appVisible)
    // Raw PCM frames are consumed even when playback is off or the PCM is empty. The receive cue
    // plays before every PCM frame. The notification updates only if playIncoming returned true.
    wireDecode(knownPeer, bytes, VoiceDecoder(PeerWire), VoiceDecoderBytes(PeerWire))?.let { w ->
      if (on && w.pcm.isNotEmpty()) {
        val e = pttEngine()
        runCatching { e.setSpeakerMode(s.speakerMode) }
        runCatching { e.ensureReceiveRoute() }
        runCatching { e.playReceiveCue() }
        if (runCatching { e.playIncoming(w.pcm) }.getOrDefault(false)) markVoiceReceived()
      }
      return true
    }
    // For ADPCM, the cue plays only on blocks that isCueBlock accepts for their sequence number. A
    // block counts as heard only when playIncomingBlock returns more than 0.
    wireDecode(knownPeer, bytes, VoiceBlockDecoder(PeerWire), VoiceBlockDecoderBytes(PeerWire))?.let { w ->
      if (!on) return true
      val e = pttEngine()
      runCatching { e.setSpeakerMode(s.speakerMode) }
      if (BackgroundVoicePolicy.isCueBlock(w.sequence)) runCatching { e.playReceiveCue() }
      if (runCatching { e.playIncomingBlock(w.adpcm) }.getOrDefault(0) > 0) markVoiceReceived()
      return true
    }
    // Not voice: the caller continues with the signal and chat decoders.
    return false
  }

  /** 알림에 음성 수신 문구를 띄우고 4초 후 대기 문구로 되돌린다 */
  private fun markVoiceReceived() {
    // Example: frames at 0 s, 1.0 s and 2.0 s update the text at 0 s and 2.0 s only. The restore
    // runs 4 s after the latest update because any earlier pending restore is removed first.
    val now = System.currentTimeMillis()
    // 연속 수신 시 알림 갱신은 1.5초에 한 번으로 제한
    if (now - lastVoiceNotifyAt < 1_500L) return
    lastVoiceNotifyAt = now
    runCatching {
      manager().notify(NOTIF_LISTEN,
        buildListenNotification(client?.topicCount() ?: 0, BackgroundVoicePolicy.listeningText()))
    }
    handler.removeCallbacks(restoreListenNotification)
    handler.postDelayed(restoreListenNotification, 4_000L)
  }

  /** 이어폰 미디어 버튼을 백그라운드 PTT 키로 받기 위한 MediaSession. */
  private fun setupMediaSession() {
    // Callbacks and playback state are set before the session is activated at the end.
    val session = MediaSession(this, "ZeroPulsarPtt")
    session.setFlags(
        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
    session.setCallback(object : MediaSession.Callback() {
      override fun onPlay() = startBackgroundPtt()
      override fun onPause() = stopBackgroundPtt()
      override fun onStop() = stopBackgroundPtt()
      // On API 33 and above the typed getter is used. An intent without a KeyEvent goes to default
      // handling, which may still call onPlay or onPause.
      override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        @Suppress("DEPRECATION") // API 33 미만 폴백 경로
        val event = if (Build.VERSION.SDK_INT >= 33) {
          mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
          mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        }
        if (event == null) {
          return runCatching { super.onMediaButtonEvent(mediaButtonIntent) }.getOrDefault(false)
        }
        return handleBackgroundMediaKey(event)
      }
    })
    // Reports a paused state that lists play, pause, stop and play-pause, so headset transport
    // presses reach this session's callback.
    session.setPlaybackState(
        PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
                or PlaybackState.ACTION_STOP or PlaybackState.ACTION_PLAY_PAUSE)
            .setState(PlaybackState.STATE_PAUSED, 0L, 1f)
            .build())
    session.isActive = true
    mediaSession = session
  }

  /** 키 매핑은 [PttKeyMap]에 맡기고 액션만 실행한다. true=소비. */
  private fun handleBackgroundMediaKey(event: KeyEvent): Boolean {
    val s = runCatching { PttSettingsStore.load(this) }.getOrElse { PttSettings.DEFAULT }
    if (!PttKeyMap.consumes(event.keyCode, s)) return false
    val isDown = event.action == KeyEvent.ACTION_DOWN
    val repeat = event.repeatCount > 0
    val talking = ptt?.isTalking() == true
    // The current talking state is passed to both calls, so one key can resolve to START or STOP
    // depending on whether a transmission is running.
    val action = PttKeyMap.resolve(PttKeyMap.actionFor(event.keyCode, isDown, repeat, s, talking), talking)
    when (action) {
      PttKeyMap.Action.START -> startBackgroundPtt()
      PttKeyMap.Action.STOP -> stopBackgroundPtt()
      else -> {}
    }
    return true
  }

  /**
   * Guards run in order: app visible, already talking, no usable room code, no client, no
   * microphone.
   */
  private fun startBackgroundPtt() {
    // 앱 화면이 전면이면 인앱 엔진이 송신을 맡는다
    if (appVisible) return
    if (ptt?.isTalking() == true) return
    val code = activeRoomCode()
    // A missing active code normalizes to a short value and stops here before the client or
    // microphone is touched.
    if (code.length < 6) {
      Log.w(TAG, "이어폰 PTT · 열려 있는 1:1 방이 없어 송신을 시작할 수 없음")
      return
    }
    val c = client ?: return
    val e = pttEngine()
    if (!e.canRecord()) {
      Log.w(TAG, "이어폰 PTT · 마이크 권한 없음")
      return
    }
    val s = runCatching { PttSettingsStore.load(this) }.getOrElse { PttSettings.DEFAULT }
    e.setBeepEnabled(s.beep)
    e.setSpeakerMode(s.speakerMode)
    // 녹음된 음성 블록을 열린 1:1 방으로 릴레이 송신한다
    e.setListener(BackgroundPttListener(code, c))
    // txCode and the transmitting text are set only if startTalking reports success.
    if (e.startTalking(true)) {
      txCode = code
      runCatching {
        manager().notify(NOTIF_LISTEN,
          buildListenNotification(client?.topicCount() ?: 0, BackgroundVoicePolicy.transmittingText()))
      }
      // Only the last four characters of the room code are logged.
      Log.i(TAG, "이어폰 PTT 송신 시작 · ${code.takeLast(4)}")
    }
  }

  /**
   * Does nothing when there is no engine or it is idle, so media-session pause or stop events and
   * onDestroy are harmless without an active transmission.
   */
  private fun stopBackgroundPtt() {
    val e = ptt ?: return
    if (!e.isTalking()) return
    runCatching { e.stopTalking() }
    txCode = null
    // '송신 중' 문구를 대기 문구로 되돌린다
    runCatching { manager().notify(NOTIF_LISTEN, buildListenNotification(client?.topicCount() ?: 0)) }
  }

  /** 이어폰 PTT가 보낼 방 코드 — encrypted 우선, 비어 있으면 평문 미러 */
  private fun activeRoomCode(): String {
    // A blank or unreadable encrypted value counts as absent. The result uses the same
    // normalizePeer as syncActiveRoomCode.
    var raw = runCatching { SecurePrefs.get(this, PREFS, KEY_ACTIVE_CODE_ENC) }.getOrNull()
    if (raw.isNullOrBlank()) {
      raw = prefs().getString(KEY_ACTIVE_CODE, "") ?: ""
    }
    return InviteCodes.normalizePeer(raw)
  }

  /**
   * 알려진 방 코드가 있으면 그 코드로 먼저 디코드하고, 실패하면 봉투에 적힌
   * 레거시 코드가 저장된 방 코드 중에 있을 때에만 레거시 디코드를 시도한다.
   */
  private fun <T> wireDecode(k: String?, raw: ByteArray,
                             withCode: (ByteArray, String) -> T?,
                             legacy: (ByteArray) -> T?): T? {
    // The resolved room code is tried first. The legacy decoder runs only if the envelope's
    // embedded code matches a saved code under sameCode. With no resolved code and no embedded
    // code, the result is null.
    if (k != null) withCode(raw, k)?.let { return it }
    val tag = PeerWire.embeddedLegacyCode(raw) ?: return null
    val known = readCodes(KEY_CODES, KEY_CODES_ENC)
    if (known.none { PeerWire.sameCode(it, tag) }) return null
    return legacy(raw)
  }

  /**
   * Inside 3000 ms of the last accepted call, the whole method is skipped: no notification, no
   * vibration, no pending count. Calls at 0 s, 2.5 s and 3.1 s show only the first and third.
   */
  private fun notifyMessage(from: String, code: String) {
    // 알림 폭주 방지: 3초에 한 번
    val now = System.currentTimeMillis()
    if (now - lastMessageNotifyAt < 3000L) return
    lastMessageNotifyAt = now
    val decoy = prefs().getBoolean(KEY_DECOY, false)
    // Disguise applies in decoy mode or when the threat setting equals "secret".
    val disguise = decoy || prefs().getString(KEY_THREAT, "") == "secret"
    // 숨김 방이면 발신자를 보이지 않는다
    val hideSender = decoy || readCodes(KEY_PRIVATE_CODES, KEY_PRIVATE_CODES_ENC).any { PeerWire.sameCode(it, code) }

    val title = if (disguise) "새 주파수 수신" else "새 암호화 메시지가 도착했습니다"
    val text = when {
      disguise -> "Cosmic Noise · 탭해서 확인"
      // The sender name appears only when the room is not hidden and the author is non-blank.
      !hideSender && from.isNotBlank() -> "${from.ifBlank { "상대" }} · 내용은 앱에서만 열립니다"
      else -> "내용과 발신자는 앱에서만 열립니다"
    }
    val fg = appVisible
    // The in-app channel has DEFAULT importance and the background channel has HIGH.
    val ch = if (fg) CHANNEL_MSG_FG else CHANNEL_MSG
    // The plan's title and body replace the local texts unless blank. The public version always
    // uses the plan's public texts.
    val shield = PrivacyShield.notificationPlan(
      author = from,
      disguised = disguise,
      policyHidesContent = hideSender,
      decoyMode = decoy,
    )
    val n = NotificationCompat.Builder(this, ch)
      .setSmallIcon(R.drawable.ic_stat_pulsar)
      .setContentTitle(shield.title.ifBlank { title })
      .setContentText(shield.body.ifBlank { text })
      .setStyle(NotificationCompat.BigTextStyle().bigText(shield.body.ifBlank { text }))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(if (shield.visibility == "secret") NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(
        NotificationCompat.Builder(this, ch)
          .setSmallIcon(R.drawable.ic_stat_pulsar)
          .setContentTitle(shield.publicTitle)
          .setContentText(shield.publicBody)
          .build()
      )
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_SOUND)
      .setContentIntent(openAppIntent(code))
      .build()
    // If the enabled check throws, notifications are assumed to be allowed.
    val allowed = runCatching { NotificationManagerCompat.from(this).areNotificationsEnabled() }
      .getOrDefault(true)
    // With notifications off, a direct vibration is the only signal.
    if (!allowed) {
      Log.w(TAG, "알림 권한 꺼짐 · 메시지 알림을 띄울 수 없음(진동만)")
      buzz(true)
    } else {
      // 알림 ID를 16개 범위에서 돌려 새 알림이 이전 알림을 대체하지 않게 한다
      runCatching { manager().notify(NOTIF_MSG_BASE + (messageSerial++ % 16), n) }
      // 채널 중요도가 LOW 이하이면 소리가 나지 않으므로 로그로 알린다
      runCatching {
        val imp = manager().getNotificationChannel(ch)?.importance
        if (imp != null && imp <= NotificationManager.IMPORTANCE_LOW) {
          Log.w(TAG, "알림 채널이 무음 상태($imp) · 설정 > 알림 > 암호화 메시지")
        }
      }
      buzz(true)
    }
    // Updated on both branches. messagedRecently reads it, and the pending counter tells the app
    // how many messages were missed.
    lastMessageNotifyWall = System.currentTimeMillis()
    pending().edit().putInt(KEY_PENDING_MESSAGES, pending().getInt(KEY_PENDING_MESSAGES, 0) + 1).apply()
  }

  /**
   * handlePacket passes the decoded call text as from.
   */
  private fun notifyIncomingCall(code: String, from: String) {
    // 앱 화면이 이미 울리고 있으면 알림 없이 대기 통화만 기록한다
    if (appVisible && ringActive) {
      pending().edit()
        .putString(KEY_PENDING_CALL_FROM, from.ifBlank { "상대" })
        .putLong(KEY_PENDING_CALL_AT, System.currentTimeMillis())
        .apply()
      writePendingCallCode(this, code)
      return
    }
    val sn = prefs().getBoolean(KEY_DECOY, false)
    // callerLabel gets the decoy flag. In decoy mode every text below switches to the disguise
    // wording and visibility becomes SECRET.
    val who = PrivacyShield.callerLabel(from, sn)

    val n = NotificationCompat.Builder(this, CHANNEL_CALL)
      .setSmallIcon(R.drawable.ic_stat_pulsar)
      .setContentTitle(if (sn) "새 주파수 수신" else "영상통화가 걸려왔습니다")
      .setContentText(if (sn) "Cosmic Noise · 탭해서 확인" else "$who · [열어서 통화 확인]")
      .setStyle(NotificationCompat.BigTextStyle().bigText(
        if (sn) "Cosmic Noise · 탭해서 확인"
        else "$who 님이 PULSAR 영상통화를 걸었습니다. 탭하면 바로 통화 화면으로 이동합니다."))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(if (sn) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setOngoing(true) // 응답 전까지 밀어서 치울 수 없게
      .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_SOUND)
      .setContentIntent(openAppIntent(code))
      .setFullScreenIntent(openAppIntent(code), true) // 화면 꺼짐 → 통화 화면 실행
      .build()
    // The ring starts first: playRing begins with stopRing, which cancels NOTIF_CALL.
    playRing()
    runCatching { manager().notify(NOTIF_CALL, n) }
    // false selects the long three-pulse call vibration.
    buzz(false)
    // Pending-call data lets the app show the call after it opens from the notification.
    pending().edit()
      .putString(KEY_PENDING_CALL_FROM, who)
      .putLong(KEY_PENDING_CALL_AT, System.currentTimeMillis())
      .apply()
    writePendingCallCode(this, code)
  }

  /** 선언 형식으로 승격하고, 거부되면 dataSync 유형으로 한 번 더 시도한다. */
  private fun startForegroundSafely() {
    val notif = buildListenNotification(client?.topicCount() ?: 0)
    val ok = runCatching { startForeground(NOTIF_LISTEN, notif) }
      .onFailure { Log.w(TAG, "포그라운드 승격 실패(선언 형식 거부) · dataSync 로 재시도", it) }
      .isSuccess
    if (!ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      runCatching {
        startForeground(NOTIF_LISTEN, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      }.onFailure { Log.e(TAG, "포그라운드 승격 최종 실패", it) }
    }
  }

  /** 조용한 수신 대기 알림. [overrideText] 가 있으면 일시 상태 문구로 대체한다. */
  private fun buildListenNotification(topicCount: Int, overrideText: String? = null): Notification {
    val text = overrideText ?: DecoyResidue.listenText(topicCount, prefs().getBoolean(KEY_DECOY, false))
    return NotificationCompat.Builder(this, CHANNEL_LISTEN)
      .setSmallIcon(R.drawable.ic_stat_pulsar)
      .setContentTitle("PULSAR")
      .setContentText(text)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setShowWhen(false)
      .setSilent(true)
      .setContentIntent(openAppIntent(""))
      .build()
  }

  private fun updateListenNotification(topicCount: Int) {
    runCatching { manager().notify(NOTIF_LISTEN, buildListenNotification(topicCount)) }
  }

  /**
   * Used for listen, message and call taps.
   */
  private fun openAppIntent(code: String): PendingIntent {
    val intent = Intent(this, MainActivity::class.java)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(EXTRA_CODE, code)
      .putExtra(EXTRA_FROM_NOTIFICATION, true)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // The room code's hash is the request code, so different rooms get separate PendingIntents.
    // FLAG_UPDATE_CURRENT refreshes the extras for a repeated code.
    return PendingIntent.getActivity(this, code.hashCode(), intent, flags)
  }

  /**
   * Safe to run on every start. For channels that already exist, Android keeps the user's
   * importance and sound, so the values here apply only on first creation.
   */
  private fun createChannels() {
    val nm = manager()
    val listen = NotificationChannel(CHANNEL_LISTEN, "수신 대기(위장)",
      NotificationManager.IMPORTANCE_LOW)
    listen.description = "앱을 닫아도 메시지·전화를 받기 위한 조용한 알림"
    listen.setShowBadge(false)
    nm.createNotificationChannel(listen)

    // Falls back to the system default notification URI. If both are null, the channels keep their
    // default sound.
    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      ?: runCatching { Settings.System.DEFAULT_NOTIFICATION_URI }.getOrNull()
    val audioAttrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    val msg = NotificationChannel(CHANNEL_MSG, "암호화 메시지",
      NotificationManager.IMPORTANCE_HIGH)
    msg.description = "새 메시지 도착 · 내용은 표시하지 않습니다"
    msg.enableVibration(true)
    // Waveform: 0 ms delay, 120 ms on, 90 ms off, 120 ms on. It matches buzz(true).
    msg.vibrationPattern = longArrayOf(0, 120, 90, 120)
    soundUri?.let { msg.setSound(it, audioAttrs) }
    msg.enableLights(true)
    nm.createNotificationChannel(msg)

    val msgFg = NotificationChannel(CHANNEL_MSG_FG, "암호화 메시지(앱 사용 중)",
      NotificationManager.IMPORTANCE_DEFAULT)
    msgFg.description = "앱을 보고 있을 때의 새 메시지 소리·진동"
    msgFg.enableVibration(true)
    msgFg.vibrationPattern = longArrayOf(0, 120, 90, 120)
    soundUri?.let { msgFg.setSound(it, audioAttrs) }
    msgFg.setShowBadge(false)
    nm.createNotificationChannel(msgFg)

    val call = NotificationChannel(CHANNEL_CALL, "통화 수신",
      NotificationManager.IMPORTANCE_HIGH)
    call.description = "영상통화·음성통화 수신"
    call.enableVibration(true)
    // 700 ms pulses with 400 ms gaps, longer than the message pattern.
    call.vibrationPattern = longArrayOf(0, 700, 400, 700, 400)
    // 전화 벨소리, 없으면 알림음
    val ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: soundUri
    ringUri?.let {
      call.setSound(it, AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build())
    }
    // Call alerts are never shown as bubbles on Q and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) call.setAllowBubbles(false)
    nm.createNotificationChannel(call)
  }

  /** 수신 벨: 기기의 기본 전화 벨소리(없으면 알림음)를 반복 재생한다. */
  private fun playRing() {
    runCatching {
      stopRing()
      // ringActive is set before the ringtone lookup. The app-visible branch of notifyIncomingCall
      // reads it.
      ringActive = true
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      val r = RingtoneManager.getRingtone(applicationContext, uri) ?: return@runCatching
      // Looping is available only on P and later. Earlier versions play the tone once, still under
      // the 30 s guard.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
      r.audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      r.play()
      ringtone = r
      // 30초 후 자동 정지 가드(울림이 영원히 이어지지 않도록)
      val stop = Runnable { runCatching { stopRing() } }
      lastRingStop = stop
      handler.postDelayed(stop, 30_000L)
    }
  }

  /**
   * Idempotent. Callers include 'H' call frames, ACTION_SILENCE, a plain start while the app is
   * visible, onDestroy and the 30 s guard.
   */
  private fun stopRing() {
    lastRingStop?.let { handler.removeCallbacks(it) }
    lastRingStop = null
    runCatching { ringtone?.stop() }
    ringtone = null
    ringActive = false
    runCatching { manager().cancel(NOTIF_CALL) }
  }

  /** 직접 진동. 메시지는 짧은 두 번, 전화는 긴 패턴. */
  private fun buzz(forMessage: Boolean) {
    runCatching {
      val v = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        getSystemService(VibratorManager::class.java)?.defaultVibrator
      } else {
        @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as? Vibrator
      }) ?: return@runCatching
      if (!v.hasVibrator()) return@runCatching
      val pattern = if (forMessage) {
        longArrayOf(0, 120, 90, 120)
      } else {
        longArrayOf(0, 600, 300, 600, 300, 600) // 전화 수신 패턴
      }
      // A repeat index of -1 plays the waveform once.
      v.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
  }

  private fun manager(): NotificationManager =
    getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  private fun prefs(): SharedPreferences =
    getSharedPreferences(PREFS, MODE_PRIVATE)

  /**
   * A separate file holds pending calls and the missed-message count, apart from codes and
   * settings.
   */
  private fun pending(): SharedPreferences =
    getSharedPreferences("pulsar_pending", MODE_PRIVATE)

  /**
   * Holds the static state and entry points the app calls without binding. The volatile flags are
   * shared between those callers and the running service.
   */
  companion object {
    private const val PREFS = "pulsar_prefs"
    const val KEY_CODES = "relay_codes" // 평문 미러(레거시)
    /** encrypted 저장소에 담긴 방 코드 목록 */
    private const val KEY_CODES_ENC = "relay_codes_enc"
    const val KEY_ACTIVE_CODE_ENC = "active_room_code_enc"
    /** 숨김 방 코드 — 발신자를 알림에 보여주면 안 된다 */
    const val KEY_PRIVATE_CODES = "relay_private_codes"
    private const val KEY_PRIVATE_CODES_ENC = "relay_private_codes_enc"
    /** 이어폰 PTT가 송신할 활성 1:1 방 코드 */
    const val KEY_ACTIVE_CODE = "active_room_code" // 평문 미러(레거시)
    const val KEY_PENDING_CALL_FROM = "pending_call_from"
    const val KEY_PENDING_CALL_CODE = "pending_call_code" // 평문 미러(encrypted 기록 실패 시)
    const val KEY_PENDING_CALL_CODE_ENC = "pending_call_code_enc"
    const val KEY_PENDING_CALL_AT = "pending_call_at"
    const val KEY_PENDING_MESSAGES = "pending_messages" // 놓친 메시지 수
    /** 위장 모드 */
    const val KEY_DECOY = "decoy_mode"
    const val KEY_THREAT = "cn_threat" // "secret" = 위장 알림

    const val ACTION_STOP = "com.belretra.pulsar.action.RELAY_STOP"
    /** 벨만 멈춘다 — 수신은 계속된다 */
    const val ACTION_SILENCE = "com.belretra.pulsar.action.RELAY_SILENCE"
    /** 서비스가 릴레이 스트림 수신을 재개한다 */
    const val ACTION_STREAM_RESUME = "com.belretra.pulsar.action.RELAY_STREAM_RESUME"
    /** 앱 화면이 수신을 맡는 동안 서비스 스트림을 멈춘다 */
    const val ACTION_STREAM_PAUSE = "com.belretra.pulsar.action.RELAY_STREAM_PAUSE"
    const val EXTRA_CODE = "relay_code"
    const val EXTRA_FROM_NOTIFICATION = "from_notification"

    private const val CHANNEL_LISTEN = "pulsar_listen"
    private const val CHANNEL_MSG = "pulsar_msg_v2"
    private const val CHANNEL_MSG_FG = "pulsar_msg_fg_v2"
    private const val CHANNEL_CALL = "pulsar_call_v2"
    // The message ids 4310..4325 do not overlap the listen (4300) or call (4302) ids.
    private const val NOTIF_LISTEN = 4300
    private const val NOTIF_MSG_BASE = 4310 // + (0..15)
    private const val NOTIF_CALL = 4302
    // 21,600,000 ms = 6 h × 3600 s × 1000.
    private const val WAKE_LOCK_TIMEOUT_MILLIS = 21_600_000L // 6시간

    private const val TAG = "PulsarRelayService"

    // Set in onCreate and cleared in onDestroy. syncStreamOwnership checks it before sending
    // intents.
    @Volatile private var running = false
    /** 앱 화면(액티비티)이 전면인가 */
    @Volatile var appVisible: Boolean = false
    /** 수신 벨이 울리는 중인가 */
    @Volatile var ringActive: Boolean = false
    // startClient reads it so a new client starts paused while the app screen owns the stream.
    @Volatile private var streamSuspended = false
    @Volatile
    private var lastMessageNotifyWall = 0L

    val isRunning: Boolean get() = running

    /** 활성 방 코드 저장 — encrypted 기록이 성공하면 평문 미러를 지운다. */
    fun syncActiveRoomCode(context: Context, code: String) {
      val normalized = InviteCodes.normalizePeer(code)
      if (normalized.isEmpty()) return
      val encOk = runCatching { SecurePrefs.put(context, PREFS, KEY_ACTIVE_CODE_ENC, normalized) }
        .getOrDefault(false)
      val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      if (encOk) editor.remove(KEY_ACTIVE_CODE) else editor.putString(KEY_ACTIVE_CODE, normalized)
      editor.apply()
    }

    /** 위장 모드 동기화 — 켜면 벨을 끄고 잔해 알림을 정리한 뒤 위장 대기 알림으로 바꾼다. */
    fun syncDecoyMode(context: Context, decoy: Boolean) {
      runCatching {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DECOY, decoy).apply()
      }
      if (decoy) {
        runCatching { silence(context) }
        runCatching { cancelResidue(context) }
        runCatching {
          val packed = runCatching { SecurePrefs.get(context, PREFS, KEY_CODES_ENC) }.getOrNull()
          // The room count comes only from the encrypted list.
          val n = CodeVault.unpack(packed).size
          val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
          nm?.notify(NOTIF_LISTEN, NotificationCompat.Builder(context, CHANNEL_LISTEN)
            .setSmallIcon(R.drawable.ic_stat_pulsar).setContentTitle("PULSAR")
            .setContentText(DecoyResidue.listenText(n, true))
            .setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true)
            .setShowWhen(false).setSilent(true).build())
        }
      }
    }

    /** 잔해 알림을 지우고 대기 통화 발신자 표시를 정리한다. */
    fun cancelResidue(context: Context) {
      runCatching {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        for (id in DecoyResidue.notificationsToCancel()) runCatching { nm?.cancel(id) }
        val pending = context.getSharedPreferences("pulsar_pending", Context.MODE_PRIVATE)
        val current = mapOf(KEY_PENDING_CALL_FROM to pending.getString(KEY_PENDING_CALL_FROM, null))
        val clean = DecoyResidue.sanitizedPending(current)
        pending.edit().apply {
          val from = clean[KEY_PENDING_CALL_FROM]
          if (from == null) remove(KEY_PENDING_CALL_FROM) else putString(KEY_PENDING_CALL_FROM, from)
        }.apply()
      }
    }

    /** 대기 통화 방 코드 저장 — encrypted 기록이 실패할 때만 평문에 남긴다. */
    fun writePendingCallCode(context: Context, code: String) {
      val ok = runCatching { SecurePrefs.put(context, "pulsar_pending", KEY_PENDING_CALL_CODE_ENC, code) }
        .getOrDefault(false)
      val ed = context.getSharedPreferences("pulsar_pending", Context.MODE_PRIVATE).edit()
      if (ok) ed.remove(KEY_PENDING_CALL_CODE) else ed.putString(KEY_PENDING_CALL_CODE, code)
      ed.apply()
    }

    /** encrypted 값이 비어 있으면 평문 미러를 읽는다 */
    fun readPendingCallCode(context: Context): String {
      val enc = runCatching { SecurePrefs.get(context, "pulsar_pending", KEY_PENDING_CALL_CODE_ENC) }.getOrNull()
      if (!enc.isNullOrBlank()) return enc
      return context.getSharedPreferences("pulsar_pending", Context.MODE_PRIVATE).getString(KEY_PENDING_CALL_CODE, "").orEmpty()
    }

    /** 최근 [withinMs] 안에 메시지 알림을 띄웠는지 */
    fun messagedRecently(withinMs: Long): Boolean {
      val w = lastMessageNotifyWall
      return w > 0L && System.currentTimeMillis() - w < withinMs
    }

    /** 메시지 알림이 도달할 수 있는 현재 상태 문구(판정은 NotificationHealth). */
    fun notificationHealth(context: Context): String = runCatching {
      val allowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
      val nm = context.getSystemService(NotificationManager::class.java)
      val ch = nm?.getNotificationChannel(CHANNEL_MSG)
      NotificationHealth.label(allowed, ch != null, ch?.importance ?: -1)
    }.getOrDefault("알림 상태 확인 불가")

    /** 앱 전면/후면 전환에 따라 릴레이 스트림을 서비스와 화면 중 누가 맡을지 맞춘다. */
    fun syncStreamOwnership(context: Context, appForeground: Boolean) {
      appVisible = appForeground
      val serviceTakes = RelayStreamOwnership.serviceShouldStream(appForeground, running)
      streamSuspended = !serviceTakes
      if (!running) return
      runCatching {
        context.startService(
          Intent(context, PulsarRelayService::class.java)
            .setAction(if (serviceTakes) ACTION_STREAM_RESUME else ACTION_STREAM_PAUSE))
      }
    }

    /** 수신 서비스를 포그라운드로 기동한다. */
    fun start(context: Context) {
      val intentStart = Intent(context, PulsarRelayService::class.java)
      runCatching { ContextCompat.startForegroundService(context, intentStart) }
        .onFailure { Log.w(TAG, "수신 서비스 시작 실패", it) }
    }

    /** 벨만 멈춘다. */
    fun silence(context: Context) {
      runCatching {
        context.startService(Intent(context, PulsarRelayService::class.java)
          .setAction(ACTION_SILENCE))
      }
    }

    /** 수신 서비스를 멈춘다. */
    fun stop(context: Context) {
      runCatching {
        context.startService(Intent(context, PulsarRelayService::class.java)
          .setAction(ACTION_STOP))
      }
    }

    /** 방 목록 저장 후 서비스 구독 코드를 다시 맞춘다(+시작). encrypted 가 1차 원천. */
    fun syncCodes(context: Context, codes: Collection<String>) {
      val normalized = CodeVault.normalizeAll(codes)
      val packed = CodeVault.pack(normalized)
      val ok = runCatching { SecurePrefs.put(context, PREFS, KEY_CODES_ENC, packed) }.getOrDefault(false)
      val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      if (ok) edit.remove(KEY_CODES) else edit.putStringSet(KEY_CODES, normalized.toSet())
      edit.apply()
      runCatching {
        context.startService(Intent(context, PulsarRelayService::class.java))
      }
    }

    /** 숨김 방 목록 저장 — encrypted 기록이 실패할 때만 평문에 남긴다. */
    fun syncPrivateCodes(context: Context, codes: Collection<String>) {
      val normalized = CodeVault.normalizeAll(codes)
      val packed = CodeVault.pack(normalized)
      val ok = runCatching { SecurePrefs.put(context, PREFS, KEY_PRIVATE_CODES_ENC, packed) }.getOrDefault(false)
      val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      if (ok) edit.remove(KEY_PRIVATE_CODES) else edit.putStringSet(KEY_PRIVATE_CODES, normalized.toSet())
      edit.apply()
    }
  }
}

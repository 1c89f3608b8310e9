/*
 * Keeps the app's settings, room names, per-room ghost policies, the invite code and the room and
 * message archives in one private SharedPreferences file, and builds fixed starter rooms, relay
 * nodes and messages. Sensitive strings (archives, invite code, aliases) are first written through
 * SecurePrefs under the same file name and key. When that write fails or throws, they fall back to
 * a plaintext key instead. Readers try the encrypted value first and use the plaintext key only
 * when it is missing or blank. Toggles go straight to prefs with apply(), so the in-memory value
 * changes at once and the disk write happens later. Starter rooms and rooms built from codes pass
 * through roomAlias, so a saved alias replaces the built-in name.
 */
package com.belretra.pulsar.data

import android.content.Context
import android.content.SharedPreferences
import com.belretra.pulsar.core.CodeVault
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.core.LinkMode
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.MessageStore
import com.belretra.pulsar.core.PeerNode
import com.belretra.pulsar.core.PowerMode
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.core.RoomAlias
import com.belretra.pulsar.core.RoomArchive
import com.belretra.pulsar.core.RoomKind
import com.belretra.pulsar.core.RoomStore
import com.belretra.pulsar.core.VoiceMask
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.ghost.PolicyValidator
import com.belretra.pulsar.net.RelayProSettings
import com.belretra.pulsar.net.SecurePrefs
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * 영속 설정·시드 대화.
 */
class MeshRepository(context: Context) {

    /**
     * The application context is held instead of the passed one, so a long-lived repository does
     * not keep an Activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * MODE_PRIVATE keeps the file readable only by this app; every setting below shares this one
     * file.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // 암호 저장소(SecurePrefs) 우선, 실패 시 평문 키로 폴백하는 룸 아카이브 저장소.
    val roomStore: RoomStore = object : RoomStore {
        // An exception from SecurePrefs counts as "no value", and so does a blank string; either
        // case falls through to the plaintext key, which may also be null.
        override fun read(): String? =
            runCatching { SecurePrefs.get(appContext, PREFS, KEY_ROOMS) }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: runCatching { prefs.getString(KEY_ROOMS_PLAIN, null) }.getOrNull()

        // The method returns true on every path, including when the encrypted write fails and only
        // the plaintext copy is stored.
        override fun write(raw: String?): Boolean {
            // Null means "clear": both the encrypted and the plaintext copies are removed, so a
            // later read returns null.
            if (raw == null) {
                runCatching { SecurePrefs.remove(appContext, PREFS, KEY_ROOMS) }
                prefs.edit().remove(KEY_ROOMS_PLAIN).apply()
                return true
            }
            // A thrown exception becomes false here, so the data still lands in the plaintext key
            // rather than being lost.
            val cipher = runCatching { SecurePrefs.put(appContext, PREFS, KEY_ROOMS, raw) }.getOrDefault(false)
            val edit = prefs.edit()
            // Only one copy is kept at a time: a successful encrypted write deletes the plaintext
            // twin, and a failed one refreshes it.
            if (cipher) edit.remove(KEY_ROOMS_PLAIN) else edit.putString(KEY_ROOMS_PLAIN, raw)
            edit.apply()
            return true
        }
    }
    /**
     * The message archive uses the same encrypted-first, plaintext-fallback scheme as roomStore,
     * under its own pair of keys.
     */
    val messageStore: MessageStore = object : MessageStore {
        override fun read(): String? =
            runCatching { SecurePrefs.get(appContext, PREFS, KEY_MESSAGES) }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: runCatching { prefs.getString(KEY_MESSAGES_PLAIN, null) }.getOrNull()

        override fun write(raw: String?): Boolean {
            if (raw == null) {
                runCatching { SecurePrefs.remove(appContext, PREFS, KEY_MESSAGES) }
                prefs.edit().remove(KEY_MESSAGES_PLAIN).apply()
                return true
            }
            val cipher = runCatching { SecurePrefs.put(appContext, PREFS, KEY_MESSAGES, raw) }.getOrDefault(false)
            val edit = prefs.edit()
            if (cipher) edit.remove(KEY_MESSAGES_PLAIN) else edit.putString(KEY_MESSAGES_PLAIN, raw)
            edit.apply()
            return true
        }
    }

    /**
     * Room loads and saves go through roomStore, so they inherit its encryption fallback.
     */
    private val roomArchive = RoomArchive(roomStore)

    /**
     * An unknown stored name makes valueOf throw; runCatching turns that into ULTRA, as it does
     * for a missing key.
     */
    var powerMode: PowerMode
        get() = runCatching { PowerMode.valueOf(prefs.getString(KEY_POWER, PowerMode.ULTRA.name)!!) }
            .getOrDefault(PowerMode.ULTRA)
        set(v) { prefs.edit().putString(KEY_POWER, v.name).apply() }

    /**
     * The value 0 is returned when nothing has been stored.
     */
    var burnSeconds: Int
        get() = prefs.getInt(KEY_BURN, 0)
        set(v) { prefs.edit().putInt(KEY_BURN, v).apply() }

    var coverTraffic: Boolean
        get() = prefs.getBoolean(KEY_COVER, false)
        set(v) { prefs.edit().putBoolean(KEY_COVER, v).apply() }

    /**
     * 경로 레이어드 암호화. 기본 ON.
     */
    var onionEnabled: Boolean
        get() = prefs.getBoolean(KEY_ONION, true)
        set(v) { prefs.edit().putBoolean(KEY_ONION, v).apply() }

    var satBridge: Boolean
        get() = prefs.getBoolean(KEY_SAT, false)
        set(v) { prefs.edit().putBoolean(KEY_SAT, v).apply() }

    /**
     * A stored name that no longer matches a VoiceMask constant reads back as OFF.
     */
    var voiceMask: VoiceMask
        get() = runCatching { VoiceMask.valueOf(prefs.getString(KEY_VOICE_MASK, VoiceMask.OFF.name)!!) }
            .getOrDefault(VoiceMask.OFF)
        set(v) { prefs.edit().putString(KEY_VOICE_MASK, v.name).apply() }

    /**
     * 메시지 TX 지터. **기본 OFF**.
     */
    var jitterEnabled: Boolean
        get() {
            // The migration runs before the read, so the very first read after install or upgrade
            // always returns false.
            migrateJitterOnce()
            return prefs.getBoolean(KEY_JITTER, JITTER_DEFAULT_ENABLED)
        }
        set(v) { prefs.edit().putBoolean(KEY_JITTER, v).apply() }

    /**
     * 1회 마이그레이션 — 저장된 `jitter_enabled` 를 OFF 로 리셋. 이후 사용자가 켠 값은
     * `jitter_default_v703` 플래그 덕분에 보존.
     */
    private fun migrateJitterOnce() {
        // Once the flag is set, later reads skip the reset. The setter does not set the flag, so a
        // value written before the first read is reset to false by that read.
        if (prefs.getBoolean(KEY_JITTER_V703, false)) return
        // The reset and the flag go in one edit, so both are applied together.
        prefs.edit().putBoolean(KEY_JITTER, false).putBoolean(KEY_JITTER_V703, true).apply()
    }

    /**
     * 고스트 비콘 전송. 기본 ON.
     */
    var ghostBeacons: Boolean
        get() = prefs.getBoolean(KEY_GHOST, true)
        set(v) { prefs.edit().putBoolean(KEY_GHOST, v).apply() }

    // 초대 코드는 SecurePrefs 에 저장하고, 평문 `invite_code` 키는 마이그레이션 후 정리한다.
    // 읽은 값은 메모리 캐시를 우선한다.
    var inviteCode: String
        get() {
            // After the first successful read or any set, the cached value is returned without
            // touching storage.
            inviteCodeCache?.let { return it }
            // A stored encrypted code wins, and any leftover plaintext copy is then deleted.
            runCatching { SecurePrefs.get(appContext, PREFS, KEY_INVITE_ENC) }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let {
                    inviteCodeCache = it
                    // 평문 잔재가 있다면 정리
                    if (prefs.contains(KEY_INVITE)) prefs.edit().remove(KEY_INVITE).apply()
                    return it
                }
            // With no encrypted value, an existing plaintext code is kept; only a missing or blank
            // one causes InviteCodes.generate() to issue a new code.
            val raw = runCatching { prefs.getString(KEY_INVITE, null) }.getOrNull()
            // If the plaintext code is present but the encrypted write fails, nothing is written
            // and the plaintext copy stays as it was.
            val seedCode = raw?.takeIf { it.isNotBlank() } ?: InviteCodes.generate()
            val cipher = runCatching { SecurePrefs.put(appContext, PREFS, KEY_INVITE_ENC, seedCode) }
                .getOrDefault(false)
            // On success, the plaintext key is removed whenever it exists, even if it held a blank
            // string.
            if (cipher) {
                if (raw != null) prefs.edit().remove(KEY_INVITE).apply()
            } else if (raw.isNullOrBlank()) {
                // 암호화 실패 + 신규 발급 → 평문 키에 폴백 저장.
                prefs.edit().putString(KEY_INVITE, seedCode).apply()
            }
            // The code is cached even when it was only kept in plaintext, so repeated reads return
            // the same value within this instance.
            inviteCodeCache = seedCode
            return seedCode
        }
        set(v) {
            // The cache is updated before storage, so readers in this process see the new code
            // even if the encrypted write fails.
            inviteCodeCache = v
            val cipher = runCatching { SecurePrefs.put(appContext, PREFS, KEY_INVITE_ENC, v) }
                .getOrDefault(false)
            // This is the same single-copy rule as the archives: encrypted success removes the
            // plaintext key, and failure stores v in plaintext.
            val edit = prefs.edit()
            // 암호 저장 성공 시에만 plaintext 제거. put() 이 예외/false 면 plaintext 폴백으로 보존.
            if (cipher) edit.remove(KEY_INVITE)
            else edit.putString(KEY_INVITE, v)
            edit.apply()
        }

    /**
     * 진단 헬퍼: plaintext `invite_code` 가 디스크에 남아있는지 감지.
     */
    fun inviteCodeStoredInPlaintext(): Boolean =
        runCatching { prefs.getString(KEY_INVITE, null) }.getOrNull() != null

    // 초대 코드 메모리 캐시.
    @Volatile private var inviteCodeCache: String? = null

    /**
     * 룸별 고스트 정책. 키는 룸 ID, 값은 서명된 정책 스냅샷.
     * 저장값이 없거나 디코드·검증에 실패하면 [GhostPolicy.DEFAULT] 반환.
     */
    fun roomPolicy(roomId: String): GhostPolicy {
        // Any exception from prefs or PolicyValidator yields DEFAULT. The return inside the lambda
        // leaves roomPolicy itself, because runCatching is inline.
        return runCatching {
            val raw = prefs.getString(policyKey(roomId), null) ?: return GhostPolicy.DEFAULT
            // A snapshot that decodes but fails verify() is treated the same as a missing one.
            PolicyValidator.decode(raw)
                ?.takeIf { PolicyValidator.verify(it) }
                ?.policy
                ?: GhostPolicy.DEFAULT
        }.getOrDefault(GhostPolicy.DEFAULT)
    }

    /**
     * Blank ids are ignored. Policies are stored only in plain prefs under room_policy_ plus the
     * room id, not through SecurePrefs.
     */
    fun setRoomPolicy(roomId: String, policy: GhostPolicy) {
        if (roomId.isBlank()) return
        prefs.edit().putString(policyKey(roomId), PolicyValidator.encode(policy)).apply()
    }

    /** 저장된 모든 룸 정책. */
    fun roomPolicies(): Map<String, GhostPolicy> {
        // This scans every key in the file, so its cost grows with the number of stored settings.
        val out = mutableMapOf<String, GhostPolicy>()
        val stale = mutableListOf<String>()
        // Non-string values under the prefix are skipped, as are keys whose id part is blank.
        for ((k, v) in prefs.all) {
            if (k.startsWith(POLICY_PREFIX) && v is String) {
                val roomId = k.removePrefix(POLICY_PREFIX)
                if (roomId.isNotBlank()) {
                    // 불투명하지 않은 dm- 룸 ID 로 저장된 정책 키는 정리 대상
                    val isLegacyDmId = roomId.startsWith("dm-") &&
                        !com.belretra.pulsar.core.CodeVault.looksOpaqueRoomId(roomId)
                    // Stale keys are collected here and removed after the loop; editing during
                    // iteration over prefs.all is avoided.
                    if (isLegacyDmId) { stale += k; continue }
                    // Entries that fail decode or verify are left out of the result but stay on
                    // disk.
                    val policy = PolicyValidator.decode(v)
                        ?.takeIf { PolicyValidator.verify(it) }
                        ?.policy ?: continue
                    out[roomId] = policy
                }
            }
        }
        // stale 키를 한 번의 apply 로 정리
        if (stale.isNotEmpty()) {
            // A failure while removing stale keys is swallowed, so the collected policies are
            // still returned.
            runCatching {
                val edit = prefs.edit()
                stale.forEach { edit.remove(it) }
                edit.apply()
            }
        }
        return out
    }

    /** Pro 릴레이 설정. */
    var proRelay: RelayProSettings
        get() = runCatching { RelayProSettings.decode(prefs.getString(KEY_PRO_RELAY, null)) }
            .getOrDefault(RelayProSettings.DEFAULT)
        set(v) { prefs.edit().putString(KEY_PRO_RELAY, v.encode()).apply() }

    /**
     * The same key builder serves roomPolicy, setRoomPolicy and the prefix scan in roomPolicies.
     */
    private fun policyKey(roomId: String) = POLICY_PREFIX + roomId

    /**
     * 메시지를 RAM 에만 보관할지 여부. default = OFF.
     */
    var ramOnlyMessages: Boolean
        get() = prefs.getBoolean(KEY_MESSAGES_RAM_ONLY, false)
        set(v) { prefs.edit().putBoolean(KEY_MESSAGES_RAM_ONLY, v).apply() }

    /**
     * The result is whatever RoomArchive.load() gives for the stored string.
     */
    fun loadRooms(): List<Room>? = roomArchive.load()

    /**
     * [RoomArchive] 에 저장을 위임하고 그 결과를 반환.
     */
    fun saveRooms(rooms: List<Room>): Boolean = roomArchive.save(rooms)

    /** 시드 룸 목록(저장된 별칭 적용). */
    fun seedRooms(): List<Room> {
        // createdMillis offsets of 900_000, 800_000 and 700_000 ms (15, about 13.3 and about 11.7 minutes
        // ago) order the seed rooms by recency. Ids must match the cases in seedMessages.
        return listOf(
            Room("grp-alpha", RoomKind.GROUP, "KPSC-ALPHA", memberCount = 6, hops = 2,
                fingerprint = "C41D·9A07", link = "BLE 1-Hop", createdMillis = System.currentTimeMillis() - 900_000),
            Room("dm-a", RoomKind.DIRECT, "노드-A", memberCount = 2, hops = 1,
                fingerprint = "8F3A·C2E1", link = "BLE 1-Hop", createdMillis = System.currentTimeMillis() - 800_000),
            Room("dm-lora", RoomKind.DIRECT, "LoRa 중계", memberCount = 2, hops = 3,
                fingerprint = "5C02·11DA", link = "LoRa 4.2km", createdMillis = System.currentTimeMillis() - 700_000),
        ).map { room -> roomAlias(room.id)?.let { room.copy(name = it) } ?: room }
    }

    // 암호 저장소 값을 우선 사용하고, 없으면 평문 키 값을 읽는다.
    fun roomAlias(roomId: String): String? {
        // Blank ids never have an alias; this avoids reading the bare prefix key.
        if (roomId.isBlank()) return null
        val key = aliasKey(roomId)
        // The alias is stored in SecurePrefs and in plain prefs under the same key name.
        val enc = runCatching { SecurePrefs.get(appContext, PREFS, key) }
            .getOrNull()?.takeIf { it.isNotBlank() }
        // Both sources pass through RoomAlias.normalize, so callers always get the normalized
        // form, or null.
        if (enc != null) return RoomAlias.normalize(enc)
        return RoomAlias.normalize(runCatching { prefs.getString(key, null) }.getOrNull())
    }

    /**
     * The method returns false only for a blank room id. Storage failures still return true after
     * the plaintext fallback.
     */
    fun saveRoomAlias(roomId: String, alias: String?): Boolean {
        if (roomId.isBlank()) return false
        val key = aliasKey(roomId)
        val normalized = RoomAlias.normalize(alias)
        // An alias that normalizes to null clears both copies, so the room reverts to its built-in
        // name.
        if (normalized == null) {
            runCatching { SecurePrefs.remove(appContext, PREFS, key) }
            prefs.edit().remove(key).apply()
            return true
        }
        // SecurePrefs 저장 성공 시 평문 제거, 실패 시 평문 폴백.
        val ok = runCatching { SecurePrefs.put(appContext, PREFS, key, normalized) }.getOrDefault(false)
        // The ok flag decides which copy survives, mirroring the archive stores.
        if (ok) prefs.edit().remove(key).apply()
        else prefs.edit().putString(key, normalized).apply()
        return true
    }

    /** 저장된 별칭이 있으면 방 이름으로 합성. */
    fun applyAlias(room: Room): Room =
        roomAlias(room.id)?.let { alias ->
            room.copy(name = alias)
        } ?: room

    /**
     * No peers are seeded.
     */
    fun seedPeers(): List<PeerNode> = emptyList()
    /**
     * Two fixed relay nodes are returned with ids, names and positional and link values given
     * inline.
     */
    fun seedLoRaNodes(): List<PeerNode> = listOf(
        PeerNode("lora-relay-1", "LoRa 중계-1", 37.621, 127.012, 4200, 62, -118, "LoRa SF9", hops = 3),
        PeerNode("lora-relay-2", "LoRa 중계-2", 37.712, 126.890, 9800, 41, -124, "LoRa SF10", hops = 4),
    )

    /**
     * Messages are keyed by the ids from seedRooms; any other room gets an empty list.
     */
    fun seedMessages(room: Room): List<Message> {
        // The time is captured once, so the offsets keep a fixed order within a room. In
        // grp-alpha, seed-1 is 900_000 ms before now and seed-4 is 600_000 ms (10 minutes) before
        // now.
        val now = System.currentTimeMillis()
        return when (room.id) {
            "grp-alpha" -> listOf(
                Message("seed-1", room.id, Direction.SYSTEM, "시스템", "E2EE 세션 개시 · X25519+ML-KEM-768 하이브리드 핸드셰이크 완료 (87ms)", cipherTag = "", createdMillis = now - 900_000),
                Message("seed-2", room.id, Direction.IN, "노드-A", "중앙 서버 없이 6명 메시가 열렸습니다. 2-Hop 릴레이로 전파 중.", cipherTag = "7C1A·3F98·B2D0", createdMillis = now - 780_000, onionLayers = 3, verified = true, signer = "NODE-A · 지휘관 서명"),
                Message("seed-3", room.id, Direction.IN, "노드-B", "야간 순찰 구간 진입. 채널 01 유지, 무전 대기.", cipherTag = "9E42·A7C1·05BB", createdMillis = now - 660_000, onionLayers = 3, verified = true, signer = "NODE-B · 지휘관 서명"),
                Message("seed-4", room.id, Direction.OUT, "나", "확인. 10분 간격 체크인, 이상 시 SOS 비콘.", cipherTag = "3B9C·5E10·D8F2", createdMillis = now - 600_000, onionLayers = 3),
            )
            "dm-a" -> listOf(
                Message("seed-5", room.id, Direction.SYSTEM, "시스템", "1:1 세션 · QR 초대 수락 · Double Ratchet #1", cipherTag = "", createdMillis = now - 500_000),
                Message("seed-6", room.id, Direction.IN, "노드-A", "초대 코드 확인했어요. 지금 바로 붙었습니다.", cipherTag = "A4D1·70E9·CC3A", createdMillis = now - 460_000, verified = true, signer = "NODE-A · 지휘관 서명"),
                Message("seed-7", room.id, Direction.OUT, "나", "좋아요. 이 방은 10초 소멸로 쓰죠.", cipherTag = "5E7B·19C4·88AA", createdMillis = now - 430_000),
            )
            "dm-lora" -> listOf(
                Message("seed-8", room.id, Direction.SYSTEM, "시스템", "LoRa 링크 · 868.1MHz SF9 · 왕복 2.4초", cipherTag = "", createdMillis = now - 400_000),
                Message("seed-9", room.id, Direction.IN, "LoRa 중계-1", "산악 구간 진입. 단문만 수신 가능.", cipherTag = "2D77·B1E0·49AC", createdMillis = now - 320_000, onionLayers = 3, verified = false, signer = "서명 없음"),
            )
            else -> emptyList()
        }
    }

    /** 초대 코드로부터 [CodeVault] 로 방 id 를 파생해 DIRECT 방을 만든다. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun roomFromCode(code: String): Room {
        // Trimming and uppercasing make " ab12cd " and "AB12CD" map to the same room id, the same
        // fingerprint and the same alias.
        val normalized = code.trim().uppercase()
        // The last four characters name the room: "AB12CD" gives "초대-12CD", while a code shorter
        // than four characters gives just "초대".
        val short = if (normalized.length >= 4) "초대-${normalized.takeLast(4)}" else "초대"
        // The id comes only from the normalized code, so joining with the same code twice yields
        // the same id, and a saved alias for that id is reused.
        val id = com.belretra.pulsar.core.CodeVault.roomId(normalized)
        // The fingerprint is two 16-bit halves: the low 16 bits of the hashCode of the normalized
        // code, and of that code plus "x". Each is printed as four uppercase hex digits, so a
        // masked value of 0xA3 prints as "00A3".
        return Room(
            id, RoomKind.DIRECT,
            name = roomAlias(id) ?: short,
            memberCount = 2, hops = 1,
            fingerprint = "%04X·%04X".format(
                normalized.hashCode() and 0xFFFF,
                (normalized + "x").hashCode() and 0xFFFF,
            ),
            link = "기기 직접 · 서버 없음",
            inviteCode = normalized,
            createdMillis = System.currentTimeMillis(),
        )
    }

    /**
     * ULTRA maps to BLE, and every other power mode maps to WIFI_DIRECT.
     */
    fun defaultLinkMode(power: PowerMode): LinkMode =
        if (power == PowerMode.ULTRA) LinkMode.BLE else LinkMode.WIFI_DIRECT

    /**
     * These key strings address data already on disk; renaming one makes the stored value
     * unreachable and the getter falls back to its default.
     */
    companion object {
        private const val PREFS = "pulsar_settings"
        private const val KEY_POWER = "power_mode"
        private const val KEY_BURN = "burn_seconds"
        private const val KEY_COVER = "cover_traffic"
        private const val KEY_ONION = "onion_enabled"
        private const val KEY_SAT = "sat_bridge"
        private const val KEY_INVITE = "invite_code"
        private const val KEY_INVITE_ENC = "invite_code_enc"
        private const val KEY_ROOMS = "rooms_archive_v703"
        private const val KEY_ROOMS_PLAIN = "rooms_archive_v703_plain"
        private const val KEY_MESSAGES = "messages_archive_v730"
        private const val KEY_MESSAGES_PLAIN = "messages_archive_v730_plain"
        private const val KEY_MESSAGES_RAM_ONLY = "messages_ram_only_v730"
        private const val ALIAS_PREFIX = "room_alias_v2_"
        private const val POLICY_PREFIX = "room_policy_"
        private const val KEY_JITTER = "jitter_enabled"
        private const val KEY_JITTER_V703 = "jitter_default_v703"
        private const val KEY_VOICE_MASK = "voice_mask"
        private const val KEY_GHOST = "ghost_beacons"
        private const val KEY_PRO_RELAY = "pro_relay"
        /**
         * This is public and serves as the getter default for jitterEnabled when the key is
         * absent.
         */
        const val JITTER_DEFAULT_ENABLED = false

        /**
         * Alias keys share the file with the other settings and are told apart only by this
         * prefix.
         */
        private fun aliasKey(roomId: String) = ALIAS_PREFIX + roomId
    }
}

package com.belretra.pulsar.crypto

import com.belretra.pulsar.core.MemoryGuard
import java.security.MessageDigest
import java.util.Locale

/**
 * PMSG2 핸드셰이크와 장기 세션 레지스트리.
 *
 * 채널 코드 하나에 세션을 여러 개 둔다. 양쪽이 동시에 핸드셰이크를 시작해도
 * 번들 바이트의 사전식 비교로 한쪽만 이기므로 양쪽이 같은 세션으로 수렴한다.
 * 양쪽은 태그로 자기 세션을 직접 고른다.
 */
class Pmsg2SessionManager(
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** 기존 세션이 생긴 뒤 새 init 을 받아들이기까지의 최소 간격. */
    private val minRekeyMillis: Long = 3_000L,
    private val maxSessionsPerCode: Int = 4,
    /** 재시작 생존용 저장소. null 이면 메모리 전용. */
    private val stateStore: Pmsg2StateStore? = null,
    /** Double Ratchet rekey 정책. 기본은 비활성. */
    private val rekeyPolicy: RatchetRekeyPolicy = RatchetRekeyPolicy.disabled(),
    /**
     * 내가 시작하는 DH ratchet 사이의 최소 간격.
     * 너무 작으면 공개키가 턴마다 나가 트래픽 가시성이 커진다.
     */
    private val dhMinIntervalMillis: Long = 300_000L,
    /**
     * 세션의 송수신 메시지가 이 개수 이상이어야 DH ratchet 을 시작한다.
     */
    private val dhAfterMessages: Int = 24,
	){

	var dhRatchets: Int = 0
		private set
	var dhOffersSent: Int = 0
		private set
	var dhOffersAnswered: Int = 0
		private set
	var dhControlled: Int = 0
		private set
	var handshakesCompleted: Int = 0
		private set
	var handshakesRejected: Int = 0
		private set
	var messagesSent: Int = 0
		private set
	var messagesReceived: Int = 0
		private set
	var decryptFailures: Int = 0
		private set
	var rehandshakes: Int = 0
		private set
	var restores: Int = 0
		private set
	var persistFailures: Int = 0
		private set

	// All maps are keyed by the normalized code.
	private val pending = HashMap<String, Pending>()
	private val sessions = HashMap<String, MutableList<Session>>()
	private val lastAcceptedAt = HashMap<String, Long>()
	private val lastInitAt = HashMap<String, Long>()
	private val dhOffers = HashMap<String, DhOffer>()
	private val dhAccepts = HashMap<String, DhAccept>()
	private val lastDhAt = HashMap<String, Long>()
	private val outbound = HashMap<String, ArrayDeque<ByteArray>>()

    /** 채널 하나의 핸드셰이크/세션 상태. */
	enum class Phase {
		NONE,

		/** PMSG2_INIT 을 보냈지만 RESPONSE 가 아직 안 왔다. */
		HANDSHAKING,

		/** 장기 ratchet 수립 완료. */
		ESTABLISHED,
	}

	/** 이 채널의 핸드셰이크/세션 단계. */
	fun phase(code: String): Phase {
		val normalized = normalize(code) ?: return Phase.NONE
		return when {
			// An installed session takes precedence over a pending handshake, so a rekey in
			// progress still reports ESTABLISHED.
			sessions[normalized].orEmpty().isNotEmpty() -> Phase.ESTABLISHED
			pending.containsKey(normalized) -> Phase.HANDSHAKING
			else -> Phase.NONE
		}
	}

	/** 이 채널의 가장 최신 장기 세션. 없으면 null. */
	fun session(code: String): Session? {
		val normalized = normalize(code) ?: return null
		// This picks the newest by createdAtMillis. On equal times the earlier list entry is kept.
		return sessions[normalized]?.maxByOrNull { it.createdAtMillis }
	}

	/** 이 채널의 모든 장기 세션. */
	fun sessions(code: String): List<Session> {
		val normalized = normalize(code) ?: return emptyList()
		return sessions[normalized].orEmpty().toList()
	}

	/**
	 * [beginInit] 으로 만든 PMSG2_INIT 의 번들을 꺼내 제안 코드를 붙인 v2 INIT 으로 다시 감싼다.
	 */
	fun beginInitV2(
		code: String,
		suggestedCode: String,
		force: Boolean = false,
	): ByteArray?
	{
		// This holds the same instance lock as the @Synchronized methods, so beginInit and the
		// decode run under it as one step.
		synchronized(this){
			val init = beginInit(code, force) ?: return null
			val bundle = Pmsg2Wire.decodeInit(init, code) ?: return null
			return Pmsg2Wire.encodeInitV2(code, bundle, suggestedCode)
		}
	}

	/**
	 * PMSG2_INIT 프레임을 만든다.
	 *
	 * 같은 채널에 핸드셰이크가 재시도 간격 안에 진행 중이면 null 을 반환한다. 세션이 이미 있으면
	 * rekey 정책이 허용할 때만 새로 만든다.
	 */
	@Synchronized
	fun beginInit(code: String, force: Boolean = false): ByteArray? {
		val normalized = normalize(code) ?: return null
		val existing = pending[normalized]
		val now = clock()

		// 같은 핸드셰이크의 불필요한 재전송은 막는다.
		if (!force && existing != null &&
			now - existing.startedAtMillis < INIT_RETRY_MILLIS
		) {
			return null
		}
		// 기존 세션이 있으면 정책이 허용할 때만 새 핸드셰이크를 시작한다.
		if (!force && session(normalized) != null &&
			!rekeyPolicy.mayInitiate(lastInitAt[normalized] ?: 0L, now)
		) {
			return null
		}

		val (bundle, state) = HybridCryptoEngine.beginHandshake()
		val frame = Pmsg2Wire.encodeInit(normalized, bundle) ?: return null

		// The old pending is zeroed only after the new frame is built, so a failed encode leaves
		// the earlier handshake intact.
		existing?.let(::zeroPending)
		pending[normalized] = Pending(
			initiator = state,
			bundle = bundle.encode(),
			startedAtMillis = now,
		)
		lastInitAt[normalized] = now
		return frame
	}

	/**
	 * 받은 PMSG2_INIT 을 처리해 RESPONSE 프레임을 만든다. 여기서 곧바로 세션이 설치된다.
	 *
	 * 승자 규칙(동시 시작):
	 *  - 내 PMSG2_INIT 번들이 사전식으로 작거나 같으면 이 init 을 거절한다.
	 *  - 상대 번들이 더 작으면 이 init 이 이긴다. 내 pending 핸드셰이크는 폐기한다.
	 *  - 기존 세션이 막 생겼거나 rekey 정책이 허락하지 않으면 거절한다.
	 */
	@Synchronized
	fun acceptInit(code: String, frame: ByteArray): ByteArray? {
		val normalized = normalize(code) ?: return null
		val decodedInit = Pmsg2Wire.decodeInitAny(frame, normalized) ?: return null
		val theirBundle = decodedInit.bundle ?: return null
		val now = clock()
		val existing = session(normalized)

		val mine = pending[normalized]
		// The smaller or equal bundle wins. If my pending bundle is not larger, their init is
		// dropped and my pending handshake stays. This runs before the age and policy checks, so a
		// losing init is rejected even when no session exists.
		if (mine != null && compareBytes(mine.bundle, theirBundle.encode()) <= 0) {
			// 내가 이긴다.
			handshakesRejected++
			return null
		}
		// 기존 세션 보호: 생긴 지 얼마 안 됐다면 지연/중복 init 으로 판단해 거절한다.
		if (existing != null && now - existing.createdAtMillis < minRekeyMillis) {
			handshakesRejected++
			return null
		}
		// 정책이 허용하면 기존 세션 위에 새 핸드셰이크를 받아들인다.
		if (!rekeyPolicy.mayAccept(lastAcceptedAt[normalized] ?: 0L, existing != null, now)) {
			handshakesRejected++
			return null
		}

		val response = HybridCryptoEngine.acceptHandshake(theirBundle)
		// Both sides put the initiator's bundle first and the responder's second, as
		// acceptResponse does, so both ends compute the same tag.
		val tag = Pmsg2Wire.sessionTag(theirBundle.encode(), response.bundle.encode())
		val frameOut = Pmsg2Wire.encodeResponse(normalized, tag, response.bundle)
			?: return null

		install(normalized, Session(
			code = normalized,
			tag = tag,
			role = RatchetRole.RESPONDER,
			ratchet = DoubleRatchetSession(response.sharedSecret, RatchetRole.RESPONDER),
			createdAtMillis = now,
		))
		// The shared secret is zeroed right after the ratchet is built from it and must not be
		// read afterwards.
		MemoryGuard.zero(response.sharedSecret)
		// 상대 init 이 이겼으니 내 pending 핸드셰이크를 폐기한다.
		pending.remove(normalized)?.let(::zeroPending)
		lastAcceptedAt[normalized] = now
		if (existing != null) rehandshakes++
		handshakesCompleted++
		persist(normalized)
		return frameOut
	}

	/**
	 * 승자 규칙으로 [frame] 의 INIT 을 거절했다면(내 번들이 더 작다; 같으면 내 INIT 이 되돌아온 것) 내 진행 중 INIT 을 같은 번들로 다시 봉한다.
	 * 상대가 그 INIT 을 앞서(옛 세션이 있어) 거절했더라도 이번에는 받는다. 그 밖에는 null.
	 */
	@Synchronized
	fun winningInit(code: String, frame: ByteArray): ByteArray? {
		val normalized = normalize(code) ?: return null
		val mine = pending[normalized] ?: return null
		val theirs = Pmsg2Wire.decodeInitAny(frame, normalized)?.bundle ?: return null
		if (compareBytes(mine.bundle, theirs.encode()) >= 0) return null
		return Pmsg2Wire.encodeInit(normalized, HybridCryptoEngine.PublicBundle.decode(mine.bundle))
	}

	/**
	 * PMSG2_RESPONSE 를 처리한다. pending 의 번들과 응답 번들로 태그를 재계산해
	 * 응답이 실제로 내 핸드셰이크에 대한 것인지 확인한다. 맞으면 세션을 설치한다.
	 */
	@Synchronized
	fun acceptResponse(code: String, frame: ByteArray): Boolean {
		val normalized = normalize(code) ?: return false
		val state = pending[normalized] ?: return false
		val decoded = Pmsg2Wire.decodeResponse(frame, normalized) ?: return false

		val expectedTag = Pmsg2Wire.sessionTag(state.bundle, decoded.bundle.encode())
		// A mismatched tag leaves the pending handshake in place, so a stray or stale response
		// does not cancel it.
		if (decoded.tag != expectedTag) {
			handshakesRejected++
			return false
		}

		val sharedSecret = runCatching {
			HybridCryptoEngine.finishHandshake(state.initiator, decoded.bundle)
		}.getOrNull()
		// From here the pending state is used up whether finishHandshake succeeded or threw. After
		// a failure a new init is needed.
		pending.remove(normalized)?.let(::zeroPending)
		if (sharedSecret == null) {
			handshakesRejected++
			return false
		}

		val hadSession = session(normalized) != null
		install(normalized, Session(
			code = normalized,
			tag = expectedTag,
			role = RatchetRole.INITIATOR,
			ratchet = DoubleRatchetSession(sharedSecret, RatchetRole.INITIATOR),
			createdAtMillis = clock(),
		))
		MemoryGuard.zero(sharedSecret)
		if (hadSession) rehandshakes++
		handshakesCompleted++
		persist(normalized)
		return true
	}

	/**
	 * 이 채널의 가장 최신 장기 세션으로 평문 한 개를 PMSG2_MSG 로 암호화한다.
	 */
	@Synchronized
	fun encrypt(code: String, plaintext: ByteArray): ByteArray? =
		encryptLocked(code) { plaintext }

	/**
	 * 이 채널의 가장 최신 장기 세션으로 평문 한 개를 PMSG2_MSG 로 암호화한다.
	 * [plaintextOf] 가 ratchet 의 nextSendIndex 를 받아 그 인덱스에 맞는 평문을 만든다.
	 */
	@Synchronized
	fun encrypt(code: String, plaintextOf: (nextSendIndex: Long) -> ByteArray): ByteArray? =
		encryptLocked(code, plaintextOf)

	/** encrypt 의 실제 본체. 동기화는 호출부가 보장한다. */
	private fun encryptLocked(code: String, plaintextOf: (nextSendIndex: Long) -> ByteArray): ByteArray? {
		val normalized = normalize(code) ?: return null
		val session = session(normalized) ?: return null
		val frame = runCatching {
			// The index is read before encoding so the plaintext can carry the index it will be
			// sent under. If plaintextOf or encoding throws, nothing is counted or saved.
			val plaintext = plaintextOf(session.ratchet.nextSendIndex.toLong())
			Pmsg2Wire.encodeMessage(session.ratchet, session.tag, plaintext)
		}.getOrNull() ?: return null
		session.sent += 1
		session.lastUsedAtMillis = clock()
		messagesSent++
		persist(normalized)
		return frame
	}

	/**
	 * PMSG2_MSG 를 처리한다. 프레임 태그와 같은 태그의 세션만 시도한다.
	 * 어느 세션에도 안 맞으면 null.
	 */
	@Synchronized
	fun decrypt(code: String, frame: ByteArray): ByteArray? {
		val normalized = normalize(code) ?: return null
		val tag = Pmsg2Wire.tagOf(frame) ?: return null
		val header = Pmsg2Wire.headerOf(frame)
		val candidates = sessions[normalized] ?: return null

		// 태그가 맞는 세션만 시도한다. 다음 ratchet 세대 프레임이면 보류된 DH accept 를 적용해 다시 시도한다.
		for (session in candidates.toList()) {
			if (session.tag != tag) continue
			val plaintext = runCatching {
				Pmsg2Wire.decodeMessage(session.ratchet, tag, frame)
			}.getOrNull()
				?: if (
					header != null &&
					header.ratchet == session.ratchet.ratchetGeneration + 1 &&
					applyPendingDhAccept(normalized, session)
				) {
					runCatching { Pmsg2Wire.decodeMessage(session.ratchet, tag, frame) }.getOrNull()
				} else {
					null
				}
			if (plaintext != null) {
				// PCS control 은 사용자 평문 카운터를 올리지 않는다.
				val control = PcsControl.parse(plaintext)
				if (control != null) {
					handleControl(normalized, session, control)
					// Control frames return CONTROL_HANDLED, an empty array. They leave received,
					// lastUsedAtMillis and messagesReceived unchanged.
					return CONTROL_HANDLED
				}
				session.received += 1
				session.lastUsedAtMillis = clock()
				messagesReceived++
				persist(normalized)
				return plaintext
			}
			// Only tag-matched sessions reach here. Each failure adds to that session's rejected
			// count, while decryptFailures rises once per frame.
			session.rejected += 1
		}
		decryptFailures++
		return null
	}

	/**
	 * PCS control 평문을 처리한다.
	 *  - offer: 새 키쌍의 공개키로 accept control 을 봉해 outbound 큐에 쌓고(전송은 앱 레이어가 비운다),
	 *    내 private key 와 상대 공개키를 다음 ratchet 세대 수신 때 적용하도록 보류한다.
	 *  - accept: 기다리던 내 offer private 으로 DH ratchet 을 적용한다.
	 */
	private fun handleControl(code: String, session: Session, control: PcsControl.Control) {
		dhControlled++
		if (control.offer) {
			val (publicKey, privateKey) = HybridCryptoEngine.newX25519KeyPair()
			val payload = PcsControl.encode(2, publicKey) ?: run {
				MemoryGuard.zero(privateKey, publicKey)
				return
			}
			val accept = Pmsg2Wire.encodeMessage(session.ratchet, session.tag, payload) ?: run {
				MemoryGuard.zero(privateKey, publicKey)
				return
			}
			// 같은 채널에 보류 중이던 accept 는 새것으로 교체.
			dhAccepts.remove(code)?.wipe()
			// The accept is sealed with the ratchet as it stands now, before any DH step. The held
			// private key and their public key are applied only when their next-generation frame
			// arrives in decrypt.
			dhAccepts[code] = DhAccept(privateKey, control.publicKey, clock())
			val queue = outbound.getOrPut(code) { ArrayDeque() }
			// Once MAX_OUTBOUND (8) frames are queued, a new accept is zeroed instead of queued,
			// and the DhAccept above is still kept.
			if (queue.size < MAX_OUTBOUND) queue.addLast(accept) else MemoryGuard.zero(accept)
			dhOffersAnswered++
			persist(code)
		} else {
			// The offer is taken out before the ratchet step, so it is used up and wiped even when
			// dhRatchet throws. An accept with no outstanding offer is ignored.
			val pending = dhOffers.remove(code) ?: return
			try {
				session.ratchet.dhRatchet(pending.privateKey, control.publicKey)
				dhRatchets++
				lastDhAt[code] = clock()
				persist(code)
			} catch (_: Throwable) {
				decryptFailures++
			} finally {
				pending.wipe()
			}
		}
	}

	private fun applyPendingDhAccept(code: String, session: Session): Boolean {
		val accept = dhAccepts.remove(code) ?: return false
		return try {
			session.ratchet.dhRatchet(accept.privateKey, accept.theirPublicKey)
			dhRatchets++
			lastDhAt[code] = clock()
			persist(code)
			true
		} catch (_: Throwable) {
			decryptFailures++
			false
		} finally {
			accept.wipe()
		}
	}

	// =====================================================================
	// Sending-chain DH ratchet (capped PCS)
	// =====================================================================

	/**
	 * DH ratchet offer 프레임을 만든다. 재전송 간격이 지난 미응답 offer 가 있으면 새것으로 덮어쓴다.
	 */
	@Synchronized
	fun beginDhRatchet(code: String, force: Boolean = false): ByteArray? {
		val normalized = normalize(code) ?: return null
		val session = session(normalized) ?: return null
		val now = clock()
		val existing = dhOffers[normalized]
		// 미응답 offer 가 아직 유효하면 재전송하지 않는다.
		if (!force && existing != null && now - existing.atMillis < DH_RETRY_MILLIS) return null
		if (!force) {
			// A missing lastDhAt counts as 0. With the defaults an offer needs 24 combined sent
			// and received messages and 300 000 ms since the last offer or applied ratchet.
			if (now - (lastDhAt[normalized] ?: 0L) < dhMinIntervalMillis) return null
			if (session.sent + session.received < dhAfterMessages) return null
		}
		val (publicKey, privateKey) = HybridCryptoEngine.newX25519KeyPair()
		val payload = PcsControl.encode(1, publicKey) ?: run {
			MemoryGuard.zero(privateKey, publicKey)
			return null
		}
		val frame = Pmsg2Wire.encodeMessage(session.ratchet, session.tag, payload) ?: run {
			MemoryGuard.zero(privateKey, publicKey)
			return null
		}
		existing?.wipe()
		dhOffers[normalized] = DhOffer(privateKey, publicKey, now)
		// The cooldown restarts when the offer is sent, not when it is answered.
		lastDhAt[normalized] = now
		dhOffersSent++
		persist(normalized)
		return frame
	}

	/** 미응답 offer/보류 accept 가 없고, 쿨다운과 메시지 수 기준을 넘어 DH ratchet 이 필요한가. */
	fun needsDhRatchet(code: String, now: Long = clock()): Boolean {
		val normalized = normalize(code) ?: return false
		val session = session(normalized) ?: return false
		if (dhOffers.containsKey(normalized) || dhAccepts.containsKey(normalized)) return false
		if (now - (lastDhAt[normalized] ?: 0L) < dhMinIntervalMillis) return false
		return session.sent + session.received >= dhAfterMessages
	}

	/** 상대로 봉해 둔 DH ratchet 응답 control 프레임들을 꺼내 비운다. */
	@Synchronized
	fun drainOutbound(code: String): List<ByteArray> {
		val normalized = normalize(code) ?: return emptyList()
		// The queue is removed from the map before being copied, so each frame is handed out once.
		val queue = outbound.remove(normalized) ?: return emptyList()
		return queue.toList().also { queue.clear() }
	}

	@Synchronized
	fun hasOutbound(): Boolean = outbound.values.any { it.isNotEmpty() }

	/** 모든 채널의 outbound control 프레임을 (채널코드, 프레임) 쌍으로 꺼낸다. 전송은 호출부 책임. */
	@Synchronized
	fun drainAllOutbound(): List<Pair<String, ByteArray>> {
		if (outbound.isEmpty()) return emptyList()
		val drained = ArrayList<Pair<String, ByteArray>>()
		for ((code, queue) in outbound) {
			for (frame in queue) drained.add(code to frame)
			queue.clear()
		}
		outbound.clear()
		return drained
	}

	/** 이 채널 최신 장기 세션의 다음 송신 인덱스. */
	fun nextSendIndex(code: String): Long? = session(code)?.ratchet?.nextSendIndex?.toLong()

	/** 이 채널의 최신 세션이 rekey 정책 기준에 도달했는가. */
	fun needsRekey(code: String, now: Long = clock()): Boolean {
		val session = session(code) ?: return false
		return rekeyPolicy.due(
			session.createdAtMillis,
			session.sent + session.received,
			now,
		)
	}

	/**
	 * 이 태그의 세션을 이 채널이 이미 알고 있는가.
	 */
	@Synchronized
	fun knowsTag(code: String, tag: Int): Boolean {
		val normalized = normalize(code) ?: return false
		return sessions[normalized]?.any { it.tag == tag } ?: false
	}

	/** 진행 중인 핸드셰이크와 장기 세션 키를 모두 명시적으로 폐기한다. */
	@Synchronized
	fun wipe() {
		pending.values.forEach(::zeroPending)
		pending.clear()
		dhOffers.values.forEach(DhOffer::wipe)
		dhOffers.clear()
		dhAccepts.values.forEach(DhAccept::wipe)
		dhAccepts.clear()
		lastDhAt.clear()
		outbound.values.forEach { queue -> queue.forEach { MemoryGuard.zero(it) } }
		outbound.clear()
		sessions.values.flatten().forEach { session -> runCatching { session.ratchet.wipe() } }
		// Stored state is removed only for codes that have sessions in memory.
		sessions.keys.forEach { code -> runCatching { stateStore?.remove(code) } }
		sessions.clear()
		lastAcceptedAt.clear()
		lastInitAt.clear()
	}

	// -----------------------------------------------------------------
	// 재시작 생존 (persist / restore / forget)
	// -----------------------------------------------------------------

	/**
	 * 이 채널의 영속 세션을 저장소에서 복원한다. 이미 메모리에 있으면 아무것도 안 한다.
	 * 번들 전체가 무결성 검사를 통과해야 전부 복원한다 — 일부만 몰래 복원하지 않는다.
	 */
	@Synchronized
	fun restore(code: String): Boolean {
		val store = stateStore ?: return false
		val normalized = normalize(code) ?: return false
		// Sessions already in memory take precedence: the store is not read and true is returned.
		if (sessions[normalized].orEmpty().isNotEmpty()) return true
		val blob = runCatching { store.load(normalized) }.getOrNull() ?: return false
		val restored = runCatching { decodeBundle(blob) }.getOrNull().orEmpty()
		// The raw blob is zeroed once decoded, whether or not decoding succeeded.
		MemoryGuard.zero(blob)
		if (restored.isEmpty()) {
			// 읽을 수 없는 저장본은 지운다.
			runCatching { store.remove(normalized) }
			return false
		}
		for (snap in restored) {
			val session = Session(
				code = normalized,
				tag = snap.tag,
				role = snap.role,
				ratchet = snap.ratchet,
				createdAtMillis = snap.createdAtMillis,
			)
			session.sent = snap.sent
			session.received = snap.received
			session.lastUsedAtMillis = snap.lastUsedAtMillis
			install(normalized, session)
		}
		restores++
		return true
	}

	/** 채널 목록의 세션을 저장소에서 복원한다. 복원된 채널 수를 돌려준다. */
	@Synchronized
	fun restoreAll(codes: Collection<String>): Int =
		codes.count { restore(it) }

	/** 세션/보류 핸드셰이크/저장본을 모두 영구 삭제한다. */
	@Synchronized
	fun forget(code: String) {
		val normalized = normalize(code) ?: return
		sessions.remove(normalized)?.forEach { runCatching { it.ratchet.wipe() } }
		pending.remove(normalized)?.let(::zeroPending)
		dhOffers.remove(normalized)?.wipe()
		dhAccepts.remove(normalized)?.wipe()
		lastDhAt.remove(normalized)
		outbound.remove(normalized)?.forEach { MemoryGuard.zero(it) }
		lastAcceptedAt.remove(normalized)
		lastInitAt.remove(normalized)
		runCatching { stateStore?.remove(normalized) }
	}

	private fun zeroPending(p: Pending) {
		MemoryGuard.zero(p.bundle)
		runCatching { p.initiator.wipeKeys() }
	}

	fun storeFailureCount(): Int = persistFailures

	// -----------------------------------------------------------------
	// 상태 스냅샷 직렬화 (채널당 다중 세션 번들)
	// -----------------------------------------------------------------
	//
	// 번들: [0:ver=2][1:count:1][2..] 레코드[i] = [len:4][record], 끝에 sha256(앞 전체)[0..16]
	// 레코드: [0:rver=1][1:tag:4][5:role:1][6:createdAt:8][14:sent:4][18:recv:4]
	//        [22:lastUsed:8][30..] exportState() 블롭
	// 읽을 때 구버전(단일 레코드, ver=1)도 받아들인다.

	private fun encodeSnapshot(session: Session): ByteArray {
		val state = session.ratchet.exportState()
		// The fixed header is 30 bytes: version 1, tag 4, role 1, createdAt 8, sent 4, received 4,
		// lastUsed 8. Example: a 100-byte state gives 30 + 100 + 16 = 146 bytes.
		val out = ByteArray(30 + state.size + 16)
		var p = 0
		out[p++] = SNAPSHOT_VERSION.toByte()
		p = writeInt(out, p, session.tag)
		out[p++] = (if (session.role == RatchetRole.INITIATOR) 1 else 2).toByte()
		p = writeLong(out, p, session.createdAtMillis)
		p = writeInt(out, p, session.sent)
		p = writeInt(out, p, session.received)
		p = writeLong(out, p, session.lastUsedAtMillis)
		System.arraycopy(state, 0, out, p, state.size)
		p += state.size
		MemoryGuard.zero(state)
		val digest = MessageDigest.getInstance("SHA-256").digest(out.copyOfRange(0, p))
		System.arraycopy(digest, 0, out, p, 16)
		return out
	}

	/** 세션 목록을 번들로 직렬화하고 끝에 무결성 다이제스트를 붙인다. */
	private fun encodeBundle(sessions: List<Session>): ByteArray {
		// Per-record digests are cut off, and only the bundle-wide digest at the end is kept.
		// Example: two 100-byte states give 130-byte records and a bundle of 2 + 2 × (4 + 130) +
		// 16 = 286 bytes.
		val records = sessions.map { encodeSnapshot(it).let { r -> r.copyOfRange(0, r.size - 16) } }
		val body = 2 + records.sumOf { it.size + 4 }
		val out = ByteArray(body + 16)
		var p = 0
		out[p++] = BUNDLE_VERSION.toByte()
		// The count is a single byte, and decodeBundle rejects counts above maxSessionsPerCode.
		out[p++] = records.size.toByte()
		for (record in records) {
			p = writeInt(out, p, record.size)
			System.arraycopy(record, 0, out, p, record.size)
			p += record.size
		}
		val digest = MessageDigest.getInstance("SHA-256").digest(out.copyOfRange(0, p))
		System.arraycopy(digest, 0, out, p, 16)
		return out
	}

	private fun decodeBundle(blob: ByteArray): List<Snapshot>? {
		if (blob.isEmpty()) return null
		// 구버전 저장본은 단일 레코드 그대로다(읽기 호환성).
		if ((blob[0].toInt() and 0xFF) == 1) {
			return listOf(decodeSnapshot(blob) ?: return null)
		}
		if ((blob[0].toInt() and 0xFF) != BUNDLE_VERSION || blob.size < 2 + 16) return null
		return runCatching {
			val tlvEnd = blob.size - 16
			val tlv = blob.copyOfRange(0, tlvEnd)
			val digest = MessageDigest.getInstance("SHA-256").digest(tlv)
			if (!blob.copyOfRange(tlvEnd, blob.size).contentEquals(digest.copyOfRange(0, 16))) return@runCatching null
			val count = blob[1].toInt() and 0xFF
			// A stored bundle with more sessions than the current maxSessionsPerCode is rejected
			// whole, and restore then deletes it.
			if (count !in 1..maxSessionsPerCode) return@runCatching null
			var p = 2
			buildList<Snapshot> {
				repeat(count) {
					// Bounds are checked against tlv, which excludes the digest, so a record
					// length never reaches into the trailing 16 bytes.
					if (p + 4 > tlv.size) return@runCatching null
					val n = readInt(tlv, p); p += 4
					if (n < 1 || p + n > tlv.size) return@runCatching null
					add(decodeRecord(tlv.copyOfRange(p, p + n)) ?: return@runCatching null)
					p += n
				}
			}
		}.getOrNull()
	}

	private fun decodeRecord(snapshot: ByteArray): Snapshot? = runCatching {
		// 30 header bytes plus at least 2 bytes of ratchet state.
		if (snapshot.size < 30 + 2) return@runCatching null
		var p = 0
		if ((snapshot[p++].toInt() and 0xFF) != SNAPSHOT_VERSION) return@runCatching null
		val tag = readInt(snapshot, p); p += 4
		val role = when (snapshot[p++].toInt() and 0xFF) {
			1 -> RatchetRole.INITIATOR
			2 -> RatchetRole.RESPONDER
			else -> return@runCatching null
		}
		val created = readLong(snapshot, p); p += 8
		val sent = readInt(snapshot, p); p += 4
		val received = readInt(snapshot, p); p += 4
		val lastUsed = readLong(snapshot, p); p += 8
		val ratchet = DoubleRatchetSession.importState(snapshot.copyOfRange(p, snapshot.size))
			?: return@runCatching null
		Snapshot(tag, role, created, sent, received, lastUsed, ratchet)
	}.getOrNull()

	/** 구버전(ver=1) 단일 레코드 디코더. 끝 16바이트가 앞부분의 SHA-256 다이제스트다. */
	private fun decodeSnapshot(snapshot: ByteArray): Snapshot? = runCatching {
		// 30 header bytes, at least 2 bytes of state, and the 16-byte digest.
		if (snapshot.size < 48) return@runCatching null
		val tlvEnd = snapshot.size - 16
		val tlv = snapshot.copyOfRange(0, tlvEnd)
		val digest = MessageDigest.getInstance("SHA-256").digest(tlv)
		if (!snapshot.copyOfRange(tlvEnd, snapshot.size).contentEquals(digest.copyOfRange(0, 16))) {
			return@runCatching null
		}
		var p = 0
		if ((snapshot[p++].toInt() and 0xFF) != SNAPSHOT_VERSION) return@runCatching null
		val tag = readInt(snapshot, p); p += 4
		val role = when (snapshot[p++].toInt() and 0xFF) {
			1 -> RatchetRole.INITIATOR
			2 -> RatchetRole.RESPONDER
			else -> return@runCatching null
		}
		val created = readLong(snapshot, p); p += 8
		val sent = readInt(snapshot, p); p += 4
		val received = readInt(snapshot, p); p += 4
		val lastUsed = readLong(snapshot, p); p += 8
		val ratchet = DoubleRatchetSession.importState(tlv.copyOfRange(p, tlv.size))
			?: return@runCatching null
		Snapshot(tag, role, created, sent, received, lastUsed, ratchet)
	}.getOrNull()

	// Little-endian: 0x01020304 is written as 04 03 02 01. readInt and readLong must use the same
	// order.
	private fun writeInt(out: ByteArray, p: Int, value: Int): Int {
		out[p] = (value shr 0).toByte(); out[p + 1] = (value shr 8).toByte()
		out[p + 2] = (value shr 16).toByte(); out[p + 3] = (value shr 24).toByte()
		return p + 4
	}

	private fun writeLong(out: ByteArray, p: Int, value: Long): Int {
		for (i in 0 until 8) out[p + i] = (value shr (8 * i)).toByte()
		return p + 8
	}

	private fun readInt(b: ByteArray, p: Int): Int =
		(b[p].toInt() and 0xFF) or ((b[p + 1].toInt() and 0xFF) shl 8) or
			((b[p + 2].toInt() and 0xFF) shl 16) or ((b[p + 3].toInt() and 0xFF) shl 24)

	private fun readLong(b: ByteArray, p: Int): Long {
		var v = 0L
		for (i in 0 until 8) v = v or ((b[p + i].toLong() and 0xFF) shl (8 * i))
		return v
	}

	// -----------------------------------------------------------------

	private fun persist(code: String) {
		val store = stateStore ?: return
		// Sessions are saved oldest first. The whole bundle is rewritten on every call, including
		// after each message sent or received.
		val live = (sessions[code] ?: return).sortedBy { it.createdAtMillis }
		if (live.isEmpty()) return
		val bundle = runCatching { encodeBundle(live) }.getOrNull() ?: run {
			persistFailures += 1
			return
		}
		runCatching { store.save(code, bundle) }.onFailure { persistFailures += 1 }
		// The encoded bundle is zeroed after the save attempt, whether or not it succeeded.
		MemoryGuard.zero(bundle)
	}

	private fun install(code: String, session: Session) {
		val list = sessions.getOrPut(code) { mutableListOf() }
		// 같은 태그가 이미 있으면 교체한다(중복 설치 방지).
		list.removeAll { it.tag == session.tag }
		list.add(session)
		// 채널당 상한을 넘으면 가장 오래된 것부터 폐기한다.
		while (list.size > maxSessionsPerCode) {
			val oldest = list.minByOrNull { it.createdAtMillis } ?: break
			runCatching { oldest.ratchet.wipe() }
			list.remove(oldest)
		}
	}

	/**
	 * 내 pending 번들과 상대 번들을 부호 없는 바이트 사전식으로 비교한다.
	 * 양쪽이 같은 바이트를 비교하므로 대칭으로 같은 답을 낸다.
	 */
	private fun compareBytes(a: ByteArray, b: ByteArray): Int {
		// Bytes are compared as unsigned values from 0 to 255, so 0xFF ranks above 0x01. Example:
		// a = [01 FF] and b = [02] gives 1 - 2 = -1, so a is smaller. A shorter array that is a
		// prefix of the other sorts first.
		val n = minOf(a.size, b.size)
		for (i in 0 until n) {
			val x = a[i].toInt() and 0xFF
			val y = b[i].toInt() and 0xFF
			if (x != y) return x - y
		}
		return a.size - b.size
	}

	private fun normalize(code: String): String? =
		code.trim().uppercase(Locale.ROOT).takeIf { it.length >= 4 }

	private class Pending(
		val initiator: HybridCryptoEngine.InitiatorState,
		val bundle: ByteArray,
		val startedAtMillis: Long,
	)

	/**
	 * 내가 보낸 DH ratchet offer. 상대 accept control 이 올 때까지 private key 를 보유한다.
	 */
	private class DhOffer(
		val privateKey: ByteArray,
		val publicKey: ByteArray,
		val atMillis: Long,
	) {
		fun wipe() = MemoryGuard.zero(privateKey, publicKey)
	}

	/**
	 * 받은 offer 에 응답한 뒤의 보류 상태. 상대의 다음 ratchet 세대 메시지가 올 때 적용할
	 * 내 private key 와 상대 공개키를 보유한다.
	 */
	private class DhAccept(
		val privateKey: ByteArray,
		val theirPublicKey: ByteArray,
		val atMillis: Long,
	) {
		fun wipe() = MemoryGuard.zero(privateKey, theirPublicKey)
	}

	/** 채널 하나의 장기 세션. 한 채널에 여러 개일 수 있다. */
	class Session internal constructor(
		val code: String,
		val tag: Int,
		val role: RatchetRole,
		internal val ratchet: DoubleRatchetSession,
		val createdAtMillis: Long,
	) {
		var sent: Int = 0
			internal set
		var received: Int = 0
			internal set
		var lastUsedAtMillis: Long = 0L
			internal set

		/** 태그는 맞았지만 복호화에 실패한 프레임 수. */
		var rejected: Int = 0
			internal set

		/** 전사에 기록할 역할명. */
		val transcriptRole: String
			get() = if (role == RatchetRole.INITIATOR) "개시자" else "응답자"
	}

	/** 저장본에서 읽은 세션 하나의 스냅샷. */
	private class Snapshot(
		val tag: Int,
		val role: RatchetRole,
		val createdAtMillis: Long,
		val sent: Int,
		val received: Int,
		val lastUsedAtMillis: Long,
		val ratchet: DoubleRatchetSession,
	)

	companion object {
		/** 같은 채널 PMSG2_INIT 재시작 최소 간격. */
		const val INIT_RETRY_MILLIS = 6_000L

		/** 미응답 DH ratchet offer 재전송 간격. */
		const val DH_RETRY_MILLIS = 30_000L

		/** 채널당 outbound control 프레임 큐 상한. */
		private const val MAX_OUTBOUND = 8

		const val SNAPSHOT_VERSION = 1
		const val BUNDLE_VERSION = 2
		const val DIGEST_BYTES = 16

		/** decrypt 가 "이 프레임은 PCS 제어 메시지라 사용자 평문이 없다"를 알리는 sentinel. */
		val CONTROL_HANDLED = ByteArray(0)
	}
}

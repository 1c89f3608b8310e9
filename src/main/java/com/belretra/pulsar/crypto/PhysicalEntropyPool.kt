package com.belretra.pulsar.crypto

import java.security.SecureRandom

/**
 * 물리적 엔트로피 풀: 샘플 → EntropyMixer → 시드 → SecureRandom 재시딩.
 * 모든 실패는 삼켜지고 기존 SecureRandom 이 그대로 쓰인다.
 */
class PhysicalEntropyPool(
    private val random: SecureRandom = SecureRandom(),
    private val mixer: EntropyMixer = EntropyMixer()
) {
    val samples: Int get() = mixer.samples
    val seeds: Int get() = mixer.seeds
    /**
     * This stays 0 until the first successful reseed.
     */
    private var lastReseedMillis: Long = 0

    /** 샘플 1개. 믹서가 시드를 내면 재시딩한다. */
    fun feed(value: Float) {
        // Any exception from the mixer or setSeed is discarded. The sample is lost and the
        // generator keeps its current state.
        runCatching {
            val seed = mixer.addSample(value)
            if (seed != null) {
                // setSeed adds to the SecureRandom's existing seed rather than replacing it.
                random.setSeed(seed)
                lastReseedMillis = System.currentTimeMillis()
            }
        }
    }

    /** 현재 믹서 상태로 즉시 재시딩하고 시드를 돌려준다. 실패 시 32바이트 0 배열. */
    fun reseed(): ByteArray {
        return runCatching {
            val seed = mixer.seed(random)
            random.setSeed(seed)
            lastReseedMillis = System.currentTimeMillis()
            seed
        }.getOrElse {
            ByteArray(32)
        }
    }

    /** 재시딩된 기존 SecureRandom 그대로. */
    fun secureRandom(): SecureRandom = random

    fun fingerprint(): String = runCatching { mixer.fingerprint() }.getOrElse {
        "—"
    }

    fun lastReseedMillis(): Long = lastReseedMillis
}

package com.belretra.pulsar.ui

import java.util.concurrent.atomic.AtomicReference

// 작은 저품질 프레임.
private const val FRAME_W = 112
/**
 * Together with FRAME_W, 112 by 84 gives a 4:3 aspect ratio.
 */
private const val FRAME_H = 84
private const val FRAME_QUALITY = 35
/**
 * One frame every 1.5 seconds, so 40 per minute.
 */
private const val FRAME_INTERVAL_MS = 1500L

// 릴레이 프레임 크기 한도(~2.5KB).
private const val RELAY_FRAME_MAX_BYTES = 2_600

/** 사람이 읽는 미디어 단계 라벨. */
private val MEDIA_STAGE_LABELS = listOf(
    "포착", "인코딩", "암호화", "송신", "수신", "인증", "복호", "디코딩", "재생"
)

/** 대기 중인 프레임. */
private val pendingFrame = AtomicReference<ByteArray?>(null)

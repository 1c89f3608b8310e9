/*
 * Defines three ringer modes; declaration order fixes each ordinal, so reordering changes them.
 */
package com.belretra.pulsar.service

/**
 * 벨소리 모드.
 */
enum class RingerMode {
    NORMAL,

    VIBRATE,

    SILENT,
}

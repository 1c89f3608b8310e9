/*
 * Builds invite deep links and renders them as square QR bitmaps at the requested pixel size.
 * Blank codes and any encoding or bitmap failure give null.
 */
package com.belretra.pulsar.ui

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrInvite {
    fun payload(inviteCode: String): String = "pulsar://invite/$inviteCode"

    fun bitmap(inviteCode: String, size: Int = 640): Bitmap? = runCatching {
        // This return leaves bitmap itself with null, before any encoding.
        if (inviteCode.isBlank()) return null
        val matrix = QRCodeWriter().encode(
            payload(inviteCode),
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
        val pixels = IntArray(size * size)
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                // The matrix is indexed by column and then row, so x comes first; set cells become
                // opaque black and the rest opaque white.
                pixels[offset + x] = if (matrix[x, y]) black else white
            }
        }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }.getOrNull()
}

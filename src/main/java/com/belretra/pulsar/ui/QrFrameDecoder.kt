/*
 * Copies a camera plane with arbitrary row and pixel strides into a packed luminance buffer, then
 * runs a QR-only reader over it. decode chains the two steps. decodeLuminance tries the image as
 * is first and then an inverted copy, so light-on-dark codes are also found.
 */
package com.belretra.pulsar.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.lang.System.arraycopy
import kotlin.math.min

/**
 * Decode QR from one YUV plane. Tries the normal frame first, then an inverted copy.
 */
object QrFrameDecoder {
    fun luminance(
        planeData: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
    ): ByteArray {
        if (width <= 0 || height <= 0) return ByteArray(0)
        // Non-positive strides fall back to a packed layout: row stride equals width and pixel
        // stride is one.
        val stride = if (rowStride > 0) rowStride else width
        val pixel = if (pixelStride > 0) pixelStride else 1
        // A tightly packed plane only needs its first width*height bytes.
        if (pixel == 1 && stride == width && planeData.size >= width * height) {
            return planeData.copyOfRange(0, width * height)
        }

        // Rows the plane does not reach stay zero; e.g. width 4, height 2, stride 6 and a 6-byte
        // plane copy row 0, then stop at row 1 because offset 6 is past the end.
        val out = ByteArray(width * height)
        for (y in 0 until height) {
            val srcRow = y * stride
            if (srcRow >= planeData.size) break
            val rowBase = y * width
            if (pixel == 1) {
                val copyLen = min(width, planeData.size - srcRow)
                if (copyLen > 0) arraycopy(planeData, srcRow, out, rowBase, copyLen)
            } else {
                var src = srcRow
                var x = 0
                // Takes every pixel-th byte, e.g. pixel stride 2 reads row offsets 0, 2, 4, and
                // stops early at the end of the plane.
                while (x < width && src < planeData.size) {
                    out[rowBase + x] = planeData[src]
                    src += pixel
                    x++
                }
            }
        }
        return out
    }

    fun decode(
        planeData: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
    ): String? {
        val luma = luminance(planeData, width, height, rowStride, pixelStride)
        return decodeLuminance(luma, width, height)
    }

    fun decodeLuminance(luma: ByteArray, width: Int, height: Int): String? {
        // Rejects buffers smaller than the stated size, including the empty array that luminance
        // returns for bad dimensions.
        if (width <= 0 || height <= 0 || luma.size < width * height) return null

        val reader = MultiFormatReader().apply {
            setHints(mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "UTF-8",
            ))
        }

        // The crop covers the whole buffer with no offset, and false means the image is not
        // mirrored horizontally.
        val source = PlanarYUVLuminanceSource(
            luma,
            width,
            height,
            0,
            0,
            width,
            height,
            false,
        )
        val direct = runCatching {
            reader.reset()
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        }.getOrNull()
        if (!direct.isNullOrBlank()) return direct

        // Decode exceptions become null through runCatching; a blank result from either pass also
        // counts as no code.
        return runCatching {
            reader.reset()
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(InvertedLuminanceSource(source)))).text
        }.getOrNull()?.takeIf(String::isNotBlank)
    }
}

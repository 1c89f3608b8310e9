/*
 * Produces the outgoing image for a video frame under a privacy mask. RAW hands back the same
 * Bitmap instance. AVATAR and BACKGROUND_ERASE draw onto a fresh ARGB_8888 bitmap of the frame's
 * size, with every coordinate scaled as a fraction of its width or height.
 */
package com.belretra.pulsar.net

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.belretra.pulsar.core.VideoPrivacyMask

// Pure-Android masking of a video frame. RAW returns the frame itself; the other masks
// render into a new Bitmap that replaces the frame rather than overlaying it.
object VideoPrivacyMasker {

    fun shouldTransmitRaw(mask: VideoPrivacyMask): Boolean =
        mask == VideoPrivacyMask.RAW

    fun apply(frame: Bitmap, mask: VideoPrivacyMask): Bitmap {
        if (mask == VideoPrivacyMask.RAW) return frame
        val out = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        when (mask) {
            VideoPrivacyMask.RAW -> return frame
            // AVATAR draws only fixed shapes and colours and reads no frame pixels. On a 640x480
            // frame the head is a circle centred at (320, 134.4) with radius 96.
            VideoPrivacyMask.AVATAR -> {
                canvas.drawColor(Color.rgb(5, 13, 18))
                paint.style = Paint.Style.FILL
                paint.color = Color.rgb(18, 50, 67)
                canvas.drawRoundRect(
                    RectF(frame.width * 0.30f, frame.height * 0.36f, frame.width * 0.70f, frame.height * 0.86f),
                    frame.width * 0.08f,
                    frame.width * 0.08f,
                    paint,
                )
                paint.color = Color.rgb(43, 214, 164)
                canvas.drawCircle(frame.width * 0.50f, frame.height * 0.28f, frame.width * 0.15f, paint)
                paint.color = Color.rgb(4, 35, 26)
                canvas.drawRoundRect(
                    RectF(frame.width * 0.38f, frame.height * 0.24f, frame.width * 0.62f, frame.height * 0.31f),
                    frame.width * 0.03f,
                    frame.width * 0.03f,
                    paint,
                )
                paint.color = Color.rgb(103, 224, 255)
                canvas.drawCircle(frame.width * 0.45f, frame.height * 0.275f, frame.width * 0.018f, paint)
                canvas.drawCircle(frame.width * 0.55f, frame.height * 0.275f, frame.width * 0.018f, paint)
                // An alpha of 90 lets the dark body show through this thin bar.
                paint.color = Color.argb(90, 55, 242, 176)
                canvas.drawRect(frame.width * 0.42f, frame.height * 0.64f, frame.width * 0.58f, frame.height * 0.66f, paint)
            }
            VideoPrivacyMask.BACKGROUND_ERASE -> {
                canvas.drawColor(Color.rgb(11, 26, 36))
                // Only the pixels inside this oval are copied from the frame, and the rest stays
                // the flat background colour. On a 640x480 frame the oval spans x 115.2 to 524.8
                // and y 38.4 to 460.8.
                val oval = RectF(frame.width * 0.18f, frame.height * 0.08f, frame.width * 0.82f, frame.height * 0.96f)
                val path = Path().apply { addOval(oval, Path.Direction.CW) }
                canvas.save()
                canvas.clipPath(path)
                canvas.drawBitmap(frame, 0f, 0f, paint)
                // Restoring before the outline is stroked keeps the clip from cutting off the
                // outer half of the 6-pixel stroke.
                canvas.restore()
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 6f
                paint.color = Color.argb(70, 55, 242, 176)
                canvas.drawOval(oval, paint)
            }
        }
        return out
    }
}

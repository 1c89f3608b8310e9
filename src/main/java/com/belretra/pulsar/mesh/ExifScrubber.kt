/*
 * Strips metadata segments from JPEG, PNG and WebP byte arrays by walking each container's segment
 * structure and copying every other segment byte for byte. scrub checks the MIME prefix,
 * detectContainer identifies the format from its leading bytes, and a format-specific walker
 * returns the new bytes with a list of removed kinds, or null when the structure does not parse. A
 * null result or any thrown error falls back to the original bytes with metadataVerified false, so
 * callers can tell an unchecked file from one with nothing to remove. Shared big- and
 * little-endian helpers read and write the length fields.
 */
package com.belretra.pulsar.mesh

import java.io.ByteArrayOutputStream

/**
 * Pulsar Mesh — 이미지 메타데이터 스크러버.
 *
 * 인코딩 *직전*에 원본 바이트의 EXIF/XMP/주석 청크를 도려낸다.
 *
 * 순수 Kotlin 으로 포맷별 세그먼트 스캔 — Android 프레임워크 API 에 기대지 않는다.
 * 픽셀(스캔데이터/IDAT/VP8 프레임)은 그대로 보존하므로 화질 손실이 없다.
 *
 * 보장 범위: 컨테이너 수준에서 메타데이터(EXIF/GPS·XMP·텍스트주석·촬영시각)를 제거한다.
 * ICC 색상 프로파일 등 그 밖의 섹션은 남겨 색이 변하지 않게 한다.
 * 지원: JPEG · PNG · WebP. 그 외(GIF·HEIF 등)는 조용히 통과하지 않고 미확인으로 보고한다.
 *
 * '탐지된 포맷'과 '검증 여부'를 결과에 노출해 미지원 포맷을 _통과_ 로 오판하지 않게 한다.
 */
object ExifScrubber {

    /**
     * @param bytes 스크럽된(또는 원본) 바이트
     * @param isImage 이미지 여부 — 바이트가 비어 있지 않고 mimeType 이 image/ 로 시작하는가
     * @param removed 실제 도려낸 메타 종류 (예: "EXIF","XMP","COM")
     * @param metadataVerified 이 포맷은 메타데이터를 확인·제거할 수 있는가(JPEG/PNG/WebP 만 true)
     * @param container 탐지된 컨테이너 포맷명(JPEG/PNG/WebP/GIF/HEIF/…)
     */
    data class Result(
        val bytes: ByteArray,
        val isImage: Boolean,
        val removed: List<String>,
        val originalBytes: Int,
        val scrubbedBytes: Int,
        val metadataVerified: Boolean = false,
        val container: String = ""
    ) {
        /**
         * For a PNG or WebP with nothing to drop, the walker returns the input array itself, so
         * removed is empty, the sizes match and this stays false.
         */
        val changed: Boolean get() = removed.isNotEmpty() || scrubbedBytes != originalBytes

        /**
         * 사람이 읽는 안내 메시지. 미검증 포맷은 "통과"가 아니라 "원본 그대로(남은 EXIF 가능)"로 표기.
         */
        val note: String get() = when {
            // The order of cases matters: an unsupported format also has an empty removed list, so
            // the unverified check must come first or it would read as "nothing to remove".
            !isImage -> "이미지 아님 · 메타데이터 처리 없음"
            !metadataVerified -> "메타데이터 확인 불가($container) · 원본 그대로 — EXIF/GPS 가 남아 있을 수 있음"
            removed.isEmpty() -> "제거할 메타데이터 없음"
            else -> "메타데이터 제거 · " + removed.joinToString("·")
        }
    }

    fun scrub(bytes: ByteArray, mimeType: String): Result {
        // The MIME match ignores case, so "IMAGE/PNG" counts as an image; empty input is never
        // treated as an image.
        if (bytes.isEmpty() || !mimeType.startsWith("image/", ignoreCase = true)) {
            return Result(bytes, isImage = false, emptyList(), bytes.size, bytes.size,
                metadataVerified = false, container = "—")
        }
        val container = detectContainer(bytes)
        // Catching Throwable turns an index error from a truncated or inconsistent header into the
        // unverified fallback instead of a crash.
        val scrubbed: Pair<ByteArray, List<String>>? = try {
            when (container) {
                "PNG" -> scrubPng(bytes)
                "JPEG" -> scrubJpeg(bytes)
                "WebP" -> scrubWebp(bytes)
                // GIF/HEIF/기타: 컨테이너 편집 미지원 → 미확인 통과
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
        if (scrubbed != null) {
            return Result(scrubbed.first, isImage = true, removed = scrubbed.second,
                originalBytes = bytes.size, scrubbedBytes = scrubbed.first.size,
                metadataVerified = true, container = container)
        }
        // 미지원 컨테이너(HEIC/GIF) 또는 손상 → 원본 그대로 통과하되 '미확인'으로 리포트
        return Result(bytes, isImage = true, removed = emptyList(),
            originalBytes = bytes.size, scrubbedBytes = bytes.size,
            metadataVerified = false, container = container)
    }

    /** 매직바이트로 컨테이너 포맷 탐지. */
    fun detectContainer(bytes: ByteArray): String {
        if (bytes.size < 4) return "알 수 없음"
        // JPEG is recognised from the FF D8 start-of-image bytes alone; the walker checks the
        // rest.
        if (bytes.size >= 3 && bytes[0].toInt() and 0xFF == 0xFF && bytes[1].toInt() and 0xFF == 0xD8) return "JPEG"
        if (bytes.size >= 8 && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }) return "PNG"
        if (bytes.size >= 12 &&
            String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP") return "WebP"
        if (bytes.size >= 6 && String(bytes, 0, 3, Charsets.US_ASCII) == "GIF") return "GIF"
        // In ISO-BMFF files bytes 4..7 hold "ftyp" and bytes 8..11 the major brand, which is
        // trimmed and lowercased before matching, e.g. "heic" gives HEIF and "avif" gives AVIF.
        if (bytes.size >= 12 && String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp") {
            val brand = String(bytes, 8, 4, Charsets.US_ASCII).trim().lowercase()
            return when {
                brand.startsWith("hei") || brand.startsWith("hev") ||
                    brand.startsWith("mif1") || brand.startsWith("msf1") -> "HEIF"
                brand.startsWith("avi") -> "AVIF"
                else -> "ISO-BMFF($brand)"
            }
        }
        return "알 수 없음"
    }

    // ---------------- JPEG ----------------

    private fun scrubJpeg(bytes: ByteArray): Pair<ByteArray, List<String>>? {
        if (bytes.size < 4 || bytes[0] != JPEG_SOI[0] || bytes[1] != JPEG_SOI[1]) return null
        val out = ByteArrayOutputStream(bytes.size)
        val removed = ArrayList<String>()
        out.write(0xFF); out.write(0xD8) // SOI
        var i = 2
        // Each pass must land on a marker; a non-FF byte means the length fields lost sync, so the
        // whole scrub gives up rather than emit a corrupt file.
        while (i < bytes.size) {
            if (bytes[i].toInt() and 0xFF != 0xFF) return null // 깨진 마커 → 안전하게 포기
            val markerStart = i
            // markerStart keeps the first FF, so a kept segment is copied together with any fill
            // bytes in front of its marker.
            while (i < bytes.size && bytes[i].toInt() and 0xFF == 0xFF) i++ // 채움 바이트 건너뜀
            if (i >= bytes.size) return null
            val marker = bytes[i].toInt() and 0xFF
            i++
            when {
                marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7 -> {
                    // 길이 없는 마커 (SOI/TEM/RST) — 그대로 복사
                    out.write(bytes, markerStart, i - markerStart)
                }
                // Everything from SOS onward, including EOI and any trailing bytes, is copied
                // unexamined.
                marker == 0xDA -> {
                    // SOS 이후는 압축 스캔데이터 — 나머지 전부 그대로 복사(픽셀 무손실)
                    out.write(bytes, markerStart, bytes.size - markerStart)
                    return out.toByteArray() to removed
                }
                else -> {
                    if (i + 1 >= bytes.size) return null
                    // The big-endian length counts its own two bytes but not the marker. Example:
                    // with the marker at offsets 2..3, i is 4; a length of 0x0010 ends the segment
                    // at 20, where the next marker must start.
                    val len = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
                    if (len < 2 || i + len > bytes.size) return null
                    // Only APP1, APP13 and COM segments are dropped; APP0, APP2 (where ICC
                    // profiles live) and all table segments are kept.
                    val drop = marker == 0xE1 || marker == 0xED || marker == 0xFE
                    if (drop) {
                        removed += when (marker) {
                            // The APP1 payload starts after the two length bytes; without the
                            // "Exif" prefix it gets the generic XMP/APP1 label.
                            0xE1 -> if (payloadStartsWith(bytes, i + 2, "Exif")) "EXIF" else "XMP/APP1"
                            0xED -> "IPTC/APP13"
                            else -> "COM"
                        }
                    } else {
                        out.write(bytes, markerStart, i + len - markerStart)
                    }
                    i += len
                }
            }
        }
        // Input that ends without reaching SOS yields null, which scrub reports as unverified.
        return null // SOS 없이 끝남 → 비정상
    }

    private fun payloadStartsWith(bytes: ByteArray, offset: Int, text: String): Boolean {
        val probe = text.toByteArray(Charsets.US_ASCII)
        // Returns false instead of reading past the end when the probe does not fit.
        if (offset + probe.size > bytes.size) return false
        for (k in probe.indices) if (bytes[offset + k] != probe[k]) return false
        return true
    }

    // ---------------- PNG ----------------

    private fun scrubPng(bytes: ByteArray): Pair<ByteArray, List<String>>? {
        // The input must hold the signature plus at least one empty chunk: 4 length, 4 type and 4
        // CRC bytes.
        if (bytes.size < PNG_SIGNATURE.size + 12) return null
        for (k in PNG_SIGNATURE.indices) if (bytes[k] != PNG_SIGNATURE[k]) return null
        val out = ByteArrayOutputStream(bytes.size)
        out.write(PNG_SIGNATURE)
        val removed = ArrayList<String>()
        var i = PNG_SIGNATURE.size
        while (i + 8 <= bytes.size) {
            val len = readIntBe(bytes, i)
            // readIntBe is signed, so a length with the high bit set comes back negative and is
            // rejected like an overrun.
            if (len < 0 || i + 12 + len > bytes.size) return null
            val type = String(bytes, i + 4, 4, Charsets.US_ASCII)
            // Each chunk's CRC covers only its own type and data, so dropping whole chunks leaves
            // the CRCs of the copied chunks valid.
            val drop = type == "eXIf" || type == "tEXt" || type == "zTXt" || type == "iTXt" || type == "tIME"
            if (drop) {
                removed += when (type) {
                    "eXIf" -> "EXIF"
                    "tIME" -> "촬영시각"
                    else -> "텍스트메타($type)"
                }
            } else {
                // 4(len)+4(type)+len(data)+4(crc) 전부 그대로
                out.write(bytes, i, 12 + len)
            }
            i += 12 + len
            // Bytes after IEND are not copied.
            if (type == "IEND") break
        }
        if (removed.isEmpty()) return bytes to removed // 손댈 게 없으면 원본 그대로
        return out.toByteArray() to removed
    }

    // ---------------- WebP ----------------

    private fun scrubWebp(bytes: ByteArray): Pair<ByteArray, List<String>>? {
        // Twelve bytes of RIFF header plus one eight-byte chunk header is the smallest input
        // walked.
        if (bytes.size < 16) return null
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        if (String(bytes, 8, 4, Charsets.US_ASCII) != "WEBP") return null
        val body = ByteArrayOutputStream(bytes.size)
        val removed = ArrayList<String>()
        var i = 12
        while (i + 8 <= bytes.size) {
            val fourcc = String(bytes, i, 4, Charsets.US_ASCII)
            // The RIFF chunk size is little-endian and excludes the 8-byte header and the pad
            // byte.
            val size = readIntLe(bytes, i + 4)
            if (size < 0 || i + 8 + size > bytes.size) return null
            val drop = fourcc == "EXIF" || fourcc == "XMP "
            if (drop) {
                removed += if (fourcc == "EXIF") "EXIF" else "XMP"
            } else {
                body.write(bytes, i, 8 + size)
                // Odd-sized chunks carry one pad byte; a kept chunk of size 5 therefore takes 8 +
                // 5 + 1 = 14 bytes in the body.
                if (size % 2 == 1) { // RIFF 패딩(홀수 길이 청크는 1바이트 패딩)
                    if (i + 8 + size < bytes.size) body.write(bytes[i + 8 + size].toInt())
                }
            }
            i += 8 + size
            if (size % 2 == 1 && i < bytes.size) i += 1 // 패딩 바이트 건너뜀
        }
        if (removed.isEmpty()) return bytes to removed
        val bodyBytes = body.toByteArray()
        val out = ByteArrayOutputStream(12 + bodyBytes.size)
        out.write("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size field counts everything after itself: the 4-byte "WEBP" tag plus the body,
        // so a 100-byte body gives 104.
        out.write(intLe(4 + bodyBytes.size))
        out.write("WEBP".toByteArray(Charsets.US_ASCII))
        out.write(bodyBytes)
        return out.toByteArray() to removed
    }

    /**
     * The result is a signed Int; lengths of 2^31 or more come back negative, which the PNG walker
     * rejects.
     */
    private fun readIntBe(bytes: ByteArray, off: Int): Int =
        ((bytes[off].toInt() and 0xFF) shl 24) or
            ((bytes[off + 1].toInt() and 0xFF) shl 16) or
            ((bytes[off + 2].toInt() and 0xFF) shl 8) or
            (bytes[off + 3].toInt() and 0xFF)

    private fun readIntLe(bytes: ByteArray, off: Int): Int =
        (bytes[off].toInt() and 0xFF) or
            ((bytes[off + 1].toInt() and 0xFF) shl 8) or
            ((bytes[off + 2].toInt() and 0xFF) shl 16) or
            ((bytes[off + 3].toInt() and 0xFF) shl 24)

    /**
     * Inverse of readIntLe; used only to write the rebuilt RIFF size.
     */
    private fun intLe(v: Int): ByteArray = byteArrayOf(
        (v and 0xFF).toByte(),
        ((v ushr 8) and 0xFF).toByte(),
        ((v ushr 16) and 0xFF).toByte(),
        ((v ushr 24) and 0xFF).toByte()
    )

    private val JPEG_SOI = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    /**
     * The fixed 8-byte PNG signature, checked by both detectContainer and scrubPng and written
     * first in the scrubbed output.
     */
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A
    )
}

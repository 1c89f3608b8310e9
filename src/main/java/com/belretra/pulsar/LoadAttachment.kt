/*
 * Resolves a picked content Uri to a display name, a MIME type and its bytes, leaving the bytes
 * null when the content exceeds the 2 MB limit.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.FileTransferManager

/** materialize a picked SAF Uri into bytes (files over 2 MB are skipped) */
internal suspend fun loadAttachment(model: PulsarViewModel,
    app: android.app.Application, uri: android.net.Uri
): Triple<String, String, ByteArray?> {
    val name = model.displayNameOf(app, uri)
    // With no type from the resolver, guesses from the file extension, else uses a generic binary
    // type.
    val mime = app.contentResolver.getType(uri) ?: run {
        val ext = name.substringAfterLast('.', "").lowercase()
        android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }
    // An unknown size or a failed lookup yields -1, so the read is still attempted.
    val size = runCatching {
        app.contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { it.length } ?: -1L
    }.getOrDefault(-1L)
    if (size > FileTransferManager.MAX_FILE_BYTES) return Triple(name, mime, null)
    val bytes = app.contentResolver.openInputStream(uri)?.use { ins ->
        val baos = java.io.ByteArrayOutputStream()
        val buf = ByteArray(65536)
        var total = 0; var n: Int
        while (ins.read(buf).also { n = it } > 0) {
            // Returns null once the streamed total passes the limit, which catches
            // sources whose size was unknown.
            total += n; if (total > FileTransferManager.MAX_FILE_BYTES) return@use null
            baos.write(buf, 0, n)
        }
        baos.toByteArray()
    }
    return Triple(name, mime, bytes)
}

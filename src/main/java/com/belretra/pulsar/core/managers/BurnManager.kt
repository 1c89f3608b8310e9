/*
 * Routes each cleanup target that BurnSweeper names to a host callback (messages, room codes,
 * session residue) or to a local wipe of cache folders, clipboard or notifications. Every branch
 * returns a count of what was cleared. burn and burnEverything pass this object to BurnSweeper as
 * its Sink.
 */
package com.belretra.pulsar.core.managers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.belretra.pulsar.ghost.BurnSweeper
import java.io.File

class BurnManager(private val context: Context, private val callbacks: Callbacks) : BurnSweeper.Sink {

    interface Callbacks {
        fun clearMessages(roomId: String): Int
        fun clearRoomCode(roomId: String): Int
        fun clearSessionResidue(roomId: String): Int
    }

    /**
     * Caches report file counts, clipboard and notifications report 1 or 0, and SEARCH_INDEX
     * always reports 0 because nothing is cleared for it here.
     */
    override fun clear(target: BurnSweeper.Target, roomId: String) = when (target) {
        BurnSweeper.Target.MESSAGES         -> callbacks.clearMessages(roomId)
        BurnSweeper.Target.ROOM_CODES       -> callbacks.clearRoomCode(roomId)
        BurnSweeper.Target.SESSION_RESIDUE  -> callbacks.clearSessionResidue(roomId)
        BurnSweeper.Target.THUMBNAILS       -> deleteCache("thumbs")
        // The two folder counts are added, so 3 files in shared and 2 in attachments give 5.
        BurnSweeper.Target.TEMP_FILES       -> deleteCache("shared") + deleteCache("attachments")
        BurnSweeper.Target.CLIPBOARD        -> clearClipboard()
        BurnSweeper.Target.NOTIFICATIONS    -> cancelNotifications()
        BurnSweeper.Target.SEARCH_INDEX     -> 0
    }

    fun burn(roomId: String, reason: String) = BurnSweeper.burn(roomId, reason, this)

    fun burnEverything(reason: String, roomIds: Collection<String>) =
        BurnSweeper.burnEverything(reason, this, roomIds)

    fun clearClipboard(): Int = try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Replaces the primary clip with an empty plain-text clip. The result is 1 if the service
        // exists, and 0 if the service is missing or the call throws.
        if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("", "")); 1 } else 0
    } catch (_: Throwable) { 0 }

    private fun cancelNotifications(): Int = try {
        // cancelAll removes the notifications this app has posted; any exception is caught and
        // reported as 0.
        NotificationManagerCompat.from(context).cancelAll(); 1
    } catch (_: Throwable) { 0 }

    // Returns the number of files removed from the cache subdirectory.
    private fun deleteCache(name: String): Int {
        val dir = File(context.cacheDir, name)
        if (!dir.exists()) return 0
        // The count is taken before deleting, because nothing is left to count afterwards;
        // directories themselves are not counted.
        val n = dir.walkTopDown().count { it.isFile }
        dir.deleteRecursively()
        return n
    }
}

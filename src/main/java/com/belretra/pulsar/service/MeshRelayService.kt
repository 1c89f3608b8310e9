/*
 * Keeps the process running as a foreground service that shows only an ongoing, low-priority
 * notification and refuses binding. Each start command creates or updates the channel, builds the
 * notification and calls startForeground. It returns START_STICKY, so the system recreates the
 * service after killing it.
 */
package com.belretra.pulsar.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.belretra.pulsar.R

class MeshRelayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.notif_relay_title))
            .setContentText(getString(R.string.notif_relay_body))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The fixed ID means repeated start commands replace one notification instead of adding
        // new ones.
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists updates its name and adds no duplicate. Low
        // importance keeps the relay notification silent.
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_relay), NotificationManager.IMPORTANCE_LOW)
        )
    }

    companion object {
        private const val CHANNEL_ID = "pulsar_relay"
        private const val NOTIFICATION_ID = 4102
    }
}

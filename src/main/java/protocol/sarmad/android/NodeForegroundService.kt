/*
 * Keeps the node running as a foreground service behind a low-importance, ongoing notification
 * whose tap reopens MainActivity. Each start command recreates the channel and notification and
 * promotes the service again. Destroying the service removes the notification.
 */
package protocol.sarmad.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class NodeForegroundService : Service() {
    companion object {
        /**
         * Both startForeground calls use this id, so a repeated start replaces the one
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 9333
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Notification channels exist only from API 26. Creating an existing channel id again
            // does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel("sarmad_node_channel", "Sarmad Node", NotificationManager.IMPORTANCE_LOW)
                channel.setShowBadge(false)
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(channel)
            }

            val intentToOpen = Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // From API 31 a PendingIntent must declare its mutability. UPDATE_CURRENT reuses the
            // existing intent for request code 0.
            val pending = PendingIntent.getActivity(this, 0, intentToOpen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(this, "sarmad_node_channel")
                .setContentTitle("Sarmad node running")
                .setContentText(getString(R.string.notification_tap_to_open))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pending)
                .setAutoCancel(false)
                .build()

            // From API 29 the foreground service type is passed explicitly, here data sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
        }
        // START_STICKY lets the system restart the service with a null intent, which this method
        // accepts.
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

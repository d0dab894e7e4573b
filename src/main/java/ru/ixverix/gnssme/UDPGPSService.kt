/*
 * Runs the UDP receiver as a foreground service and relays its messages to MainActivity. onCreate
 * puts the service in the foreground. onStartCommand either handles a STOP_SERVICE request or, on
 * a first start with fine location granted, creates the UDPGPSManager. A main-looper handler
 * forwards that manager's messages to MainActivity.setUpdatedData. UDPGPSStartProc.serviceStarted
 * is set once the manager exists and cleared in onDestroy.
 */
package ru.ixverix.gnssme

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ru.ixverix.gnssme.IdNames.Companion.ERROR
import ru.ixverix.gnssme.IdNames.Companion.LOCATION

class UDPGPSService: Service() {
    private val notificationChannelId = "service_notification"
    private var notification : Notification? = null
    private var handler: Handler? = null
    private var udpGpsManager : UDPGPSManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun notificationCreate(context: Context): Notification {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(
            NotificationChannel(
                notificationChannelId,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        return NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setAutoCancel(true)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_started))
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        if (notification == null)
            notification = notificationCreate(this)

        // The string resource id serves as the notification id, which startForeground needs to be
        // nonzero; doing this in onCreate meets the foreground start that startForegroundService
        // requires.
        startForeground(R.string.app_name, notification!!)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP_SERVICE intent stops the service and reports "quit". A start with no manager and
        // the flag clear starts the receiver. Any other start request stops the service.
        if ((intent != null) && (intent.action == "STOP_SERVICE")) {
            stopSelf()
            MainActivity.setUpdatedData(ERROR, "quit")

        } else if ((udpGpsManager == null) && !UDPGPSStartProc.serviceStarted) {
            if (notification == null)
                notification = notificationCreate(this)

            startForeground(R.string.app_name, notification!!)

            if (handler == null) {
                handler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        // Exceptions thrown by MainActivity are swallowed here, so they do not
                        // propagate out of handleMessage on the main looper.
                        try {
                            MainActivity.setUpdatedData(msg.what, msg.obj)
                        } catch (e: Exception ) {

                        }
                    }
                }
            }

            // Without fine location the receiver is never created; the UI gets "error_quit" and
            // the service stops.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                MainActivity.setUpdatedData(ERROR, "error_quit")
                stopSelf()
            } else {
                MainActivity.setUpdatedData(LOCATION, null)
                udpGpsManager = UDPGPSManager(applicationContext, this, handler )
                UDPGPSStartProc.serviceStarted = true
            }
        } else stopSelf()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before destroy(), which only signals the worker; that thread may still be in its
        // start delay or waiting on receive.
        UDPGPSStartProc.serviceStarted = false
        udpGpsManager?.destroy()
    }
}

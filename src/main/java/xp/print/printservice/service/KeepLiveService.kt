/*
 * Runs as a foreground Android service with an ongoing notification, and can shut itself down on a
 * timer. Each start cancels any pending timer. If the intent is non-null and the "keepLive"
 * preference is false, it schedules an RxJava timer that stops the service. The notification is
 * shown in either case. Tapping the notification broadcasts to the nested receiver, which stops
 * the service, and `onDestroy` disposes whatever timer is still pending.
 */
package xp.print.printservice.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationCompat
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import xp.print.printservice.R
import java.util.concurrent.TimeUnit

class KeepLiveService : Service() {
    private val tag: String = KeepLiveService::class.java.simpleName

    /**
     * Holds the pending stop timer, shared by the start, stop and destroy paths.
     */
    var subscription: Disposable? = null

    override fun onBind(intent: Intent?): IBinder? {
        Log.d(tag, "Service: onBind")
        // Returns a bare Binder, so a bound client gets a handle but no methods to call.
        return Binder()
    }

    override fun onCreate() {
        Log.d(tag, "Service: onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.d(tag, "Service: onDestroy")
        disposeSubscription()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "Service: onStartCommand")
        // Disposing first restarts the countdown: a second start 15 s in gives 20 more seconds
        // instead of stopping 5 s later.
        disposeSubscription()
        // With a null intent no timer is set, so the service runs until stopped.
        if (intent != null) {
            // Unless keep-alive is enabled, the service stops itself after 20 seconds
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepLive", false)) {
                subscription = Single.timer(20L, TimeUnit.SECONDS)
                    .subscribe(
                        { stopSelfAfterTimeout(it) })
            }
        }
        showForegroundNotification(this)
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun disposeSubscription() {
        subscription?.let {
            if (!it.isDisposed) {
                it.dispose()
                subscription = null
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun showForegroundNotification(context: Context) {
        val intent = Intent(this, NotificationClickReceiver::class.java)
        // A tap sends a broadcast to the receiver below rather than opening an activity.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE)

        val notification: Notification = NotificationCompat.Builder(context, "PRINTER_CHANNEL_ID")
            .setContentTitle("ESC Printer Service")
            .setContentText(getString(R.string.runing_click_close))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // On API 26 and later the channel must exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel("PRINTER_CHANNEL_ID", "PRINTER_CHANNEL_NAME", NotificationManager.IMPORTANCE_MIN)
            channel.enableLights(false)
            channel.enableVibration(false)
            val manager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        // Reusing ID 101 on each start updates the same notification instead of adding another.
        startForeground(101, notification)
    }

    /**
     * The timer's emitted value is ignored.
     */
    private fun stopSelfAfterTimeout(it: Long) {
        stopForeground(true)
        stopSelf()
    }

    class NotificationClickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("KeepLiveService", "click close service")
            // Stopping the service runs `onDestroy`, which disposes any pending timer.
            context.stopService(Intent(context, KeepLiveService::class.java))
        }
    }
}

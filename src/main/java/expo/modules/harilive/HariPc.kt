/*
 * Collects phone stats, sends Wake-on-LAN magic packets over UDP broadcast, and rings the phone on
 * the alarm stream with a stop notification. The stats come from the sticky battery broadcast,
 * from StatFs on the data directory and from ConnectivityManager. Ring state is the player, the
 * saved alarm volume and the app context, and it is changed only inside tasks posted to the main
 * looper, so start, stop and auto-stop run one after another in posting order. startRing raises
 * the alarm volume and schedules auto-stop; stopRing, or auto-stop after RING_FOR_MS, releases the
 * player, restores the volume and cancels the notification.
 */
package expo.modules.harilive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/// Everything that touches the hardware: phone stats, Wake-on-LAN magic
/// packets, and the find-my-phone ring.
object HariPc {
    /**
     * Set as the action of the intent that the notification's tap, dismiss and Stop button all
     * send to HariRingReceiver.
     */
    const val ACTION_STOP_RING = "expo.modules.harilive.STOP_RING"

    private const val RING_CHANNEL = "hari-find-phone"
    /**
     * Serves as both the notification id and the PendingIntent request code, so the cancel in
     * stopRing removes the notification that showRingNotification posted.
     */
    private const val RING_NOTIFICATION = 7280
    // Stop ringing by itself after two minutes.
    private const val RING_FOR_MS = 120_000L

    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var alarmVolume: Int? = null
    /**
     * Set by startRing so that autoStop can call stopRing later without a caller passing a
     * context.
     */
    private var appContext: Context? = null
    private val autoStop = Runnable { appContext?.let { stopRing(it) } }

    /// Snapshot of battery, storage and network. null = unknown.
    fun stats(context: Context): Map<String, Any?> {
        // A null receiver only reads the last sticky battery intent without registering anything;
        // when there is none, every battery field falls back to its sentinel.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // The temperature is in tenths of a degree, so 312 becomes 31.2; Int.MIN_VALUE marks it
        // missing while negative readings stay valid.
        val tenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val data = StatFs(Environment.getDataDirectory().path)
        // Battery is a fraction, so level 45 on scale 100 gives 0.45; charging is true for both
        // the charging and the full status.
        return mapOf(
            "battery" to if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else null,
            "charging" to if (status < 0) null else (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL),
            "temperature" to if (tenths != Int.MIN_VALUE) tenths.toDouble() / 10.0 else null,
            "storageFree" to data.availableBytes.toDouble(),
            "storageTotal" to data.totalBytes.toDouble(),
            "network" to network(context))
    }

    private fun network(context: Context): String {
        // Returns "none" when no capabilities come back for the active network, and "other" when
        // the manager is missing or a SecurityException is thrown.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "other"
        val capabilities = try {
            manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        } catch (error: SecurityException) {
            return "other"
        }
        // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transports
        // counts as "wifi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    /**
     * Accepts six two-digit hex groups split by ':' or '-', which may be mixed; for example
     * "AA-BB:CC:DD:EE:FF" parses. The returns inside the inline initializer leave macBytes itself
     * with null.
     */
    fun macBytes(mac: String): ByteArray? {
        val parts = mac.trim().split(':', '-')
        if (parts.size != 6) return null
        return ByteArray(6) { index ->
            if (parts[index].length != 2) return null
            (parts[index].toIntOrNull(16) ?: return null).toByte()
        }
    }

    /// Sends a magic packet per MAC to every given broadcast address plus the
    /// hari.wake.broadcast setting (255.255.255.255 by default), on ports 9 and 7.
    /// Throws if nothing was sent.
    fun wake(macs: List<String>, broadcasts: List<String>): Int {
        // Duplicates are removed before lookup, and names that fail to resolve are dropped
        // silently.
        val targets = (broadcasts + System.getProperty("hari.wake.broadcast", "255.255.255.255")).distinct()
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
        var sent = 0
        var lastError: Exception? = null
        DatagramSocket().use { socket ->
            socket.broadcast = true
            for (mac in macs) {
                val bytes = macBytes(mac) ?: continue
                // Six 0xFF bytes followed by the MAC repeated sixteen times make 102 bytes; (i -
                // 6) % 6 walks the MAC over and over.
                val packet = ByteArray(102) { i -> if (i < 6) 0xFF.toByte() else bytes[(i - 6) % 6] }
                // Each valid MAC goes to every target on both ports, so two MACs and two targets
                // give eight sends.
                for (address in targets) for (port in intArrayOf(9, 7)) {
                    try { socket.send(DatagramPacket(packet, packet.size, address, port)); sent++ }
                    catch (error: Exception) { lastError = error }
                }
            }
        }
        // Reached with zero sends when no MAC parsed, no target resolved or every send failed; the
        // last send error's message is used when there is one.
        if (sent == 0) throw IllegalStateException(lastError?.message ?: "No card to wake")
        return sent
    }

    fun startRing(context: Context) {
        val app = context.applicationContext
        appContext = app
        main.post {
            // Restores any saved volume first, so the volume saved next is the earlier level and
            // not the maximum left by a previous ring.
            stopPlayer(app) // a fresh command replaces whatever is ringing
            // Alarm stream at full volume; the old volume is restored on stop.
            val audio = app.getSystemService(AudioManager::class.java)
            audio?.let {
                alarmVolume = it.getStreamVolume(AudioManager.STREAM_ALARM)
                try {
                    // If this throws a SecurityException, the ring still plays at the current
                    // alarm volume.
                    it.setStreamVolume(AudioManager.STREAM_ALARM, it.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
                } catch (error: SecurityException) {
                }
            }
            // Falls back to the default ringtone when no default alarm sound is set.
            val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            runCatching {
                MediaPlayer().apply {
                    player = this // set first so a failure below can still release it
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    setDataSource(app, ringtone)
                    isLooping = true
                    prepare()
                    start()
                }
            }.onFailure { player?.release(); player = null }
            showRingNotification(app)
            // Removing the callback first means a repeated start restarts the two-minute timer
            // instead of leaving an earlier one pending.
            main.removeCallbacks(autoStop)
            main.postDelayed(autoStop, RING_FOR_MS)
        }
    }

    fun stopRing(context: Context) {
        val app = context.applicationContext
        // Posting queues this behind any start that is still pending, so a stop never runs ahead
        // of its start.
        main.post {
            main.removeCallbacks(autoStop)
            stopPlayer(app)
            app.getSystemService(NotificationManager::class.java)?.cancel(RING_NOTIFICATION)
        }
    }

    /**
     * stop() can throw when the player never reached the started state, and release() runs either
     * way. alarmVolume is cleared before the restore, so the volume is restored only once.
     */
    private fun stopPlayer(context: Context) {
        player?.let {
            try {
                it.stop()
            } catch (error: IllegalStateException) {
            }
            it.release()
        }
        player = null
        alarmVolume?.let { volume ->
            alarmVolume = null
            try {
                context.getSystemService(AudioManager::class.java)
                    ?.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0)
            } catch (error: SecurityException) {
            }
        }
    }

    private fun showRingNotification(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created once on API 26 and above; a new channel has its sound set to null
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(RING_CHANNEL) == null) {
            manager.createNotificationChannel(NotificationChannel(
                RING_CHANNEL, "Find my phone", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "When your computer rings this phone"
                setSound(null, null) // the player makes the sound, not the channel
            })
        }
        val intent = Intent(context, HariRingReceiver::class.java).setAction(ACTION_STOP_RING)
        // A single immutable PendingIntent serves for tap, swipe-away and the Stop action, so any
        // of them sends the stop broadcast.
        val pending = PendingIntent.getBroadcast(context, RING_NOTIFICATION, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, RING_CHANNEL) else Notification.Builder(context)
        val notification = builder.setSmallIcon(R.drawable.hari_live_icon)
            .setContentTitle("Your computer is ringing this phone")
            .setContentText("Tap to stop")
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setDeleteIntent(pending)
            .addAction(Notification.Action.Builder(null, "Stop", pending).build())
            .build()
        // A refused notification is ignored, and the ring keeps playing until auto-stop or
        // stopRing.
        try {
            manager.notify(RING_NOTIFICATION, notification)
        } catch (error: SecurityException) {
        }
    }
}

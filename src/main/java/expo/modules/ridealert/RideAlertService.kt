/*
 * Runs a foreground service that beeps over and over while a ride request is still pending on the
 * backend. onStartCommand accepts an intent only when its rideId equals the companion's
 * desiredRide. It then posts an ongoing notification and starts two loops on the main thread. The
 * verify loop checks the request on a single worker thread and repeats 4 seconds after each
 * positive reply. The beep loop runs every 1.7 seconds but sounds only within 12 seconds of the
 * last positive check. A generation counter, raised on every restart, finish and destroy, lets
 * late worker replies be dropped, and stopMatching ends the alert from outside.
 */
package expo.modules.ridealert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class RideAlertService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  private var tone: ToneGenerator? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var rideId = ""
  private var token = ""
  private var apiKey = ""
  private var active = false
  /**
   * Raised whenever the alert restarts or stops, so a verify reply that carries an older value is
   * ignored.
   */
  private var generation = 0
  /**
   * Elapsed-realtime time of the last positive check. It is reset to 0 on restart, so beeping
   * waits for a fresh check of the new ride.
   */
  private var verifiedAt = 0L

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Lets stopMatching reach this instance.
    running = this
    tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
    // The lock is not reference-counted, so a single release frees it however many times verify
    // acquired it.
    wakeLock =
      (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "Location:rideAlert"
      ).apply { setReferenceCounted(false) }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nextRide = intent?.getStringExtra("rideId")
    if (nextRide == null) {
      finish()
      return START_NOT_STICKY
    }
    // Start intents for any ride other than desiredRide are ignored. A service that is not yet
    // alerting stops itself, while an active one keeps its current ride.
    if (nextRide != desiredRide) {
      if (!active) finish()
      return START_NOT_STICKY
    }

    token = intent?.getStringExtra("token") ?: ""
    apiKey = intent?.getStringExtra("apiKey") ?: ""
    // For the same ride that is already alerting, only the credentials used by the next check are
    // refreshed.
    if (active && nextRide == rideId) return START_NOT_STICKY

    rideId = nextRide
    // Dropping queued callbacks and raising the generation halts both loops and any reply still
    // pending for the previous ride.
    generation += 1
    handler.removeCallbacksAndMessages(null)
    verifiedAt = 0L
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).run {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createNotificationChannel(
          NotificationChannel(
            CHANNEL,
            "Repeating ride requests",
            NotificationManager.IMPORTANCE_HIGH
          ).apply {
            description = "Beeps while an available ride is waiting. Open Location to accept or go offline."
            setSound(null, null)
          }
        )
      }
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
    val pending =
      PendingIntent.getActivity(
        this,
        0,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    @Suppress("DEPRECATION")
    val notification =
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
       else Notification.Builder(this))
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("New Location ride request")
        .setContentText("Open Location to accept. Beeping stops when the request is taken or cancelled.")
        .setContentIntent(pending)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_EVENT)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .build()

    // If startForeground throws, the service stops instead of alerting.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (_: Exception) {
      finish()
      return START_NOT_STICKY
    }

    active = true
    // The wake lock has a 10-minute timeout; verify acquires it again only once it is no longer
    // held.
    wakeLock?.acquire(10 * 60 * 1000L)
    handler.post(verify)
    // The first beep comes 300 ms after start and stays silent until verify sets verifiedAt.
    handler.postDelayed(beep, 300L)
    return START_NOT_STICKY
  }

  // Polls the backend off the main thread; a stale generation means the alert was restarted or stopped.
  private val verify = object : Runnable {
    override fun run() {
      if (!active) return
      // Values are copied on the main thread, so the worker never reads fields that a later
      // onStartCommand may change.
      val myGeneration = generation
      val ride = rideId
      val bearer = token
      val key = apiKey
      worker.execute {
        val stillPending = checkRequest(ride, bearer, key)
        handler.post {
          // For example, if a restart raised generation to 3 while a generation-2 check was
          // running, that reply is dropped here.
          if (!active || myGeneration != generation) return@post
          if (!stillPending) {
            finish()
            return@post
          }
          verifiedAt = SystemClock.elapsedRealtime()
          wakeLock?.takeIf { !it.isHeld }?.acquire(10 * 60 * 1000L)
          // The next check is scheduled only after a positive reply, so checks never overlap,
          // while a false reply ends the alert.
          handler.postDelayed(this, 4000L)
        }
      }
    }
  }

  // Beeps only when the device is in normal sound mode and the request was verified recently.
  private val beep = object : Runnable {
    override fun run() {
      if (!active) return
      val audio = getSystemService(AUDIO_SERVICE) as AudioManager
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      val channel =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.getNotificationChannel(CHANNEL) else null
      val channelEnabled =
        channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
      // For example, with verifiedAt at 100000 ms the beep sounds at 111000 but not at 112000, and
      // only in normal ringer, audio and interruption modes.
      if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
        audio.mode == AudioManager.MODE_NORMAL &&
        nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
        channelEnabled &&
        nm.areNotificationsEnabled() &&
        SystemClock.elapsedRealtime() - verifiedAt < 12000L) {
        tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
      }
      // The loop reschedules whether or not it beeped.
      handler.postDelayed(this, 1700L)
    }
  }

  /**
   * Posts {"p_ride": ride} to the backend RPC and returns true only for HTTP 200 with a trimmed
   * body of exactly "true". Any other status or any exception gives false.
   */
  private fun checkRequest(ride: String, bearer: String, key: String): Boolean {
    var connection: HttpURLConnection? = null
    return try {
      connection = URL("$backendUrl/rest/v1/rpc/location_driver_alert_state")
        .openConnection() as HttpURLConnection
      connection.apply {
        requestMethod = "POST"
        connectTimeout = 5000
        readTimeout = 5000
        setRequestProperty("Authorization", "Bearer $bearer")
        setRequestProperty("apikey", key)
        setRequestProperty("Content-Type", "application/json")
        doOutput = true
      }
      connection.outputStream.use {
        it.write(JSONObject().put("p_ride", ride).toString().toByteArray(Charsets.UTF_8))
      }
      if (connection.responseCode != 200) false
      else connection.inputStream.bufferedReader().use { it.readText().trim() == "true" }
    } catch (_: Exception) {
      false
    } finally {
      connection?.disconnect()
    }
  }

  /**
   * Stops both loops, the foreground notification and the service itself. The tone and wake lock
   * are released in onDestroy.
   */
  private fun finish() {
    active = false
    generation += 1
    handler.removeCallbacksAndMessages(null)
    tone?.stopTone()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    active = false
    generation += 1
    handler.removeCallbacksAndMessages(null)
    tone?.release()
    tone = null
    if (wakeLock?.isHeld == true) wakeLock?.release()
    token = ""
    apiKey = ""
    worker.shutdownNow()
    // The reference is cleared only if it still points to this instance.
    if (running == this) running = null
    super.onDestroy()
  }

  companion object {
    /**
     * Start intents are accepted only for this ride id.
     */
    @Volatile var desiredRide = ""
    @Volatile var backendUrl = "https://ride-backend.example"
    @Volatile private var running: RideAlertService? = null

    /**
     * An empty id matches any ride. Clearing desiredRide makes later start intents be rejected,
     * and finish is posted to the main thread.
     */
    fun stopMatching(id: String) {
      if (id.isEmpty() || id == desiredRide) desiredRide = ""
      val service = running
      if (service != null) {
        service.handler.post {
          if (id.isEmpty() || id == service.rideId) service.finish()
        }
      }
    }

    private const val NOTIFICATION_ID = 72841
    private const val CHANNEL = "ride-request-loop-v1"
  }
}

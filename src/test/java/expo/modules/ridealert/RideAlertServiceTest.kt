/*
 * Robolectric tests that drive RideAlertService against the local RideBackend server and check its
 * foreground notification, its wake lock, its polling of the backend, its beeps and its refusal of
 * starts. setUp points the service's static backendUrl and desiredRide at the server and at
 * ride-1, which it marks as pending. Each started service is recorded so that tearDown can destroy
 * it before the server closes. The check helper sets the pace of most tests, because the backend's
 * reply arrives on another thread while the main looper stays paused until the test idles it.
 */
package expo.modules.ridealert

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator
import stubs.RideBackend

@RunWith(RobolectricTestRunner::class)
class RideAlertServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val looper = shadowOf(Looper.getMainLooper())
  private val backend = RideBackend("token-1", "key")
  /**
   * Every controller built by start is kept here, so that tearDown reaches services that a test
   * never stopped.
   */
  private val controllers = mutableListOf<ServiceController<RideAlertService>>()

  @Before
  fun setUp() {
    // A device's clock is long past the 12 s that a beep needs since the last check.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
    backend.pending += "ride-1"
    RideAlertService.backendUrl = backend.url
    RideAlertService.desiredRide = "ride-1"
  }

  @After
  fun tearDown() {
    // Services are destroyed before the server stops, so none of them still polls a closed backend
    // during teardown.
    controllers.forEach { it.destroy() }
    backend.close()
  }

  /**
   * The defaults match setUp's ride and the backend's token and key. A null ride leaves the rideId
   * extra out entirely.
   */
  private fun intent(ride: String? = "ride-1", token: String = "token-1", apiKey: String = "key") =
    Intent(app, RideAlertService::class.java).apply {
      if (ride != null) putExtra("rideId", ride)
      putExtra("token", token)
      putExtra("apiKey", apiKey)
    }

  private fun start(intent: Intent = intent()) =
    Robolectric.buildService(RideAlertService::class.java).create().also {
      controllers += it
      it.send(intent)
    }

  // Delivers a start as Android does, leaving what it posts to the test's own idling.
  private fun ServiceController<RideAlertService>.send(intent: Intent) {
    get().onStartCommand(intent, 0, 1)
  }

  private val ServiceController<RideAlertService>.stopped
    get() = shadowOf(get()).isStoppedBySelf

  /**
   * This counts every tone recorded so far, so the assertions compare running totals.
   */
  private fun tones() = ShadowToneGenerator.getPlayedTones().size

  // Runs the check that falls due within [wait] ms and waits for its reply to be handled: a
  // successful check takes the wake lock again, a failed one stops the service.
  private fun check(service: ServiceController<RideAlertService>, wait: Long = 0): Boolean {
    // Releasing the lock first turns isHeld into a signal: it reads true again only after the
    // service acquires this lock anew.
    val lock = ShadowPowerManager.getLatestWakeLock()
    lock.release()
    looper.idleFor(Duration.ofMillis(wait))
    // This polls up to 500 times at 10 ms of real sleep, about 5 s in all. The HTTP reply comes
    // off the looper, and each idle runs whatever the reply posted.
    repeat(500) {
      if (lock.isHeld || service.stopped) return lock.isHeld
      Thread.sleep(10)
      looper.idle()
    }
    fail("the check got no reply")
    return false
  }

  @Test
  fun startShowsNotificationHoldsWakeLockAndBeepsOnceChecked() {
    val service = start()
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals("New Location ride request", notification.extras.getString("android.title"))
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = nm.getNotificationChannel(notification.channelId)
    assertEquals("ride-request-loop-v1", channel.id)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(check(service))
    // Once a check is confirmed, 1700 ms of looper time yields exactly one tone.
    looper.idleFor(Duration.ofMillis(1700))
    assertEquals(1, tones())
  }

  @Test
  fun checksRepeatFourSecondsAfterEachReplyAndEndTheAlertWhenNotPending() {
    val service = start()
    assertTrue(check(service))
    backend.pending.clear()
    // 3990 ms stays just short of four seconds, so the real sleep and idle deliver no new check
    // and the service keeps running. The check below then adds 10 ms to reach the fourth second,
    // and because the ride is no longer pending the service stops.
    looper.idleFor(Duration.ofMillis(3990))
    Thread.sleep(200)
    looper.idle()
    assertFalse(service.stopped)
    assertFalse(check(service, 10))
    assertTrue(shadowOf(service.get()).isForegroundStopped)

    backend.pending += "ride-1"
    // The backend answers a wrong bearer token with 401, which must stop the service like a
    // not-pending reply.
    val wrongToken = start(intent(token = "other"))
    assertFalse(check(wrongToken))
    // With the server stopped the request cannot connect, and that failure also ends the alert.
    backend.close()
    val unreachable = start()
    assertFalse(check(unreachable))
  }

  @Test
  fun beepsStaySilentUntilCheckedAndWhileTheDeviceIsMutedOrNotificationsAreOff() {
    val loopback = InetAddress.getLoopbackAddress()
    // A backend that takes the first check's request and never answers it.
    ServerSocket(0, 1, loopback).use { silent ->
      RideAlertService.backendUrl = "http://${loopback.hostAddress}:${silent.localPort}"
      start()
      looper.idle()
      silent.soTimeout = 5000
      silent.accept().use {
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals("silent before the first check's reply", 0, tones())
      }
    }
    RideAlertService.backendUrl = backend.url
    val service = start()
    assertTrue(check(service))
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Each pair mutes in one way and then restores normal state, so that only one condition is
    // active during each 1700 ms window.
    val mutes = listOf<Pair<() -> Unit, () -> Unit>>(
      { audio.ringerMode = AudioManager.RINGER_MODE_SILENT } to
        { audio.ringerMode = AudioManager.RINGER_MODE_NORMAL },
      { audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE } to
        { audio.ringerMode = AudioManager.RINGER_MODE_NORMAL },
      { nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY) } to
        { nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL) },
      { shadowOf(nm).setNotificationsEnabled(false) } to
        { shadowOf(nm).setNotificationsEnabled(true) },
    )
    for ((mute, unmute) in mutes) {
      mute()
      looper.idleFor(Duration.ofMillis(1700))
      assertEquals(0, tones())
      unmute()
    }
    // With every condition undone, the same window yields the single tone that the mutes held
    // back.
    looper.idleFor(Duration.ofMillis(1700))
    assertEquals(1, tones())
  }

  @Test
  fun startsForAnotherRideAreRefused() {
    // A start without a ride, or for a ride other than desiredRide, stops the service at once.
    assertTrue(start(intent(ride = null)).stopped)
    assertTrue(start(intent(ride = "ride-2")).stopped)

    val service = start()
    // A running service ignores a start for another ride and keeps checking ride-1.
    service.send(intent(ride = "ride-2"))
    assertFalse(service.stopped)
    assertTrue(check(service))
  }

  @Test
  fun aStartForTheAlertingRideRefreshesTheTokenWithoutRestarting() {
    val service = start()
    assertTrue(check(service))
    // From here the backend accepts only token-2, so the check 4000 ms later succeeds only if the
    // service took the token from the new intent.
    backend.token = "token-2"
    service.send(intent(token = "token-2"))
    looper.idleFor(Duration.ofMillis(1700))
    assertEquals("still verified, so no restart", 1, tones())
    assertTrue(check(service, 4000))
  }

  @Test
  fun aStartForANewDesiredRideMovesTheAlert() {
    val service = start()
    assertTrue(check(service))
    backend.pending += "ride-2"
    RideAlertService.desiredRide = "ride-2"
    service.send(intent(ride = "ride-2"))
    // With ride-1 no longer pending, a successful check shows that the service now asks about
    // ride-2.
    backend.pending -= "ride-1"
    assertTrue(check(service))
  }

  @Test
  fun stopMatchingEndsTheAlertForItsRideOrAnyRide() {
    val service = start()
    // Ending a ride the service is not alerting for leaves both the service and desiredRide as
    // they were.
    RideAlertService.stopMatching("ride-2")
    looper.idle()
    assertFalse(service.stopped)
    assertEquals("ride-1", RideAlertService.desiredRide)

    RideAlertService.stopMatching("ride-1")
    looper.idle()
    assertTrue(service.stopped)
    assertEquals("", RideAlertService.desiredRide)
    service.send(intent())
    assertTrue("a later start is refused", shadowOf(service.get()).isForegroundStopped)

    RideAlertService.desiredRide = "ride-1"
    val next = start()
    // An empty ride id ends the alert whatever ride it is for, and desiredRide is cleared as well.
    RideAlertService.stopMatching("")
    looper.idle()
    assertTrue(next.stopped)
    assertEquals("", RideAlertService.desiredRide)
  }
}

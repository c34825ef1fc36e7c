/*
 * Checks MediaPlaybackService working with the module. The fields release the harness player, take
 * a snapshot of ExoPlayer playback threads, then build the service and register its binder before
 * any test code runs. startAndBind acts as the system does by handing the module's start intent to
 * onStartCommand, and tap does the same with a notification button's intent. Notification 101 is
 * read from the shadow NotificationManager to check its title, text, icons and buttons.
 */
package com.jaldedor

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.os.Process
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class ServiceTest : PlayerHarness() {
    /** Each ExoPlayer built and not released keeps one of these threads. */
    private fun playbackThreads() = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" }.toSet()
    /**
     * player.release() runs before the snapshot, and the first test then expects exactly one
     * playback thread beyond those in this set.
     */
    private val threadsBefore = player.release().let { playbackThreads() }
    /**
     * Built in a field initializer, so the service and its binder exist before any test calls
     * startService.
     */
    private val service = createService()

    /**
     * Reads id 101, which the first test checks is the foreground notification's id.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101)

    /**
     * The buttons' icon resource names, in order; the middle one reflects the play or pause state.
     */
    private fun buttons() = notification().actions.map { app.resources.getResourceEntryName(it.getIcon().resId) }

    /** As the system does: the module's start request reaches the service's onStartCommand. */
    private fun startAndBind(subscribed: Boolean) {
        init(subscribed)
        module.startService()
        // Under Robolectric, startService only records the intent, and it is delivered below with
        // start id 1.
        val started = shadowOf(app).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, started.component!!.className)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, started.getIntExtra("android.intent.extra.FOREGROUND_SERVICE_TYPE", 0))
        service.withIntent(started).startCommand(0, 1)
        idle()
    }

    /** Taps a notification button: its PendingIntent's intent reaches onStartCommand. */
    private fun tap(title: String) {
        val action = notification().actions.single { it.title == title }
        // The PendingIntent's saved intent is delivered as start id 2.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
    }

    @Test
    fun theServiceRunsInTheForegroundAndShowsThePlayingTrack() {
        // Only the shared player was built.
        assertEquals(1, (playbackThreads() - threadsBefore).size)
        assertEquals("com.jaldedor", app.packageName)
        val declared = app.packageManager.getServiceInfo(ComponentName(app, MediaPlaybackService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, declared.foregroundServiceType)
        val icons = mapOf(R.drawable.ic_notification to "ic_notification", R.drawable.ic_play to "ic_play",
            R.drawable.ic_pause to "ic_pause", R.drawable.ic_previous to "ic_previous", R.drawable.ic_next to "ic_next")
        // Each icon must resolve both to its entry name and to a drawable, because the
        // notification refers to them by id.
        for ((icon, name) in icons) {
            assertEquals(name, app.resources.getResourceEntryName(icon))
            assertNotNull(app.getDrawable(icon))
        }
        startAndBind(subscribed = true)
        assertEquals(101, shadowOf(service.get()).lastForegroundNotificationId)
        assertFalse(shadowOf(service.get()).isForegroundStopped)
        assertEquals("ic_notification", app.resources.getResourceEntryName(notification().smallIcon.resId))
        assertEquals(listOf("ic_previous", "ic_play", "ic_next"), buttons())

        module.addList(list(track("a", wav(4))), false)
        module.play(0)
        waitFor { loadedIds().size == 1 }
        assertEquals("Title a", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text joins albumName and category with a dash; the harness track gives Album and
        // Music.
        assertEquals("Album - Music", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        module.pause()
        idle()
        // Pause and resume swap the middle icon between ic_play and ic_pause; resume is allowed
        // here because the service was started as a subscriber.
        assertEquals("ic_play", buttons()[1])
        module.resume()
        idle()
        assertEquals("ic_pause", buttons()[1])
    }

    @Test
    fun notificationButtonsReachTheModule() {
        startAndBind(subscribed = false)
        module.addList(list(track("a"), track("b"), track("c")), true)
        module.play(0)
        waitFor { loadedIds().size == 1 }
        // Next from a gives b, and Previous from b gives a, the same results the module's own next
        // and previous give.
        tap("Next")
        waitFor { loadedIds().size == 2 }
        tap("Previous")
        waitFor { loadedIds().size == 3 }
        assertEquals(listOf("a", "b", "a"), loadedIds())

        // Play goes through the module's resume, so a non-subscriber is refused.
        tap("Play/Pause")
        idle()
        assertEquals(listOf("Resume not allowed. Subscription required or track is not freemium."), emitted("onError"))
        assertFalse(player.playWhenReady)
    }

    @Test
    fun whenTheServiceStopsThePlayerIsReleasedAndInitializePlayerWorksAgain() {
        startAndBind(subscribed = true)
        val released = player
        // onTaskRemoved ends the foreground state and makes the module unbind, and the shared
        // player is released, so reading player builds another.
        service.get().onTaskRemoved(null)
        idle()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        // The module is told: it drops its player and unbinds.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertNotSame(released, player)
        // The system destroys the stopped service; the app's process lives on.
        service.destroy()
        // Destroying the service leaves the process alive, so a later initializePlayer can play
        // again in the same process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        // A fresh init after the teardown plays a 2-second track to the end of the list.
        init(subscribed = true)
        module.addList(list(track("a")), false)
        module.play(0)
        waitFor { emitted("onPlaylistEnded").isNotEmpty() }
        assertEquals(2.0, (emitted("onTrackLoaded").single() as ReadableMap).getDouble("duration"), 0.01)
    }
}

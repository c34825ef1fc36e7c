/*
 * Drives ExoPlayerModule end to end under Robolectric, feeding it tracks from the tracks system
 * property and printing every event, promise result and notification. The module is built through
 * ExoPlayerPackage around a ReactApplicationContext whose emitter prints and records each event
 * name. The service's binder is registered so that binding reaches the service created here. The
 * steps run in a fixed order: initialize, start the service, add the list, then play and control
 * it. Each step is followed by waitFor, so main-looper work and ExoPlayer's loading thread can
 * catch up.
 */
package com.jaldedor.example

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.Player
import com.jaldedor.ExoPlayerModule
import com.jaldedor.ExoPlayerPackage
import com.jaldedor.MediaPlaybackService
import com.jaldedor.PlayerManager

import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the tracks named in -Dtracks (comma-separated file paths or URLs) through the module as a
 * React Native app would, with Robolectric as Android. It prints every event, every promise result
 * and the notification that the service shows.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    /**
     * Event names in arrival order; the waits below check membership or counts, so an event seen
     * earlier still counts later.
     */
    private val events = mutableListOf<String>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The JS side: it hears every event the module emits.
        val js = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            println("event $name: $data")
            events += name
        }
        val module = ExoPlayerPackage().createNativeModules(ReactApplicationContext(app, js)).single() as ExoPlayerModule
        // Android's part: it creates the service and hands its binder to bindService.
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create()
        // Registers the binder so that a bindService for this component is answered with the
        // service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlaybackService::class.java), service.get().onBind(Intent()))
        val printer = object : Promise {
            override fun resolve(value: Any?) = println("promise resolved: $value")
            override fun reject(code: String, message: String) = println("promise rejected: $code $message")
            override fun reject(code: String, message: String, throwable: Throwable) = reject(code, message)
        }

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun printNotification() {
            val foreground = shadowOf(service.get())
            // Looks up the notification by the id last passed to startForeground on the service.
            val notification = notifications.getNotification(foreground.lastForegroundNotificationId)
            val extras = notification.extras
            println("notification ${foreground.lastForegroundNotificationId} (foreground: ${!foreground.isForegroundStopped}): " +
                "${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")}" +
                ", icon ${app.resources.getResourceEntryName(notification.smallIcon.resId)}, buttons " +
                notification.actions.joinToString { "${it.title} (${app.resources.getResourceEntryName(it.getIcon().resId)})" })
        }

        module.initializePlayer(map("bearerToken" to "example", "subscribed" to false))
        waitFor { true }
        module.startService()
        // Robolectric only records startService intents; this delivers the recorded intent to the
        // service with flags 0 and start id 1.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        waitFor { true }
        printNotification()

        val tracks = Arguments.createArray()
        // With no tracks property, the default empty string splits into one blank entry, which the
        // filter drops, so an empty list is added. Each entry's file name serves as both _id and
        // title.
        System.getProperty("tracks", "").split(',').filter { it.isNotBlank() }.forEach { url ->
            val name = File(url).name
            tracks.pushMap(map("_id" to name, "title" to name, "url" to url, "albumName" to "Example",
                "category" to "Files", "isFreemium" to false, "isSecure" to false))
        }
        module.addList(tracks, false)

        println("-- play(0), next, previous: the tracks wait paused for a non-subscriber")
        for (step in listOf({ module.play(0) }, module::next, module::previous)) {
            // Counting onTrackLoaded before each step and waiting for the count to grow makes sure
            // each step's load is seen before the next step runs.
            val loaded = events.count { it == "onTrackLoaded" }
            step()
            waitFor { events.count { it == "onTrackLoaded" } > loaded }
        }
        println("-- pause, skipToDuration(1), resume as a non-subscriber")
        module.pause()
        module.skipToDuration(1.0)
        // Goes through PlayerManager, which returns the shared player or builds a new one if it
        // was released.
        waitFor { PlayerManager.getPlayerInstance(app).playbackState == Player.STATE_READY }
        module.resume()
        // Returns as soon as any onError has ever been recorded, not only one that follows resume.
        waitFor { "onError" in events }
        printNotification()
        println("-- updatePlayer(subscribed), resume: plays to the end of the list")
        module.updatePlayer(map("bearerToken" to "example", "subscribed" to true))
        module.resume()
        waitFor { "onProgress" in events }
        printNotification()
        waitFor { "onPlaylistEnded" in events }
        module.getCurrentTrack(printer)
        module.getList(printer)

        printNotification()
        module.stopService()
        module.onCatalystInstanceDestroy()
    }

    private fun map(vararg entries: Pair<String, Any>): WritableMap = Arguments.createMap().apply {
        for ((key, value) in entries) {
            // Booleans stay booleans; every other value, numbers included, is stored as its
            // toString text.
            if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
        }
    }

    /** Runs the main looper until done() holds; ExoPlayer's loading thread is real, so this waits too. */
    private fun waitFor(done: () -> Boolean) {
        // Each round advances the main looper's clock by 10 ms and then sleeps 10 ms of real time,
        // so after 1000 rounds (roughly 20 seconds) it gives up and only prints.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        println("(gave up waiting)")
    }
}

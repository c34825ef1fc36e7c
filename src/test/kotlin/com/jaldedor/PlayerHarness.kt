/*
 * Gives Robolectric tests a module built through ExoPlayerPackage, whose emitted events are
 * collected in order as names with their data. Helpers build bridge maps, lists and tracks backed
 * by generated silent WAV files. Other helpers initialize the player and register a
 * MediaPlaybackService for binding. Because ExoPlayer loads on a real thread, waitFor alternates
 * looper time with real sleeps and fails the test after 1000 rounds. After each test, the shared
 * player is released and the module destroyed.
 */
package com.jaldedor

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Joins the module to its hosts as an app does: ExoPlayerPackage creates it around the
 * ReactApplicationContext stand-in, whose JS side records every event here.
 */
abstract class PlayerHarness {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own module and an empty
     * event list.
     */
    val app = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, Any?>>()
    val module = ExoPlayerPackage().createNativeModules(
        ReactApplicationContext(app, DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data })
    ).single() as ExoPlayerModule

    /**
     * Each read asks PlayerManager, so after a release the next read builds a new player; in
     * releasePlayer, a player the test already released is replaced and that new one is released.
     */
    val player get() = PlayerManager.getPlayerInstance(app)

    @After
    fun releasePlayer() {
        player.release()
        module.onCatalystInstanceDestroy()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The data of each event with this name, in order. */
    fun emitted(name: String) = events.filter { it.first == name }.map { it.second }

    /**
     * Each onTrackLoaded payload must be a ReadableMap, or the cast throws.
     */
    fun loadedIds() = emitted("onTrackLoaded").map { (it as ReadableMap).getString("_id") }

    /** Runs the main looper until done() holds; ExoPlayer's loading thread is real, so this waits too. */
    fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Numbers become doubles, nulls go through putString, and any other type fails the String
     * cast.
     */
    fun map(vararg entries: Pair<String, Any?>): WritableMap = Arguments.createMap().apply {
        for ((key, value) in entries) when (value) {
            is Boolean -> putBoolean(key, value)
            is Number -> putDouble(key, value.toDouble())
            is ReadableMap -> putMap(key, value)
            else -> putString(key, value as String?)
        }
    }

    /** A track with every key that setPlaylist requires. */
    fun track(id: String, url: String = wav(), vararg more: Pair<String, Any?>) = map(
        "artwork" to "", "_id" to id, "title" to "Title $id", "category" to "Music", "url" to url,
        "albumName" to "Album", "album" to "album-1", "type" to "audio",
        "isFreemium" to false, "isSecure" to false, "isPurchased" to false, *more
    )

    fun list(vararg tracks: ReadableMap) = Arguments.createArray().apply { tracks.forEach { pushMap(it) } }

    /**
     * Leaving tokenUrl null stores a null entitlementTokenUrl; idle then runs the main-looper
     * tasks already due.
     */
    fun init(subscribed: Boolean, tokenUrl: String? = null) {
        module.initializePlayer(map("bearerToken" to "Bearer secret", "entitlementTokenUrl" to tokenUrl,
            "licenseUrl" to "https://license.test/widevine", "subscribed" to subscribed))
        idle()
    }

    /** Android's part: creates the service and hands its binder to bindService. */
    fun createService(): ServiceController<MediaPlaybackService> =
        Robolectric.buildService(MediaPlaybackService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MediaPlaybackService::class.java), it.get().onBind(Intent()))
        }

    /**
     * Keeps the last resolved value or rejection code; messages and throwables are discarded, and
     * both fields stay null until a call arrives.
     */
    class Result : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String) { this.code = code }
        override fun reject(code: String, message: String, throwable: Throwable) { this.code = code }
    }

    companion object {
        /**
         * Caches one temp file per length, so repeated wav() calls reuse it; the files are deleted
         * when the JVM exits.
         */
        private val wavs = mutableMapOf<Int, String>()

        /** A silent 16-bit PCM mono WAV at 8 kHz. */
        fun wav(seconds: Int = 2): String = wavs.getOrPut(seconds) {
            // 8000 samples per second at 2 bytes each, so 2 seconds gives 32000 data bytes and a
            // RIFF size of 36 + 32000 = 32036.
            val data = 8000 * 2 * seconds
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            File.createTempFile("track$seconds", ".wav").apply {
                deleteOnExit()
                writeBytes(header.array() + ByteArray(data))
            }.path
        }
    }
}

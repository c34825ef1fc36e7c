/*
 * Checks the module's JS-facing behaviour through PlayerHarness. Each test first calls init to
 * choose subscriber or non-subscriber, then fills the list with addList or setPlaylist. It drives
 * play, next, previous, pause, resume and seeks, and reads back both the emitted events and the
 * shared ExoPlayer. Real WAV files from the harness let ExoPlayer report true durations, and
 * waitFor polls because loading runs on ExoPlayer's own thread. Promise results are caught with
 * Result and read as bridge maps and arrays.
 */
package com.jaldedor

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleTest : PlayerHarness() {

    /**
     * Reads the _id of each map in a resolved getList array, in list order.
     */
    private fun ids(promise: Result) = (promise.value as ReadableArray).let { list -> (0 until list.size()).map { list.getMap(it)!!.getString("_id") } }

    @Test
    fun packageCreatesTheModuleJsCallsMyPlayerWrapper() {
        assertEquals("MyPlayerWrapper", module.name)
    }

    @Test
    fun playLoadsTheTrackWithItsDurationAndReportsTheOutgoingTrack() {
        init(subscribed = false)
        module.addList(list(track("a", wav(2)), track("b", wav(3))), true)
        module.play(0)
        waitFor { loadedIds() == listOf("a") }
        // The duration is the 2-second WAV's length in seconds. lastTrack is false because index 0
        // of 2 is not the final index, and onTrackChange stays empty because no track was playing
        // before.
        val loaded = emitted("onTrackLoaded")[0] as ReadableMap
        assertEquals(2.0, loaded.getDouble("duration"), 0.01)
        assertFalse(loaded.getBoolean("lastTrack"))
        assertTrue(emitted("onTrackChange").isEmpty())

        module.play(1)
        waitFor { loadedIds() == listOf("a", "b") }
        // Moving from a to b reports the outgoing track a, and b at index 1 of 2 is the last
        // track.
        assertEquals("a", (emitted("onTrackChange").single() as ReadableMap).getString("_id"))
        assertTrue((emitted("onTrackLoaded")[1] as ReadableMap).getBoolean("lastTrack"))

        // Index 2 of a two-track list is out of range and only emits onError, so idle is enough
        // because nothing loads.
        module.play(2)
        idle()
        assertEquals(listOf("Index out of bounds: cannot play the track."), emitted("onError"))
    }

    @Test
    fun onlySubscribersAndFreemiumTracksPlayAtOnce() {
        init(subscribed = false)
        module.addList(list(track("paid"), track("free", wav(), "isFreemium" to true)), false)
        module.play(0)
        waitFor { loadedIds() == listOf("paid") }
        // The paid track loads for a non-subscriber but stays paused, while the freemium one
        // starts at once.
        assertFalse(player.playWhenReady)
        module.play(1)
        waitFor { loadedIds().size == 2 }
        assertTrue(player.playWhenReady)
    }

    @Test
    fun setPlaylistIsStrictAndAddListLenient() {
        init(subscribed = false)
        val drm = map("licenseUrl" to "https://license.test", "headers" to map("X-AxDRM-Message" to "t"), "tokenExpiry" to 5.0)
        val incomplete = map("_id" to "partial", "url" to wav(), "isFreemium" to false, "isSecure" to false)
        // setPlaylist needs every key, so the map that lacks title and the other keys throws; the
        // complete track before it is still kept.
        assertThrows(NullPointerException::class.java) {
            module.setPlaylist(list(track("full", wav(), "drmConfiguration" to drm), incomplete))
        }
        val strict = Result().also { module.getList(it) }
        assertEquals(listOf("full"), ids(strict))
        // The DRM map comes back from getList with the same licence URL, header and expiry it was
        // given.
        val listed = (strict.value as ReadableArray).getMap(0)!!.getMap("drmConfiguration")
        assertEquals("https://license.test", listed.getString("licenseUrl"))
        assertEquals("t", listed.getMap("headers").getString("X-AxDRM-Message"))
        assertEquals(5.0, listed.getDouble("tokenExpiry"), 0.0)

        // After addList with true the earlier full track is gone, and the list is partial then
        // more; the missing keys were filled with an empty title and a false isPurchased.
        module.addList(list(incomplete), true)
        module.addToList(track("more"))
        idle()
        val lenient = Result().also { module.getList(it) }
        assertEquals(listOf("partial", "more"), ids(lenient))
        val partial = (lenient.value as ReadableArray).getMap(0)!!
        assertEquals("", partial.getString("title"))
        assertFalse(partial.getBoolean("isPurchased"))

        // After resetList, getList resolves an empty array.
        module.resetList()
        idle()
        assertEquals(emptyList<String>(), ids(Result().also { module.getList(it) }))
    }

    @Test
    fun theEndOfTheListLoopsBackWhenAutoPlayIsOnAndEndsWhenOff() {
        init(subscribed = true)
        // A second initializePlayer, as an app may make: each track end is still handled once.
        init(subscribed = true)
        // Playing index 1 of two with looping on: after b ends, a loads next, so the first two
        // loads are b then a.
        module.addList(list(track("a"), track("b")), true)
        module.play(1)
        waitFor { loadedIds().take(2) == listOf("b", "a") }
        // With looping off, the next end of the list emits onPlaylistEnded with completed true and
        // b as the last track.
        module.setAutoPlayAtEnd(false)
        waitFor { emitted("onPlaylistEnded").isNotEmpty() }
        val ended = emitted("onPlaylistEnded").single() as ReadableMap
        assertTrue(ended.getBoolean("completed"))
        assertEquals("b", ended.getMap("lastTrack").getString("_id"))
    }

    @Test
    fun nextAndPreviousMoveThroughTheListAndWrap() {
        init(subscribed = false)
        module.addList(list(track("a"), track("b"), track("c")), true)
        module.play(0)
        waitFor { loadedIds().size == 1 }
        // With three tracks, previous from a wraps to c and next from c wraps to a; one more next
        // gives b.
        module.previous()
        waitFor { loadedIds().size == 2 }
        module.next()
        waitFor { loadedIds().size == 3 }
        assertEquals(listOf("a", "c", "a"), loadedIds())
        module.next()
        waitFor { loadedIds().size == 4 }
        assertEquals("b", loadedIds()[3])
    }

    @Test
    fun pauseResumeAndSkipControlPlaybackAndResumeNeedsASubscription() {
        init(subscribed = false)
        module.addList(list(track("a", wav(4))), false)
        module.play(0)
        waitFor { loadedIds().size == 1 }
        // The seek is made before the pause; once the state is READY, the position reads 1500 ms
        // even though the resume was refused.
        module.skipToDuration(1.5)
        module.pause()
        idle()
        // So far only the pause has emitted onPlaybackState, with isPlaying false.
        assertEquals(false, (emitted("onPlaybackState").single() as ReadableMap).getBoolean("isPlaying"))
        module.resume()
        idle()
        assertEquals(listOf("Resume not allowed. Subscription required or track is not freemium."), emitted("onError"))
        assertFalse(player.playWhenReady)
        waitFor { player.playbackState == Player.STATE_READY }
        assertEquals(1500L, player.currentPosition)

        // Once subscribed, resume plays on from the seek point, so the first progress report is at
        // 1.5 s or later and a second onPlaybackState reports that playback is running.
        module.updatePlayer(map("bearerToken" to "Bearer new", "subscribed" to true))
        module.resume()
        waitFor { emitted("onProgress").isNotEmpty() }
        assertEquals(true, (emitted("onPlaybackState")[1] as ReadableMap).getBoolean("isPlaying"))
        assertTrue((emitted("onProgress")[0] as ReadableMap).getDouble("currentPosition") >= 1.5)

        // After stop, play(0) loads the track again and gives a second onTrackLoaded.
        module.stop()
        module.play(0)
        waitFor { loadedIds().size == 2 }
    }

    @Test
    fun getCurrentTrackRejectsWithoutATrackAndResolvesThePlayingOne() {
        init(subscribed = false)
        // Before any track has played, the promise is rejected with ERROR_NO_TRACK instead of
        // resolved.
        val none = Result().also { module.getCurrentTrack(it) }
        assertEquals("ERROR_NO_TRACK", none.code)
        module.addList(list(track("a")), false)
        module.play(0)
        idle()
        val current = Result().also { module.getCurrentTrack(it) }
        assertEquals("a", (current.value as ReadableMap).getString("_id"))
    }
}

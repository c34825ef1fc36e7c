/*
 * Runs an entitlement token server on MockWebServer. The last segment of each request path becomes
 * the token, and a path ending in /broken answers 500. Each test passes tokenUrl through init. It
 * then checks which track ids were requested, the Authorization header sent and the DRM
 * configuration that getList shows.
 */
package com.jaldedor

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The entitlement token server runs on loopback. */
@RunWith(RobolectricTestRunner::class)
class TokenTest : PlayerHarness() {
    /**
     * GET /tokens/s1 gets {"token": "token-for-s1"}, and /tokens/broken gets a 500.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("/broken")) MockResponse().setResponseCode(500)
                else MockResponse().setBody("""{"token": "token-for-${request.path!!.substringAfterLast('/')}"}""")
        }
        start()
    }
    /**
     * The module appends the track id to this URL, as the /tokens/s1 path asserted below shows.
     */
    private val tokenUrl = server.url("/tokens").toString()

    @After
    fun stopServer() = server.shutdown()

    /**
     * The extra pairs come after isSecure, so callers can add isFreemium or a DRM map.
     */
    private fun secure(id: String, vararg more: Pair<String, Any?>) = track(id, wav(), "isSecure" to true, *more)

    /**
     * Drains every request already received without waiting; takeRequest with a zero timeout gives
     * null when none is queued, which ends the sequence.
     */
    private fun fetched() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { it.path!!.substringAfterLast('/') }.toList()

    private fun listed(): List<ReadableMap> = (Result().also { module.getList(it) }.value as ReadableArray).let { list -> (0 until list.size()).map { list.getMap(it)!! } }

    @Test
    fun playingASecureTrackFetchesItsTokenIntoTheDrmConfiguration() {
        init(subscribed = false, tokenUrl = tokenUrl)
        // updatePlayer after init replaces the bearer token, and the token request carries the new
        // one.
        module.updatePlayer(map("bearerToken" to "Bearer renewed", "subscribed" to true))
        module.setPlaylist(list(secure("s1")))
        val before = System.currentTimeMillis()
        module.play(0)
        waitFor { loadedIds() == listOf("s1") }

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/tokens/s1", request.path)
        assertEquals("Bearer renewed", request.getHeader("Authorization"))
        val drm = listed()[0].getMap("drmConfiguration")
        assertEquals("https://license.test/widevine", drm.getString("licenseUrl"))
        assertEquals("token-for-s1", drm.getMap("headers").getString("X-AxDRM-Message"))
        // The expiry is twelve hours past the fetch, in milliseconds, so it lies between the start
        // time plus 12 h and now plus 12 h.
        val twelveHours = 12 * 60 * 60 * 1000L
        assertTrue(drm.getDouble("tokenExpiry").toLong() in before + twelveHours..System.currentTimeMillis() + twelveHours)
    }

    @Test
    fun aFailedTokenFetchEmitsOnError() {
        init(subscribed = true, tokenUrl = tokenUrl)
        module.setPlaylist(list(secure("broken")))
        module.play(0)
        waitFor { emitted("onError").isNotEmpty() }
        // A 500 from the server emits this message, and the track never loads.
        assertEquals(listOf("Failed to fetch DRM token for secure track."), emitted("onError"))
        assertTrue(loadedIds().isEmpty())
    }

    @Test
    fun tokensAreFetchedOnlyForSecureTracksThatLackAValidOneForASubscriberOrFreemium() {
        val valid = map("licenseUrl" to "https://license.test", "headers" to map("X-AxDRM-Message" to "kept"),
            "tokenExpiry" to System.currentTimeMillis() + 60_000.0)
        init(subscribed = false, tokenUrl = tokenUrl)
        // Neither subscribed nor freemium: no fetch, and the track still loads, paused.
        module.setPlaylist(list(secure("paid"), secure("valid", "isFreemium" to true, "drmConfiguration" to valid)))
        module.play(0)
        module.play(1)
        waitFor { loadedIds().size == 2 }
        // valid already holds an unexpired token, and paid is neither subscribed nor freemium, so
        // neither one causes a request.
        assertEquals(emptyList<String>(), fetched())

        // addList fetches for the first three secure tracks; addToList for a secure one only.
        module.updatePlayer(map("subscribed" to true))
        module.addList(list(track("open"), secure("s1"), secure("s2"), secure("s3"), secure("s4")), true)
        module.addToList(track("open2"))
        module.addToList(secure("s5"))
        // Four configurations: three from addList and one for s5; open and open2 are not secure
        // and get none.
        waitFor { listed().count { it.getMap("drmConfiguration") != null } == 4 }
        assertEquals(setOf("s1", "s2", "s3", "s5"), fetched().toSet())
    }

    @Test
    fun prefetchForUpcomingTracksTakesTheNextTwo() {
        init(subscribed = true, tokenUrl = tokenUrl)
        module.setPlaylist(list(secure("s0"), secure("s1"), secure("s2"), secure("s3")))
        // With nothing played after setPlaylist, the two tracks after s0 are fetched, s1 and s2,
        // and neither s0 nor s3 is.
        module.prefetchTokensForUpcomingTracks()
        waitFor { listed().count { it.getMap("drmConfiguration") != null } == 2 }
        assertEquals(setOf("s1", "s2"), fetched().toSet())
    }
}

/*
 * Wraps a shared ExoPlayer as a React Native module that plays a playlist supplied from
 * JavaScript, fetches DRM tokens for secure tracks and keeps a media playback service in step.
 * initializePlayer must run first: it stores the PlayerInitConfig and attaches a state listener.
 * setPlaylist, addList or addToList then fill the playlist, and play(index) records currentIndex
 * and currentTrack before playTrack obtains any needed token and setupPlayerWithTrack builds a
 * DASH, HLS or progressive source. Most player and playlist work runs as launches on a
 * Main-dispatcher scope, so it happens in call order on the main thread. Results go back to
 * JavaScript as device events, and the service's callbacks are routed to resume, pause, next and
 * previous.
 */
package com.jaldedor

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Serves both JavaScript calls and, as the ServiceEventListener, notification controls from
 * MediaPlaybackService, so both paths reach the same playlist state.
 */
class ExoPlayerModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ServiceEventListener {
    /**
     * Comes from PlayerManager in initializePlayer and is nulled in onServiceStopped; while it is
     * null, every player call here is a safe call and does nothing.
     */
    private var player: ExoPlayer? = null
    private var playlist: MutableList<Track> = mutableListOf()
    private var currentTrack: Track? = null
    /**
     * Index into playlist of the track last passed to play. It is left unchanged when the playlist
     * is replaced, and play checks bounds before using it.
     */
    private var currentIndex: Int = 0
    /**
     * When true, finishing the last track wraps playback to index 0; when false, onPlaylistEnded
     * is emitted instead.
     */
    private var autoPlayAtEnd: Boolean = true
    /**
     * Per-track listener that emits onTrackLoaded. playTrack swaps it on every call, so only the
     * newest track reports.
     */
    private var currentListener: Player.Listener? = null 
    /**
     * Module-wide listener added in initializePlayer; it drives progress ticks and end-of-track
     * handling.
     */
    private var playerListener: Player.Listener? = null
    /**
     * Every launch here is queued on the main thread in call order, which the nested launches in
     * next and previous rely on. The scope is cancelled in onCatalystInstanceDestroy.
     */
    private val moduleScope = CoroutineScope(Dispatchers.Main)
    private var mService: MediaPlaybackService? = null
    private var isBound: Boolean = false
    /**
     * updatePlayer, resume, setupPlayerWithTrack and prefetchDRMTokens read this, so calling them
     * before initializePlayer throws UninitializedPropertyAccessException.
     */
    private lateinit var playerInitConfig: PlayerInitConfig
    /**
     * ExoPlayer can reach STATE_READY again after a seek or rebuffer. This flag limits
     * onTrackLoaded to the first READY after each playTrack.
     */
    private var isNewTrackLoading: Boolean = false

    private val serviceConnection = object : ServiceConnection {
        // The cast to LocalBinder requires the service to run in this process. Registering as a
        // listener here means callbacks only arrive once binding completes.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MediaPlaybackService.LocalBinder
            mService = binder.getService()
            mService?.addListener(this@ExoPlayerModule)
            isBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mService?.removeListener(this@ExoPlayerModule)
            isBound = false
            mService = null
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. isBound becomes true only later,
     * asynchronously, in onServiceConnected.
     */
    @ReactMethod
    fun bindService() {
        val intent = Intent(context, MediaPlaybackService::class.java)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    @ReactMethod
    fun unbindService() {
        // The isBound guard keeps unbindService from being called for a connection that never
        // completed.
        if (isBound) {
            context.unbindService(serviceConnection)
            isBound = false
            mService = null
        }
    }

    @ReactMethod
    fun startService() {
        val intent = Intent(context, MediaPlaybackService::class.java)
        if (!isServiceRunning(MediaPlaybackService::class.java)){
            // Set on the service's companion before start, so the service can reach this module
            // even before binding completes.
            MediaPlaybackService.listener = this
            // From Android O, a service started with startForegroundService must promote itself
            // with startForeground shortly after. The extra passes the media-playback type along.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(
                        "android.intent.extra.FOREGROUND_SERVICE_TYPE",
                        FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            bindService()
        }
    }

    /**
     * Matches purely on the fully qualified class name among the services ActivityManager reports
     * as running.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    @ReactMethod
    fun stopService() {
        Log.d("ExoPlayer", "UNBINDING FGS")
        unbindService()
        val intent = Intent(context, MediaPlaybackService::class.java)
        context.stopService(intent)
    }

    @ReactMethod
    fun initializePlayer(
            config: ReadableMap
    ) {
        playerInitConfig =
                PlayerInitConfig(
                        bearerToken = config.getString("bearerToken"),
                        entitlementTokenUrl = config.getString("entitlementTokenUrl"),
                        licenseUrl = config.getString("licenseUrl"),
                        subscribed = config.getBoolean("subscribed")
                )

        moduleScope.launch {
            // Tears down any running service before the listener is reattached to the shared
            // player.
            stopService() 
            // Only one state listener is attached at a time, so a track end is handled once.
            playerListener?.let { player?.removeListener(it) }
            // Returns the shared instance, so listeners added here survive after this module goes
            // away unless removed.
            player =
                    PlayerManager.getPlayerInstance(
                            context
                    )   

            playerListener =
                    object : Player.Listener {
                        // Ready and playing starts the one-second progress ticks; ready but paused
                        // stops them. Ended advances through handleTrackEnd before the ticks stop.
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_READY -> {
                                    if (playWhenReady) {
                                        startProgressUpdates()
                                    } else {
                                        stopProgressUpdates()
                                    }
                                }
                                Player.STATE_ENDED -> {
                                    handleTrackEnd()
                                    stopProgressUpdates() 
                                }
                            }
                        }
                    }
            // The !! cannot fail here because playerListener was assigned just above.
            player?.addListener(playerListener!!)

            Log.d("ExoPlayerModule", "Player initialized with config: subscribed=${playerInitConfig.subscribed}")
        }
    }
    @ReactMethod
    fun updatePlayer(
        config: ReadableMap
    ) {
        playerInitConfig = playerInitConfig.copy(
            bearerToken = config.getString("bearerToken"),
            subscribed = config.getBoolean("subscribed")
        )
    }

    private fun handleTrackChange() {
        next()
    }

    @ReactMethod
    fun setAutoPlayAtEnd(autoPlayAtEnd: Boolean) {
        this.autoPlayAtEnd = autoPlayAtEnd
    }

    /**
     * Emits completed=true plus lastTrack when a current track exists; lastTrack is omitted when
     * currentTrack is null.
     */
    private fun emitPlaylistEnded() {
        val params = Arguments.createMap().apply {
            putBoolean("completed", true) 
            currentTrack?.let {
                putMap("lastTrack", trackToWritableMap(it))  
            }
        }
        emitEvent("onPlaylistEnded", params)
    }

    private fun handleTrackEnd() {
        // For a 3-track list at index 2 with autoPlayAtEnd false, this emits onPlaylistEnded and
        // the branch below only logs. With autoPlayAtEnd true, play(0) restarts. At index 0,
        // next() moves to index 1. On an empty list, play(0) runs and emits the out-of-bounds
        // onError.
        if (currentIndex == playlist.size - 1 && !autoPlayAtEnd) {
            emitPlaylistEnded()
        }
        if (currentIndex + 1 < playlist.size) {
            next()
        } else if (autoPlayAtEnd) {
            play(0)
        } else {
            Log.d("ExoPlayerModule", "Reached the end of the playlist and autoPlayAtEnd is false.")
        }
    }

    private fun handlePlaybackStateChange(state: Int, playWhenReady: Boolean) {
        val eventParams = Arguments.createMap().apply {
            // pause passes false, so it always reports not playing. resume passes true, so it
            // reports playing only if the player is already READY.
            putBoolean("isPlaying", playWhenReady && state == Player.STATE_READY)
        }
        emitEvent("onPlaybackState", eventParams)
    }

    @ReactMethod
    fun setPlaylist(tracks: ReadableArray) {
        playlist.clear()
        for (i in 0 until tracks.size()) {
            val trackMap = tracks.getMap(i)!!
            val drmMap = trackMap.getMap("drmConfiguration")

            val drmConfiguration =
                    drmMap?.let {
                        DRMConfiguration(
                                licenseUrl = it.getString("licenseUrl")!!,
                                headers = it.getMap("headers")!!.toHashMap().mapValues { it.value as String },
                                tokenExpiry = it.getDouble("tokenExpiry").toLong()
                        )
                    }

            playlist.add(
                    Track(
                            artwork = trackMap.getString("artwork")!!,
                            _id = trackMap.getString("_id")!!,
                            title = trackMap.getString("title")!!,
                            category = trackMap.getString("category")!!,
                            url = trackMap.getString("url")!!,
                            albumName = trackMap.getString("albumName")!!,
                            album = trackMap.getString("album")!!,
                            type = trackMap.getString("type")!!,
                            isFreemium = trackMap.getBoolean("isFreemium"),
                            isSecure = trackMap.getBoolean("isSecure"),
                            isPurchased = trackMap.getBoolean("isPurchased"),
                            drmConfiguration = drmConfiguration
                    )
            )
        }
    }
    /**
     * Event payload form of a track; it deliberately carries no drmConfiguration, so license
     * headers are not sent in events.
     */
    fun trackToWritableMap(track: Track): WritableMap {
        return Arguments.createMap().apply {
            putString("artwork", track.artwork)
            putString("_id", track._id)
            putString("title", track.title)
            putString("category", track.category)
            putString("url", track.url)
            putString("albumName", track.albumName)
            putString("album", track.album)
            putString("type", track.type)
            putBoolean("isFreemium", track.isFreemium)
            putBoolean("isSecure", track.isSecure)
            putBoolean("isPurchased", track.isPurchased)
        }
    }

    private fun parseTrackFromMap(trackMap: ReadableMap): Track {
        // Lenient parser: missing strings become empty and a missing isPurchased becomes false,
        // but isFreemium and isSecure must be present. drmConfiguration is always null, so every
        // secure track parsed here needs a token fetch.
        return Track(
            artwork = trackMap.getString("artwork") ?: "", 
            _id = trackMap.getString("_id") ?: "",
            title = trackMap.getString("title") ?: "",
            category = trackMap.getString("category") ?: "",
            url = trackMap.getString("url") ?: "",
            albumName = trackMap.getString("albumName") ?: "",
            album = trackMap.getString("album") ?: "",
            type = trackMap.getString("type") ?: "",
            isFreemium = trackMap.getBoolean("isFreemium"),
            isSecure = trackMap.getBoolean("isSecure"),
            isPurchased = trackMap.hasKey("isPurchased") && trackMap.getBoolean("isPurchased"),
            drmConfiguration = null 
        )
    }

    @ReactMethod
    fun addList(tracks: ReadableArray, autoPlayAtEnd: Boolean) {
        this.autoPlayAtEnd = autoPlayAtEnd
        moduleScope.launch {
            playlist.clear()

            val newTracks = mutableListOf<Track>()

            for (i in 0 until tracks.size()) {
                val trackMap = tracks.getMap(i)!!
                val track = parseTrackFromMap(trackMap)
                newTracks.add(track)
            }

            playlist.addAll(newTracks)

            // Searches the whole list, not the tracks near currentIndex. For example, with secure
            // tracks at indices 1, 3, 4 and 6, tokens are requested for 1, 3 and 4.
            val firstThreeSecureTracks = playlist.filter { it.isSecure }.take(3)
            if (firstThreeSecureTracks.isNotEmpty()) {
                prefetchDRMTokens(firstThreeSecureTracks) {
                    Log.d("ExoPlayerModule", "Tokens prefetched for the first three secure tracks")
                }
            }
        }
    }

    @ReactMethod
    fun resetList() {
        moduleScope.launch {
            // Clears the player only if it is actually playing; a paused player keeps its loaded
            // media.
            if (player != null && player?.isPlaying == true) {
                player?.stop()
                player?.clearMediaItems()
            }
            playlist.clear()
            Log.d("ExoPlayerModule", "Playlist has been reset and cleared")
        }
    }

    @ReactMethod
    fun getList(promise: Promise) {
        try {
            val trackArray = Arguments.createArray()  
            
            for (track in playlist) {
                val trackMap = Arguments.createMap().apply {
                    putString("artwork", track.artwork)
                    putString("_id", track._id)
                    putString("title", track.title)
                    putString("category", track.category)
                    putString("url", track.url)
                    putString("albumName", track.albumName)
                    putString("album", track.album)
                    putString("type", track.type)
                    putBoolean("isFreemium", track.isFreemium)
                    putBoolean("isSecure", track.isSecure)
                    putBoolean("isPurchased", track.isPurchased)
                    // Unlike trackToWritableMap, this includes the DRM headers. A track without
                    // DRM gets an explicit null under drmConfiguration.
                    putMap("drmConfiguration", track.drmConfiguration?.let { drmToWritableMap(it) })
                }
                trackArray.pushMap(trackMap)
            }
    
            promise.resolve(trackArray)
        } catch (e: Exception) {
            promise.reject("ERROR_GET_LIST", "Failed to get track list", e)
        }
    }
    
    private fun drmToWritableMap(drmConfiguration: DRMConfiguration): WritableMap {
        return Arguments.createMap().apply {
            putString("licenseUrl", drmConfiguration.licenseUrl)
            putMap("headers", Arguments.createMap().apply {
                drmConfiguration.headers.forEach { (key, value) ->
                    putString(key, value)
                }
            })
            // Bridge maps have no long type, so epoch milliseconds travel as a double, which
            // represents them exactly at current magnitudes.
            putDouble("tokenExpiry", drmConfiguration.tokenExpiry.toDouble())
        }
    }

    @ReactMethod
    fun addToList(track: ReadableMap) {
        moduleScope.launch {
            val newTrack = parseTrackFromMap(track) 
            playlist.add(newTrack)
            if (newTrack.isSecure) {
                // Because parseTrackFromMap leaves drmConfiguration null, any secure track added
                // here always triggers a fetch.
                prefetchDRMTokens(listOf(newTrack)) {
                    Log.d("ExoPlayerModule", "Token prefetched for track: ${newTrack.title}")
                }
            }
        }
    }
    

    @ReactMethod
    fun play(index: Int) {
        moduleScope.launch {
            if (index in playlist.indices) {
                // Emitted before currentIndex and currentTrack change, so the position and
                // duration describe the outgoing track while lastTrack describes the new index.
                // For example, play(3) on a 4-track list sends lastTrack=true.
                emitTrackChange(index == playlist.size - 1)
                currentIndex = index
                val trackToPlay = playlist[index]
                currentTrack = trackToPlay
                playTrack(trackToPlay, index == playlist.size - 1)
                
            } else {
                // Unlike the other events, this sends a plain string, not a map.
                emitEvent("onError", "Index out of bounds: cannot play the track.")
            }
        }
    }

    private fun playTrack(track: Track, lastTrack: Boolean) {
        moduleScope.launch {
            try {
                if (isBound) {
                    mService?.updateMetadata(track)
                }
                // Removing the previous per-track listener first stops it from emitting
                // onTrackLoaded for this new track.
                currentListener?.let { player?.removeListener(it) }

                currentTrack = track
                isNewTrackLoading = true 
                currentListener = object : Player.Listener {
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        if (playbackState == Player.STATE_READY && isNewTrackLoading) {
                            // Converts milliseconds to seconds as a double; for example, 215500 ms
                            // becomes 215.5.
                            val duration = (player?.duration ?: 0L) / 1000.0
                            val trackWithDuration = trackToWritableMap(track).apply {
                                putDouble("duration", duration)
                                putBoolean("lastTrack", lastTrack)
                            }

                            emitEvent("onTrackLoaded", trackWithDuration)
                            isNewTrackLoading = false 
                        }
                    }
                }

                player?.addListener(currentListener!!)

                if (!track.isSecure) {
                    setupPlayerWithTrack(track)
                    return@launch
                }

                // A missing config counts as expiry 0, which forces a fetch. A config whose expiry
                // is still in the future is reused without network access.
                if ((track.drmConfiguration?.tokenExpiry ?: 0L) > System.currentTimeMillis()) {
                    setupPlayerWithTrack(track)
                } else {
                    // Suspends this coroutine until every fetch finishes, so the track is only set
                    // up once the token is in place.
                    val tokenFetchSuccess = prefetchDRMTokens(listOf(track))

                    if (tokenFetchSuccess) {
                        setupPlayerWithTrack(track)
                    } else {
                        emitEvent("onError", "Failed to fetch DRM token for secure track.")
                    }
                }
            } catch (e: Exception) {
                Log.e("ExoPlayerModule", "Error playing track: ${e.localizedMessage}")
                emitEvent("onError", "Error playing track: ${e.localizedMessage}")
            }
        }
    }

    private fun setupPlayerWithTrack(track: Track) {
        val uri = Uri.parse(track.url)
        val mediaItemBuilder = MediaItem.Builder().setUri(uri)

        val drmConfig = track.drmConfiguration
        // Local files and scheme-less paths use the default factory. Any other scheme goes over
        // HTTP with the track's DRM headers, which are therefore sent on media requests as well as
        // license requests, since the same factory is passed to the license callback.
        val dataSourceFactory: DataSource.Factory = if (uri.scheme == "file" || uri.scheme == null) {
            DefaultDataSourceFactory(context, Util.getUserAgent(context, "jaldedor"))
        } else {
            DefaultHttpDataSource.Factory().apply {
                drmConfig?.let { setDefaultRequestProperties(it.headers) }
            }
        }

        // The source type is chosen only by how the URL string ends: "x.mpd" selects DASH,
        // "x.m3u8" selects HLS, and anything else is progressive. The DRM branches come first so
        // that a DRM config is attached whenever one exists.
        val mediaSource = when {
            track.url.endsWith(".mpd") && drmConfig != null -> {
                val licenseUrl = drmConfig.licenseUrl
                val playerDRMCallback = HttpMediaDrmCallback(licenseUrl, dataSourceFactory)
                // Widevine session manager whose license requests go by HTTP to the track's
                // licenseUrl.
                val drmSessionManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(playerDRMCallback)

                DashMediaSource.Factory(DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                    .setDrmSessionManagerProvider { drmSessionManager }
                    .createMediaSource(mediaItemBuilder.build())
            }

            track.url.endsWith(".m3u8") && drmConfig != null -> {
                val licenseUrl = drmConfig.licenseUrl
                val playerDRMCallback = HttpMediaDrmCallback(licenseUrl, dataSourceFactory)
                val drmSessionManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(playerDRMCallback)

                HlsMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider { drmSessionManager }
                    .createMediaSource(mediaItemBuilder.build())
            }

            track.url.endsWith(".mpd") -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItemBuilder.build())
            track.url.endsWith(".m3u8") -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItemBuilder.build())
            else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItemBuilder.build())
        }

        player?.setMediaSource(mediaSource)
        player?.prepare()
        // Prepares in every case, but starts on its own only for subscribers or freemium tracks;
        // otherwise the track loads paused.
        player?.playWhenReady = playerInitConfig.subscribed || track.isFreemium
    }

    private fun emitTrackChange(lastTrack: Boolean) {
        currentTrack?.let { track ->
            player?.let { currentPlayer ->
                val currentDuration = (currentPlayer.currentPosition / 1000).toDouble()
                val totalDuration = (currentPlayer.duration / 1000).toDouble()
                val trackMap = trackToWritableMap(track).apply {
                    putDouble("currentDuration", currentDuration)
                    putDouble("totalDuration", totalDuration)
                    putBoolean("lastTrack", lastTrack)
                }

                emitEvent("onTrackChange", trackMap)
            }
        }
    }

    @ReactMethod
    fun next() {
        moduleScope.launch {
            if (playlist.isEmpty()) return@launch

            if (currentIndex + 1 < playlist.size) {
                play(currentIndex + 1)
            } else {
                handleTrackEnd()
            }
            // Queued after play's launch, so it reads the new currentIndex.
            moduleScope.launch { prefetchTokensForUpcomingTracks() }
        }
    }

    @ReactMethod
    fun previous() {
        moduleScope.launch {
            // Wraps backwards: from index 0 in a 5-track list it plays index 4. On an empty list
            // it computes -1, and play reports the out-of-bounds error.
            val previousIndex = if (currentIndex - 1 >= 0) currentIndex - 1 else playlist.size - 1
            play(previousIndex)
            moduleScope.launch { prefetchTokensForUpcomingTracks() }
        }
    }
    
    

    @ReactMethod
    fun getCurrentTrack(promise: Promise) {
        // Resolves right away on the bridge thread from currentTrack, with the same fields as
        // trackToWritableMap, so a queued play may not be reflected yet.
        currentTrack?.let { track ->
            val trackMap: WritableMap = Arguments.createMap()
            trackMap.putString("artwork", track.artwork)
            trackMap.putString("_id", track._id)
            trackMap.putString("title", track.title)
            trackMap.putString("category", track.category)
            trackMap.putString("url", track.url)
            trackMap.putString("albumName", track.albumName)
            trackMap.putString("album", track.album)
            trackMap.putString("type", track.type)
            trackMap.putBoolean("isFreemium", track.isFreemium)
            trackMap.putBoolean("isSecure", track.isSecure)
            trackMap.putBoolean("isPurchased", track.isPurchased)
            promise.resolve(trackMap)
        } ?: promise.reject("ERROR_NO_TRACK", "No current track available.")
    }

    @ReactMethod
    fun pause() {
        moduleScope.launch {
            player?.let { currentPlayer ->
                player?.playWhenReady = false
                // The event always reports not playing. The notification is refreshed only while
                // bound, because mService is null otherwise.
                handlePlaybackStateChange(currentPlayer.playbackState, false)
            }
            val track = currentTrack
            if (isBound && track != null) {
                mService?.updateNotification(track, false) 
            }
        }
    }

    @ReactMethod
    fun resume() {
        moduleScope.launch {
            // Uses the same gate as the auto-start in setupPlayerWithTrack, so tracks that only a
            // subscriber could start stay paused and an error is reported instead.
            if (!playerInitConfig.subscribed && currentTrack?.isFreemium != true) {
                emitEvent("onError", "Resume not allowed. Subscription required or track is not freemium.")
                return@launch
            }
            player?.let { currentPlayer ->
                handlePlaybackStateChange(currentPlayer.playbackState, true)
                player?.playWhenReady = true
            }
            val track = currentTrack
            if (isBound && track != null) {
               mService?.updateNotification(track, true) 
            }
        }
    }

    @ReactMethod
    fun stop() {
        moduleScope.launch {
            // Stops only: the shared player stays for later plays and is released when the service
            // stops.
            player?.apply {
                stop()
            }
        }
    }

    @ReactMethod
    fun skipToDuration(positionSeconds: Double) {
        moduleScope.launch {
            // Converts seconds to milliseconds; for example, 12.5 becomes 12500.
            player?.seekTo((positionSeconds * 1000).toLong())
        }
    }

    @ReactMethod
    fun prefetchTokensForUpcomingTracks() {
        val currentTime = System.currentTimeMillis()
        // 43,200,000 ms still fits in an Int, so this does not overflow.
        val twelveHoursInMillis = 12 * 60 * 60 * 1000

        val startIndex = currentIndex + 1
        val endIndex = minOf(startIndex + 2, playlist.size)

        if (startIndex > endIndex) {
            Log.e("ExoPlayerModule", "Invalid index range: startIndex($startIndex) > endIndex($endIndex)")
            return
        }

        // Selects secure tracks with no config or a token expiring within twelve hours.
        // prefetchDRMTokens then refetches only those already expired.
        val upcomingTracks = playlist.subList(startIndex, endIndex)
                .filter { it.isSecure && (it.drmConfiguration?.tokenExpiry ?: 0) <= currentTime + twelveHoursInMillis }

        if (upcomingTracks.isNotEmpty()) {
            moduleScope.launch {
                prefetchDRMTokens(upcomingTracks) {
                    Log.d("ExoPlayerModule", "Prefetched tokens for upcoming tracks")
                }
            }
        }
    }

    /**
     * Refetches only secure tracks with no config or an expired token, and only when the user is
     * subscribed or the track is freemium. Other tracks are dropped and count neither way. Fetches
     * run in parallel on the IO dispatcher. The result is true when every attempted fetch
     * succeeded, and also when none was attempted, because all on an empty list is true. An
     * exception thrown inside a fetch, such as from licenseUrl!!, is rethrown by awaitAll.
     */
    suspend fun prefetchDRMTokens(tracks: List<Track>, onComplete: (() -> Unit)? = null): Boolean {
        val twelveHoursInMillis = 12 * 60 * 60 * 1000

        val tracksNeedingTokens = tracks.filter { track ->
            track.isSecure && (track.drmConfiguration == null || track.drmConfiguration!!.tokenExpiry <= System.currentTimeMillis())
        }

        val tokenFetchResults = tracksNeedingTokens.map { track ->
            if (playerInitConfig.subscribed || track.isFreemium) {
                GlobalScope.async(Dispatchers.IO) {
                    val tokenUrl = "${playerInitConfig.entitlementTokenUrl}/${track._id}"
                    val tokenResponse = fetchDrmToken(tokenUrl, playerInitConfig.bearerToken)

                    if (tokenResponse != null) {
                        // The expiry is computed locally as twelve hours from now, not read from
                        // the response. The track is mutated in place from an IO thread.
                        val tokenExpiry = System.currentTimeMillis() + twelveHoursInMillis
                        track.drmConfiguration = DRMConfiguration(
                            licenseUrl = playerInitConfig.licenseUrl!!,
                            headers = mapOf("X-AxDRM-Message" to tokenResponse.token.toString()),
                            tokenExpiry = tokenExpiry
                        )
                        true
                    } else {
                        false
                    }
                }
            } else {
                null
            }
        }.filterNotNull().awaitAll()

        onComplete?.invoke()

        return tokenFetchResults.all { it }
    }

    /**
     * Blocking OkHttp execute, so it must run off the main thread; here it is only called from an
     * IO coroutine. The bearer token is sent verbatim as the Authorization header. Non-2xx
     * responses, I/O errors and malformed JSON (a Gson exception caught by the general catch) all
     * return null. use closes the response body.
     */
    private fun fetchDrmToken(tokenUrl: String, bearerToken: String?): TokenResponse? {
        try {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(tokenUrl)
                .apply { bearerToken?.let { addHeader("Authorization", it) } }
                .build()
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    return Gson().fromJson(responseBody, TokenResponse::class.java)
                } else {
                    Log.e("ExoPlayerModule", "HTTP Request failed: ${response.code} - ${response.message}")
                    return null
                }
            }
        } catch (e: IOException) {
            Log.e("ExoPlayerModule", "IOException during HTTP request: ${e.message}")
            return null
        } catch (e: Exception) {
            Log.e("ExoPlayerModule", "General exception during HTTP request: ${e.message}")
            return null
        }
    }

    private fun emitEvent(eventName: String, params: Any?) {
        // params is either a WritableMap or a plain String, depending on the event.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
    }
    private fun emitPlaybackState() {
        // Builds the same isPlaying flag as handlePlaybackStateChange, but reads playWhenReady
        // from the player itself. Nothing is emitted while the player is null.
        val playbackState = player?.let { currentPlayer ->
            Arguments.createMap().apply {
                putBoolean("isPlaying", currentPlayer.playWhenReady && currentPlayer.playbackState == Player.STATE_READY)
            }
        }
    
        playbackState?.let {
            emitEvent("onPlaybackState", it)
        }
    }

    /**
     * Bound to the main looper, so progress reads and the listener removal at teardown run on the
     * main thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself once a second only while playing, so it stops on its own after a pause;
     * the READY listener starts it again.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            // Check if the player is playing before updating progress
            if (player?.isPlaying == true) {
                updateProgress()
                progressHandler.postDelayed(this, 1000L)
            } else {
                Log.d("ExoPlayerModule", "Player is null or not playing.")
            }
        }
    }

    private fun startProgressUpdates() {
        progressHandler.removeCallbacks(progressRunnable) // Remove previous callbacks
        progressHandler.post(progressRunnable) // Start new updates
    }

    private fun stopProgressUpdates() {
        progressHandler.removeCallbacks(progressRunnable) 
    }

    private fun updateProgress() {
        player?.let { currentPlayer ->
            if (currentPlayer.isPlaying) {
                // Position in seconds with a fractional part; for example, 65432 ms is sent as
                // 65.432.
                val progressInSeconds = currentPlayer.currentPosition / 1000.0 
                val params = Arguments.createMap().apply {
                    putDouble("currentPosition", progressInSeconds)
                }
                emitEvent("onProgress", params)
            } else {
                Log.d("ExoPlayerModule", "Skipping onProgress emit, player is not playing.")
            }
        }
    }

    override fun getName(): String {
        // The name JavaScript uses to look up this module, independent of the class name.
        return "MyPlayerWrapper"
    }
    
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()               
        // The shared player outlives this module, so its listeners come off, on the player's thread.
        progressHandler.post { listOfNotNull(playerListener, currentListener).forEach { player?.removeListener(it) } }
        // Cancelling the scope drops any launches still queued, so none of them runs against a
        // torn-down bridge.
        moduleScope.cancel()
    }

    /**
     * Notification controls reuse the JavaScript paths, including resume's subscription gate.
     */
    override fun onPlay() {
        resume()
    }

    override fun onPause() {
        pause()
    }

    override fun onNext() {
        next()
    }

    override fun onPrevious() {
        previous()
    }

    override fun onServiceStopped() {
        // Releases the shared player and nulls it, so later player calls do nothing until
        // initializePlayer fetches an instance again; stopService then unbinds and stops the
        // service.
        moduleScope.launch {
            player?.release() 
            player = null
            stopService()
        }
        Log.d("ExoPlayerModule", "Service has been stopped and player resources cleaned.")
    }
}

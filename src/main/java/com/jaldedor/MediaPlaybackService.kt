/*
 * Runs media playback as a foreground service that keeps a media session, a media-style
 * notification and a set of registered listeners in step with an ExoPlayer taken from
 * PlayerManager. Control arrives by three routes: media-session callbacks, notification buttons
 * that restart the service with an action string and are routed through onStartCommand to
 * handleIntent, and bound clients calling updateMetadata. Each route ends in the notifyX helpers,
 * which fan out to listeners and refresh the session state and notification. Player callbacks only
 * refresh the session state. onCreate must run first because it initialises mediaSession and
 * creates the notification channel.
 */
package com.jaldedor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

class MediaPlaybackService : Service() {

    private var currentTrack: Track? = null
    private var player: ExoPlayer? = null
    private lateinit var mediaSession: MediaSessionCompat
    private val CHANNEL_ID = "media_playback_channel"
    private val NOTIFICATION_ID = 101 // Unique ID for foreground service notification

    /**
     * Listeners registered by bound clients; kept free of duplicates by addListener.
     */
    private val listeners: MutableList<ServiceEventListener> = mutableListOf()
    private val binder: LocalBinder = LocalBinder()

    /**
     * Returned to in-process clients on bind so they can call the service's public methods
     * directly on the instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MediaPlaybackService = this@MediaPlaybackService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder  // Provide LocalBinder when binding
    }

    companion object {
        /**
         * Held separately from the listeners list; of the two, only this one is told when
         * stopForegroundService runs.
         */
        var listener: ServiceEventListener? = null
    }

    fun addListener(listener: ServiceEventListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Does nothing if the listener was never added.
     */
    fun removeListener(listener: ServiceEventListener) {
        listeners.remove(listener)
    }

     /**
      * Stores the track so later play and pause requests have something to show, and pushes it to
      * the session. The ARTIST slot carries track.category, not an artist field.
      */
     fun updateMetadata(track:Track) {
        currentTrack = track
        val metadataBuilder = MediaMetadataCompat.Builder()

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.category)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.albumName)

        mediaSession.setMetadata(metadataBuilder.build())

        // The play/pause icon follows the player's live state; a null player counts as not
        // playing.
        updateNotification(track, player?.isPlaying == true)
    }

    /**
     * Reposts under the same NOTIFICATION_ID as startForeground, so the foreground notification is
     * replaced rather than a second one added.
     */
    fun updateNotification(track: Track, isPlaying: Boolean) {
        val notification = createNotification(track, isPlaying)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun notifyPlay() {
        // With no track set yet, nothing happens: listeners are not called and the session state
        // stays as it was.
        val track = getCurrentTrack() ?: return

        // The module's resume starts playback, so its subscription check applies here too.
        listeners.forEach { it.onPlay() }
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        updateNotification(track, true)
    }

    private fun notifyPause() {
        // As in notifyPlay, a missing track skips everything, including pausing the player.
        val track = getCurrentTrack() ?: return

        player?.pause()

        listeners.forEach { it.onPause() }
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        updateNotification(track, false)
    }

    /**
     * Listeners decide what "next" means; the session is marked playing at once, and the
     * notification is left unchanged until updateMetadata supplies the new track.
     */
    private fun notifyNext() {
        listeners.forEach { it.onNext() }
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
    }

    private fun notifyPrevious() {
        listeners.forEach { it.onPrevious() }
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
    }

    private fun notifyServiceStopped() {
        listeners.forEach { it.onServiceStopped() }
    }

    override fun onCreate() {
        super.onCreate()

        // The player comes from PlayerManager, so this service reacts to its events rather than
        // building one.
        player = PlayerManager.getPlayerInstance(context = this)

        player?.addListener(object : Player.Listener {
            // BUFFERING and IDLE leave the session state unchanged, and READY maps to playing or
            // paused depending on whether the player is actually playing at that moment.
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
                    }
                    Player.STATE_BUFFERING -> {}
                    Player.STATE_IDLE -> {}
                    Player.STATE_READY -> {
                        if(player?.isPlaying == true) {
                            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                        } else {
                            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                        }
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                } else {
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                }
            }
        })



        // Must exist before createNotification runs, since the notification embeds this session's
        // token.
        mediaSession = MediaSessionCompat(this, "MediaPlaybackService")

        mediaSession.apply {
            isActive = true
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            // Starts in PAUSED with an unknown position, advertising the same five actions that
            // updatePlaybackState always sets.
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                    .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build()
            )

            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    super.onPlay()
                    notifyPlay()
                }

                override fun onPause() {
                    super.onPause()
                    notifyPause()
                }

                override fun onSkipToNext() {
                    super.onSkipToNext()
                    notifyNext()
                }

                override fun onSkipToPrevious() {
                    super.onSkipToPrevious()
                    notifyPrevious()
                }

                // Tears the whole service down rather than just pausing.
                override fun onStop() {
                    super.onStop()
                    stopForegroundService()
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
                }
            })

        }

        // On Android O and later a notification needs its channel; onCreate runs before
        // onStartCommand, so the channel exists by the time startForeground posts.
        createNotificationChannel()

        Log.d("StartingFG", "FG INIT")
    }

    private fun createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Playback Controls",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Media playback controls"
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(track: Track, isPlaying: Boolean): android.app.Notification {
        // The button offers the opposite of the current state: while playing it sends ACTION_PAUSE
        // with the pause icon, otherwise ACTION_PLAY with the play icon.
        val playPauseAction = if (isPlaying) "ACTION_PAUSE" else "ACTION_PLAY"
        val playPauseIcon = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play

        // The distinct request codes 1, 2 and 3 keep the three PendingIntents apart, so
        // FLAG_UPDATE_CURRENT on one never overwrites another. Each one restarts this service and
        // lands in onStartCommand.
        val playPauseIntent: PendingIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, MediaPlaybackService::class.java).apply { action = playPauseAction },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val nextIntent: PendingIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, MediaPlaybackService::class.java).apply { action = "ACTION_NEXT" },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val prevIntent: PendingIntent = PendingIntent.getService(
            this,
            3,
            Intent(this, MediaPlaybackService::class.java).apply { action = "ACTION_PREV" },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(track.title)
            .setContentText(track.albumName + " - " + track.category)
            .setSmallIcon(R.drawable.ic_notification)
            .addAction(R.drawable.ic_previous, "Previous", prevIntent)
            .addAction(playPauseIcon, "Play/Pause", playPauseIntent)
            .addAction(R.drawable.ic_next, "Next", nextIntent)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession.sessionToken)
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)  // Set low priority
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .build()
    }

    /**
     * Runs on every start, including each notification button press, so startForeground is
     * repeated before the action is handled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("ExoPlayerLog", "onStart")

        // Before any updateMetadata call there is no track, so a Track built from empty strings,
        // false flags and null is used to build the notification.
        val track = getCurrentTrack() ?: Track("", "", "", "", "", "", "", "", false, false, false, null)
        val isPlaying = player?.isPlaying == true

        val notification = createNotification(track, isPlaying)

        startForeground(NOTIFICATION_ID, notification)

        handleIntent(intent)
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }

    private fun handleIntent(intent: Intent?) {
        Log.d("MediaPlaybackService", "Handling intent action: ${intent?.action}")

        // Play and pause are ignored when they would not change anything. For example, ACTION_PLAY
        // while the player is already playing does nothing. Unknown or null actions fall through
        // silently.
        when (intent?.action) {
            "ACTION_PLAY" -> if (player?.isPlaying != true) notifyPlay()
            "ACTION_PAUSE" -> if (player?.isPlaying == true) notifyPause()
            "ACTION_NEXT" -> notifyNext()
            "ACTION_PREV" -> notifyPrevious()
        }
    }

    private fun getCurrentTrack(): Track? {
        return currentTrack
    }

    /**
     * Only the state changes; the action set and the 1.0 speed are always the same, and the
     * position is reported as unknown.
     */
    private fun updatePlaybackState(state: Int) {
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
            )
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .build()

        mediaSession.setPlaybackState(playbackState)
    }


    /**
     * stopForeground(true) also removes the notification. After this, player is null, so later
     * player?. calls do nothing.
     */
    private fun stopForegroundService() {
        Log.d("ExoPlayer", "STOPPING FGS")
        stopForeground(true)
        player?.release()
        player = null
        mediaSession.release()
        listener?.onServiceStopped()
        stopSelf()
    }

    override fun onDestroy() {
        Log.d("ExoPlayer", "On Destroy Called")

        super.onDestroy()
        stopForegroundService()
    }

    /**
     * Swiping the app away from recents shuts playback down instead of leaving the service
     * running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForegroundService()
        stopSelf()
    }
}

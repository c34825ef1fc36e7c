package com.jaldedor

import android.content.Context

import com.google.android.exoplayer2.ExoPlayer

/**
 * Holds the one ExoPlayer that ExoPlayerModule and MediaPlaybackService share. Either side may
 * release it, so a released player is replaced by a new one on the next request.
 */
object PlayerManager {
    private var player: SharedPlayer? = null

    fun getPlayerInstance(context: Context): ExoPlayer {
        player?.takeIf { !it.released }?.let { return it }
        return SharedPlayer(ExoPlayer.Builder(context.applicationContext).build()).also { player = it }
    }

    /** Remembers whether release was called, which ExoPlayer does not expose. */
    private class SharedPlayer(private val player: ExoPlayer) : ExoPlayer by player {
        var released = false

        override fun release() {
            released = true
            player.release()
        }
    }
}

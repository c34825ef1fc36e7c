/*
 * Callbacks the playback service invokes for play, pause, skip and stop events.
 */
package com.jaldedor

interface ServiceEventListener {
    fun onPause()
    fun onPlay()
    fun onNext()
    fun onPrevious()
    fun onServiceStopped()
}

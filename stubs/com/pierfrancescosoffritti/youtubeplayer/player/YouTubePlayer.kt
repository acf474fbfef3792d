// Stand-in for the YouTube player API (com.pierfrancescosoffritti.youtubeplayer.player), which no
// registry here serves. Only the members the app calls. The player is ready at once; it keeps
// the video it was asked for, and nothing is drawn or played.
package com.pierfrancescosoffritti.youtubeplayer.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.LifecycleObserver

abstract class AbstractYouTubePlayerListener {
    open fun onReady() {}
}

interface YouTubePlayerInitListener {
    fun onInitSuccess(initializedYouTubePlayer: YouTubePlayer)
}

class YouTubePlayer {
    var videoId: String? = null
        private set
    var startSeconds = 0F
        private set
    var playing = false
        private set

    fun addListener(listener: AbstractYouTubePlayerListener) = listener.onReady()

    fun loadVideo(videoId: String, startSeconds: Float) {
        this.videoId = videoId
        this.startSeconds = startSeconds
        playing = true
    }

    fun pause() {
        playing = false
    }
}

/** The player's view, which a layout can hold; it follows the lifecycle it is added to. */
class YouTubePlayerView(context: Context, attrs: AttributeSet?) : View(context, attrs), LifecycleObserver {
    var player: YouTubePlayer? = null
        private set

    fun initialize(listener: YouTubePlayerInitListener, handleNetworkEvents: Boolean) {
        player = YouTubePlayer().also { listener.onInitSuccess(it) }
    }

    fun release() {
        player?.pause()
        player = null
    }
}

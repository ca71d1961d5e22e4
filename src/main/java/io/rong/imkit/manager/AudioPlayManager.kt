/*
 * Plays one clip at a time through a shared MediaPlayer and reports start, stop and completion to
 * one listener. The listener is dropped whenever the player is released. Starting a clip stops the
 * current one first, and setPlayListener lets another owner take the callbacks while a clip plays.
 * It also reads the system audio mode.
 */
package io.rong.imkit.manager

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

class AudioPlayManager {
    private var player: MediaPlayer? = null
    private var listener: IAudioPlayListener? = null
    var playingUri: Uri? = null
        private set
    val isPlaying get() = playingUri != null

    fun startPlay(context: Context, uri: Uri, listener: IAudioPlayListener) {
        stopPlay()
        player = MediaPlayer().apply {
            setOnCompletionListener {
                // Read when the clip ends, so a listener swapped in by setPlayListener is the one
                // told.
                val completed = this@AudioPlayManager.listener
                // Released first so onComplete sees isPlaying false and can start another clip.
                releasePlayer()
                completed?.onComplete(uri)
            }
            setDataSource(context, uri)
            prepare()
            start()
        }
        playingUri = uri
        this.listener = listener
        listener.onStart(uri)
    }

    fun setPlayListener(listener: IAudioPlayListener) {
        this.listener = listener
    }

    fun stopPlay() {
        val uri = playingUri ?: return
        val stopped = listener
        releasePlayer()
        stopped?.onStop(uri)
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        playingUri = null
        listener = null
    }

    fun isInNormalMode(context: Context) = mode(context) == AudioManager.MODE_NORMAL

    fun isInVOIPMode(context: Context) = mode(context) == AudioManager.MODE_IN_COMMUNICATION

    private fun mode(context: Context) = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode

    companion object {
        private val instance = AudioPlayManager()
        fun getInstance() = instance
    }
}

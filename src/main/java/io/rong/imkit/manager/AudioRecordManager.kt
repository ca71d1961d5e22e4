/*
 * Shared singleton exposing a maximum voice duration of 60 seconds.
 */
package io.rong.imkit.manager

class AudioRecordManager {
    val maxVoiceDuration = 60 // seconds

    companion object {
        private val instance = AudioRecordManager()
        fun getInstance() = instance
    }
}

/*
 * Bus events for a listened voice message and a play request by message id.
 */
package io.rong.imkit.model

import io.rong.imlib.model.Message

class Event {
    class AudioListenedEvent(val message: Message)

    class PlayAudioEvent {
        var messageId = 0
        var continuously = false

        companion object {
            fun obtain() = PlayAudioEvent()
        }
    }
}

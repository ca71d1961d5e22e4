/*
 * Wraps a Message for the list and passes its id, direction, received status and content through.
 * It adds mutable flags for continued playback and listening.
 */
package io.rong.imkit.model

import io.rong.imlib.model.Message

class UIMessage(val message: Message) {
    var continuePlayAudio = false
    private var listening = false
    val isListening get() = listening
    val messageId get() = message.messageId
    val messageDirection get() = message.messageDirection
    val receivedStatus get() = message.receivedStatus
    val content get() = message.content

    fun setListening(listening: Boolean) {
        this.listening = listening
    }
}

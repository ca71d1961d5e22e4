// Stand-in for the RongCloud IM SDK's Message: only what the voice row reads.
package io.rong.imlib.model

class Message(val messageId: Int, val messageDirection: MessageDirection, val content: Any, val receivedStatus: ReceivedStatus) {
    enum class MessageDirection { SEND, RECEIVE }

    class ReceivedStatus(private var listened: Boolean) {
        fun isListened() = listened

        fun setListened() {
            listened = true
        }
    }
}

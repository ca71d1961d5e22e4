// Stand-in for the RongCloud IM client: keeps each message's received status on this device.
package io.rong.imlib

import io.rong.imlib.model.Message

class RongIMClient {
    val receivedStatus = HashMap<Int, Message.ReceivedStatus>()

    fun setMessageReceivedStatus(messageId: Int, status: Message.ReceivedStatus, callback: ResultCallback<Boolean>?) {
        // The callback is never called here, unlike the SDK.
        receivedStatus[messageId] = status
    }

    interface ResultCallback<T>

    companion object {
        private val instance = RongIMClient()
        fun getInstance() = instance
    }
}

// Stand-in for the RongCloud IM SDK's voice message content: the clip and its length in seconds.
package io.rong.message

import android.net.Uri

class VoiceMessage(val uri: Uri, val duration: Int)

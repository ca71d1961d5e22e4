/*
 * Renders a voice message in the chat list as a bubble whose width grows with the clip's duration,
 * with a playback animation and a transcript line beneath it. Playback goes through the
 * AudioPlayManager singleton. VoiceMessagePlayListener reacts to start, stop and completion by
 * redrawing the row through setLayout and by marking the message as listened. Transcripts are
 * cached in a LitePal table keyed by message id. setLayout reads that cache, and on a miss it
 * requests a conversion and stores the result. holder.text.tag holds the id of the message a row
 * currently shows, so late callbacks update only a row that still shows the same message.
 */
package io.rong.imkit.provider

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import io.rong.eventbus.EventBus
import io.rong.imkit.R
import io.rong.imkit.entity.VoiceText
import io.rong.imkit.manager.AudioPlayManager
import io.rong.imkit.manager.AudioRecordManager
import io.rong.imkit.manager.IAudioPlayListener
import io.rong.imkit.model.Event
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.util.IflytekHandle
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.message.VoiceMessage

import org.litepal.LitePal

@ProviderTag(messageContent = VoiceMessage::class, showReadState = true, showSummaryWithName = true)
class VoiceToTextMessageItemProvider : IContainerItemProvider.MessageProvider<VoiceMessage>() {

    /**
     * Caches the child views looked up in newView. It is stored as the root view's tag so that
     * bindView and onItemClick can get it back with a cast.
     */
    class ViewHolder {
        lateinit var left: TextView
        lateinit var right: TextView
        lateinit var img: ImageView
        lateinit var unread: ImageView
        lateinit var text: TextView
        lateinit var llContent: LinearLayout
        lateinit var flVoice: FrameLayout
    }

    override fun newView(context: Context, group: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.rc_item_voice_to_text_message, null)
        val holder = ViewHolder()
        holder.left = view.findViewById(R.id.rc_left)
        holder.right = view.findViewById(R.id.rc_right)
        holder.img = view.findViewById(R.id.rc_img)
        holder.unread = view.findViewById(R.id.rc_voice_unread)
        holder.text = view.findViewById(R.id.rc_text)
        holder.llContent = view.findViewById(R.id.rc_ll_content)
        holder.flVoice = view.findViewById(R.id.rc_fl_voice)
        // The tag must be set here, because bindView and onItemClick cast v.tag to ViewHolder.
        view.tag = holder
        return view
    }

    override fun bindView(v: View, position: Int, content: VoiceMessage, message: UIMessage) {
        val holder = v.tag as ViewHolder

        // continuePlayAudio marks this item for automatic playback. Playback starts only if this
        // uri is not already playing, so rebinding the row does not restart the clip.
        if (message.continuePlayAudio) {
            if (AudioPlayManager.getInstance().playingUri == null ||
                    AudioPlayManager.getInstance().playingUri != content.uri) {
                val isMessageListened = message.message.receivedStatus.isListened()
                AudioPlayManager.getInstance().startPlay(v.context, content.uri,
                        VoiceMessagePlayListener(v.context, message, holder, isMessageListened))
            }
        } else {
            // If this message is the one playing now, the row is drawn animated and the listener
            // is replaced, so later callbacks reach this freshly bound holder and not a stale one.
            if (AudioPlayManager.getInstance().playingUri != null &&
                    AudioPlayManager.getInstance().playingUri == content.uri) {
                setLayout(v.context, holder, message, true)

                // 进入页面后，更新监听器
                val isMessageListened = message.message.receivedStatus.isListened()
                AudioPlayManager.getInstance().setPlayListener(
                        VoiceMessagePlayListener(v.context, message, holder, isMessageListened))
            } else {
                setLayout(v.context, holder, message, false)
            }
        }
    }


    override fun getContentSummary(data: VoiceMessage?): Spannable? {
        return null
    }

    /**
     * The summary for voice messages is the fixed localized voice label, not the message content.
     */
    override fun getContentSummary(context: Context?, data: VoiceMessage?): Spannable {
        return SpannableString(context?.getString(R.string.rc_message_content_voice))
    }

    override fun onItemClick(view: View, position: Int, content: VoiceMessage?, message: UIMessage) {

        if (content != null) {
            val holder = view.tag as ViewHolder

            // Tapping the clip that is playing stops it and returns, which makes the tap a toggle.
            // Tapping a different clip stops the current one and then starts the new one.
            if (AudioPlayManager.getInstance().isPlaying) {
                if (AudioPlayManager.getInstance().playingUri == content.uri) {
                    AudioPlayManager.getInstance().stopPlay()
                    return
                } else {
                    AudioPlayManager.getInstance().stopPlay()
                }
            }

            // Playback is refused with a toast only when the device is out of normal mode and in
            // VOIP mode.
            if (!AudioPlayManager.getInstance().isInNormalMode(view.context) && AudioPlayManager.getInstance().isInVOIPMode(view.context)) {
                Toast.makeText(view.context, view.context.getString(R.string.rc_voip_occupying), Toast.LENGTH_SHORT).show()

            } else {

                // The unread dot is hidden at once, before onStart marks the message as listened.
                holder.unread.visibility = View.GONE
                val isMessageListened = message.message.receivedStatus.isListened()
                AudioPlayManager.getInstance().startPlay(view.context, content.uri,
                        VoiceMessagePlayListener(view.context, message, holder, isMessageListened))
            }
        }
    }

    private fun setLayout(context: Context, holder: ViewHolder, message: UIMessage, playing: Boolean) {

        val voiceMessage = message.content as VoiceMessage


        val density = context.resources.displayMetrics.density
        // Converts dp to px with rounding. At density 2, minWidth is 140 and maxWidth is 408.
        val minWidth = (70 * density + 0.5f).toInt() // 70dp
        val maxWidth = (204 * density + 0.5f).toInt() // 204dp
        val maxVoiceDuration = AudioRecordManager.getInstance().maxVoiceDuration
        // Integer arithmetic. With maxVoiceDuration 60 and duration 10 at density 2, the width is
        // 140 + (268 / 60 = 4) * 10 = 180 px.
        holder.img.layoutParams.width = minWidth + (maxWidth - minWidth) / maxVoiceDuration * voiceMessage.duration

        //布局位置设置
        if (message.messageDirection == Message.MessageDirection.SEND) {
            // Sent messages show the duration on the left with a trailing quote mark, so 10
            // becomes 10", and they never show the unread dot.
            holder.left.text = voiceMessage.duration.toString() + "\""
            holder.left.visibility = View.VISIBLE
            holder.right.visibility = View.GONE
            holder.unread.visibility = View.GONE
            holder.img.scaleType = ImageView.ScaleType.FIT_END
            holder.img.setBackgroundResource(R.drawable.rc_ic_bubble_right)

            // A new animation drawable is loaded on each call. When playing it is shown and
            // started; otherwise the static icon replaces it.
            val drawable = context.resources.getDrawable(R.drawable.rc_an_voice_sent) as AnimationDrawable

            if (playing) {
                holder.img.setImageDrawable(drawable)
                drawable.start()
            } else {
                holder.img.setImageDrawable(holder.img.resources.getDrawable(R.drawable.rc_ic_voice_sent))
                drawable.stop()
            }

        } else {
            holder.right.text = voiceMessage.duration.toString() + "\""
            holder.right.visibility = View.VISIBLE
            holder.left.visibility = View.GONE
            // For received messages, the unread dot stays visible until receivedStatus is marked
            // listened.
            holder.unread.visibility = if (!message.receivedStatus.isListened()) View.VISIBLE else View.GONE
            holder.img.scaleType = ImageView.ScaleType.FIT_START

            val drawable = context.resources.getDrawable(R.drawable.rc_an_voice_receive) as AnimationDrawable

            if (playing) {
                holder.img.setImageDrawable(drawable)
                drawable.start()
            } else {
                holder.img.setImageDrawable(holder.img.resources.getDrawable(R.drawable.rc_ic_voice_receive))
                drawable.stop()
            }
        }

        //voice-to-text

        val textLayoutParams = holder.text.layoutParams as LinearLayout.LayoutParams
        val flLayoutParams = holder.flVoice.layoutParams as LinearLayout.LayoutParams

        // The transcript and the voice frame are aligned to the bubble's side. A 4 dp gap sits on
        // the outer edge and a 2 dp gap on top.
        if (message.messageDirection == Message.MessageDirection.SEND) {
            textLayoutParams.gravity = Gravity.RIGHT
            textLayoutParams.setMargins(0, dip2px(context, 2), dip2px(context, 4), 0)
            flLayoutParams.gravity = Gravity.RIGHT
        } else {
            textLayoutParams.gravity = Gravity.LEFT
            textLayoutParams.setMargins(dip2px(context, 4), dip2px(context, 2), 0, 0)
            flLayoutParams.gravity = Gravity.LEFT
        }

        holder.text.layoutParams = textLayoutParams
        holder.flVoice.layoutParams = flLayoutParams


        //voice-to-text
        val messageId = message.messageId
        // Records which message this holder now shows. Every later callback compares against this
        // value.
        holder.text.tag = messageId

        // Holds the cached transcript, or null if this message has not been converted yet.
        val voiceText: VoiceText? = query(messageId)

        if (voiceText != null) {
            holder.text.text = voiceText.text
        } else {
            // Placeholder shown until the conversion callback arrives.
            holder.text.text = "..."

            val voicePath = voiceMessage.uri.path

            // voice to text
            object : IflytekHandle(voicePath, context) {
                /**
                 * Non-null words are cached even if the row has since been rebound, so later binds
                 * find them. The view is updated only while its tag still matches. A null result
                 * shows the error text, again only if the tag matches.
                 */
                override fun returnWords(words: String?) {
                    if (words != null) {


                        insert(messageId, words)

                        if (holder.text.tag == messageId) holder.text.text = words

                    } else if (holder.text.tag == messageId) {
                        holder.text.text = "转换错误"
                    }
                }
            }
        }
    }

    /**
     * Each playback gets its own listener, bound to one message and to the holder that started it.
     */
    inner class VoiceMessagePlayListener(private val context: Context, private val message: UIMessage, private val holder: ViewHolder, private val listened: Boolean) : IAudioPlayListener {

        override fun onStart(uri: Uri?) {
            // Clearing continuePlayAudio stops a later rebind from starting this clip again. The
            // listened status is then set locally, persisted through RongIMClient, redrawn, and
            // announced as an AudioListenedEvent.
            message.continuePlayAudio = false
            message.setListening(true)
            message.receivedStatus.setListened()
            RongIMClient.getInstance().setMessageReceivedStatus(message.messageId, message.receivedStatus, null)
            setLayout(context, holder, message, true)
            EventBus.getDefault().post(Event.AudioListenedEvent(message.message))
        }

        override fun onStop(uri: Uri?) {
            if (message.content is VoiceMessage) {
                message.setListening(false)
                // The tag check keeps a reused holder that now shows another message from being
                // redrawn.
                if (holder.text.tag == message.messageId) setLayout(context, holder, message, false)
            }
        }

        override fun onComplete(uri: Uri?) {
            val playEvent = Event.PlayAudioEvent.obtain()
            playEvent.messageId = message.messageId

            // Continuous playback is considered only for received messages that were actually
            // being listened to. A boolean resource decides, and if the resource is missing the
            // event keeps its default value.
            if (message.isListening && message.messageDirection == Message.MessageDirection.RECEIVE) {
                try {
                    playEvent.continuously = context.resources.getBoolean(R.bool.rc_play_audio_continuous)
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                }

            }

            // The event carrying this messageId is posted only when continuous playback is
            // enabled.
            if (playEvent.continuously) {
                EventBus.getDefault().post(playEvent)
            }

            message.setListening(false)
            if (holder.text.tag == message.messageId) setLayout(context, holder, message, false)
        }
    }

    // voice to text
    private fun dip2px(context: Context, dpValue: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Rounds to the nearest pixel. For example, 4 dp at density 1.5 gives 6.5, which becomes
        // 6.
        return (dpValue * scale + 0.5f).toInt()
    }

    private fun query(messageId: Int): VoiceText? {
        // Returns the first stored row whose messageId matches, or null if there is none.
        return LitePal.where("messageId = ?", messageId.toString()).findFirst(VoiceText::class.java)
    }

    /**
     * Saves the transcript under the message id so that query finds it on later binds.
     */
    private fun insert(messageId: Int, words: String) {
        VoiceText().apply {
            this.messageId = messageId
            text = words
        }.save()
    }

    // voice to text end

}

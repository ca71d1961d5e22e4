/*
 * Drives VoiceToTextMessageItemProvider under Robolectric with real clips. It waits for each row's
 * transcript, prints every row's state and saves a PNG of the list, then steps the main looper
 * clip by clip after the tap. onEvent turns each PlayAudioEvent into a rebind of the next
 * unlistened received row with continuePlayAudio set, which carries playback from one clip to the
 * next.
 */
package io.rong.imkit

import android.app.Activity
import android.graphics.*
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.*
import android.widget.LinearLayout
import io.rong.eventbus.EventBus
import io.rong.imkit.manager.AudioPlayManager
import io.rong.imkit.model.*
import io.rong.imkit.provider.VoiceToTextMessageItemProvider
import io.rong.imlib.model.Message
import io.rong.imlib.model.Message.MessageDirection.*
import io.rong.message.VoiceMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.*
import java.time.Duration

/** The chat screen's part: a row per WAV in -Dvoices (received and sent in turn), the first tapped, played through. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceChatExample {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())
    private val player = AudioPlayManager.getInstance()
    private val provider = VoiceToTextMessageItemProvider()
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Empty entries are dropped, so an unset property gives no rows. Each clip is registered with
     * ShadowMediaPlayer at its estimated length so playback lasts that long. Ids start at 1, and
     * the duration given is millis / 1000 rounded down.
     */
    private val messages = System.getProperty("voices", "").split(",").filter { it.isNotEmpty() }.mapIndexed { i, path ->
        val uri = Uri.fromFile(File(path))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo(millis(uri), 0))
        UIMessage(Message(i + 1, if (i % 2 == 0) RECEIVE else SEND, VoiceMessage(uri, millis(uri) / 1000), Message.ReceivedStatus(false)))
    }
    private val rows = messages.map { provider.newView(activity, list) }

    /**
     * Estimates length at 32 bytes per millisecond, the rate of 16 kHz mono 16-bit audio, header
     * included: a 320,000-byte file gives 10,000 ms.
     */
    private fun millis(uri: Uri) = (File(uri.path!!).length() / 32).toInt()

    private fun bind(i: Int) = provider.bindView(rows[i], i, messages[i].content as VoiceMessage, messages[i])

    private fun holder(i: Int) = rows[i].tag as VoiceToTextMessageItemProvider.ViewHolder

    fun onEvent(event: Event.PlayAudioEvent) {
        // Scans only rows after the finished one for a received, unlistened clip. With three
        // voices the rows are received, sent, received, so finishing #1 skips #2 and picks #3; no
        // match ends the chain.
        val next = (messages.indexOfFirst { it.messageId == event.messageId } + 1 until messages.size)
                .firstOrNull { messages[it].messageDirection == RECEIVE && !messages[it].receivedStatus.isListened() } ?: return
        messages[next].continuePlayAudio = true
        bind(next)
    }

    private fun print(title: String) {
        println("== $title; playing: ${player.playingUri?.lastPathSegment}")
        for ((i, m) in messages.withIndex()) holder(i).run {
            println("#${i + 1} ${m.messageDirection} ${if (left.visibility == View.VISIBLE) "${left.text} left" else "${right.text} right"} " +
                    "${img.layoutParams.width}px dot=${unread.visibility == View.VISIBLE} listened=${m.receivedStatus.isListened()} " +
                    "${if (img.drawable is AnimationDrawable) "playing" else "idle"}: ${text.text}")
        }
    }

    @Test
    fun run() {
        LitePal.initialize(activity)
        // Registered before the tap so the provider's PlayAudioEvents reach onEvent.
        EventBus.getDefault().register(this)
        activity.setContentView(list)
        for ((i, row) in rows.withIndex()) {
            list.addView(row)
            row.setOnClickListener { provider.onItemClick(row, i, messages[i].content as VoiceMessage, messages[i]) }
            bind(i)
        }
        // Polls up to 1200 × 50 ms, about a minute, while any row still shows the placeholder,
        // idling the main looper so posted transcripts land.
        repeat(1200) { if (rows.indices.any { holder(it).text.text == "..." }) Thread.sleep(50).also { looper.idle() } }
        print("rows")
        println("summary: " + provider.getContentSummary(activity, null))
        // Exact 480 px width and unbounded height, so the bitmap holds every row.
        list.measure(makeMeasureSpec(480, EXACTLY), UNSPECIFIED)
        list.layout(0, 0, 480, list.measuredHeight)
        val bitmap = Bitmap.createBitmap(480, list.measuredHeight, Bitmap.Config.ARGB_8888)
        list.draw(Canvas(bitmap).apply { drawColor(Color.WHITE) })
        FileOutputStream("target/voice-chat.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rows.firstOrNull()?.performClick()
        print("tapped #1")
        // Each pass advances the looper by the current clip's length so the shadow player
        // completes it. Completion leads through onEvent to the next bind and play, and the loop
        // ends once nothing is playing.
        while (player.isPlaying) {
            val uri = player.playingUri!!
            looper.idleFor(Duration.ofMillis(millis(uri).toLong()))
            print("${uri.lastPathSegment} ran out")
        }
        EventBus.getDefault().unregister(this)
    }
}

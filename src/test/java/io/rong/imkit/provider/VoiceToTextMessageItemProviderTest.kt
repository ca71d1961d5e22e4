/*
 * Tests VoiceToTextMessageItemProvider under Robolectric: layout by direction and duration,
 * summary, transcript storage and retry, tap-to-play with VOIP refusal, continuous playback and
 * rebinding a playing row. events collects everything posted on EventBus, and each test builds
 * rows with newView followed by bindView at position 0.
 */
package io.rong.imkit.provider

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import io.rong.eventbus.EventBus
import io.rong.imkit.R
import io.rong.imkit.entity.VoiceText
import io.rong.imkit.manager.AudioPlayManager
import io.rong.imkit.model.*
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.imlib.model.Message.MessageDirection.*
import io.rong.message.VoiceMessage
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceToTextMessageItemProviderTest {
    private val provider = VoiceToTextMessageItemProvider()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())
    private val player = AudioPlayManager.getInstance()
    /**
     * Every object posted to the bus, in order.
     */
    private val events = ArrayList<Any>()

    fun onEvent(event: Any) = events.add(event)

    @Before
    fun setUp() {
        LitePal.initialize(activity)
        // Every data source reports 1000 ms, so even missing files play and one second of idling
        // finishes a clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // The player is a process-wide singleton, and stopping it keeps a playing clip out of the
        // next test.
        player.stopPlay()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The default path does not exist, so its recognition fails.
     */
    private fun message(id: Int, direction: Message.MessageDirection, duration: Int = 30, path: String = "/missing/$id.wav") =
            UIMessage(Message(id, direction, VoiceMessage(Uri.fromFile(File(path)), duration), Message.ReceivedStatus(false)))

    private val UIMessage.voice get() = content as VoiceMessage

    private fun row(message: UIMessage) = provider.newView(activity, activity.findViewById(android.R.id.content)).apply {
        provider.bindView(this, 0, message.voice, message)
    }

    private fun View.holder() = tag as VoiceToTextMessageItemProvider.ViewHolder

    private fun View.click(message: UIMessage) = provider.onItemClick(this, 0, message.voice, message)

    private fun View.playing() = holder().img.drawable is AnimationDrawable

    private fun View.text() = holder().text.text.toString()

    private fun View.transcript(): String {
        // Waits up to 600 × 50 ms, 30 s, while the placeholder shows, idling the looper so the
        // posted result is delivered.
        repeat(600) { if (text() == "...") Thread.sleep(50).also { looper.idle() } }
        return text()
    }

    private fun stored(id: Int) = LitePal.where("messageId = ?", id.toString()).findFirst(VoiceText::class.java)

    @Test
    fun rowIsLaidOutBySideAndDuration() {
        fun View.state() = holder().run {
            "${if (left.visibility == View.VISIBLE) "left ${left.text}" else "right ${right.text}"} " +
                    "dot ${unread.visibility == View.VISIBLE} ${img.layoutParams.width}px ${img.scaleType} playing ${playing()}"
        }
        // A sent 10 s clip puts its label left, with no dot, 90 px wide and end-aligned. A
        // received 45 s clip puts it right, with the dot, 160 px and start-aligned.
        assertEquals("left 10\" dot false 90px FIT_END playing false", row(message(1, SEND, 10)).state())
        assertEquals("right 45\" dot true 160px FIT_START playing false", row(message(2, RECEIVE, 45)).state())
    }

    @Test
    fun summaryIsTheVoiceText() = assertEquals(activity.getString(R.string.rc_message_content_voice),
            provider.getContentSummary(activity, VoiceMessage(Uri.EMPTY, 1)).toString())

    @Test
    fun transcriptIsRecognisedAndStoredButAFailureIsRetried() {
        val message = message(3, RECEIVE, path = "/usr/share/pocketsphinx/test/data/cards/002.wav")
        val failing = message(4, RECEIVE)
        // The row is bound to the failing message and then rebound to the good one, so the asserts
        // also check that the earlier binding's result does not overwrite it.
        val view = row(failing).apply { provider.bindView(this, 0, message.voice, message) }
        assertEquals("...", view.text())
        val words = view.transcript()
        assertNotEquals("转换错误", words)
        assertEquals(words, stored(3)!!.text)
        // A row bound later shows the stored text at once, with no placeholder.
        assertEquals(words, row(message).text())

        // A failure shows the failure text but is not stored, and a fresh bind shows the
        // placeholder again.
        assertEquals("转换错误", row(failing).transcript())
        assertNull(stored(4))
        assertEquals("...", row(failing).text())
    }

    @Test
    fun tapPlaysAndMarksListenedSecondTapStopsAndAVoipCallRefuses() {
        val message = message(5, RECEIVE)
        val view = row(message)
        // The first tap starts the animation, marks the clip listened locally and in RongIMClient,
        // hides the dot and posts exactly one AudioListenedEvent. The second tap stops it.
        view.click(message)
        assertTrue(view.playing() && message.receivedStatus.isListened() && view.holder().unread.visibility == View.GONE)
        assertTrue(RongIMClient.getInstance().receivedStatus[5]!!.isListened())
        assertEquals(message.message, (events.single() as Event.AudioListenedEvent).message)
        view.click(message)
        assertFalse(view.playing() || player.isPlaying)

        // In-communication mode makes the tap show the VOIP toast, leaving the clip unplayed and
        // its dot shown.
        activity.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_COMMUNICATION
        val refused = message(6, RECEIVE)
        val refusedView = row(refused).apply { click(refused) }
        assertEquals(activity.getString(R.string.rc_voip_occupying), ShadowToast.getTextOfLatestToast())
        assertFalse(player.isPlaying || refusedView.holder().unread.visibility == View.GONE)
    }

    @Test
    fun completionAsksForTheNextReceivedClipWhichBindStarts() {
        val (first, next, sent) = listOf(message(7, RECEIVE), message(8, RECEIVE), message(9, SEND))
        val firstView = row(first)
        val nextView = row(next)
        firstView.click(first)
        // One second runs the 1000 ms clip out, and the provider then posts a continuous
        // PlayAudioEvent for id 7.
        looper.idleFor(Duration.ofSeconds(1))
        val event = events.last() as Event.PlayAudioEvent
        assertTrue(event.messageId == 7 && event.continuously && !firstView.playing())
        // Plays the chat screen's part by flagging the next row and rebinding it, and bind starts
        // it and clears the flag.
        next.continuePlayAudio = true
        provider.bindView(nextView, 1, next.voice, next)
        assertTrue(nextView.playing() && !next.continuePlayAudio)
        // Both the rebound clip 8 and the tapped sent clip 9 run out after this, yet only two
        // PlayAudioEvents are expected in all.
        provider.bindView(nextView, 1, sent.voice, sent)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, nextView.holder().left.visibility)
        nextView.click(sent)
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(player.isPlaying)
        assertEquals(2, events.count { it is Event.PlayAudioEvent })
    }

    @Test
    fun rebindingAPlayingRowHandsItTheCallbacks() {
        val message = message(10, RECEIVE)
        row(message).click(message)
        val rebound = row(message)
        assertTrue(rebound.playing())
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(rebound.playing())
    }
}

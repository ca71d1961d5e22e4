package io.rong.imkit.util

import android.content.Context
import android.os.Handler
import com.iflytek.cloud.SpeechRecognizer

/** Recognises the voice file off the main thread and hands the words, or null, to [returnWords] on it. */
abstract class IflytekHandle(voicePath: String?, context: Context) {
    init {
        val main = Handler(context.mainLooper)
        Thread {
            val words = SpeechRecognizer.recognize(voicePath)
            // Posted rather than called, so returnWords runs on the main thread, after
            // construction if that was on the main thread too.
            main.post { returnWords(words) }
        }.start()
    }

    abstract fun returnWords(words: String?)
}

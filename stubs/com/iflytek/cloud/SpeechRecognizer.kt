// Stand-in for the iFlytek speech service: hands the file (16 kHz mono 16-bit WAV) to Debian's pocketsphinx.
package com.iflytek.cloud

import java.io.IOException

object SpeechRecognizer {
    fun recognize(path: String?): String? {
        path ?: return null
        return try {
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", path, "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val words = process.inputStream.bufferedReader().readText().trim().replace(Regex("\\s+"), " ")
            if (process.waitFor() == 0 && words.isNotEmpty()) words else null
        } catch (e: IOException) {
            null
        }
    }
}

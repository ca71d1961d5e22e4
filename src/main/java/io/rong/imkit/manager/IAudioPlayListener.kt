/*
 * Callbacks that AudioPlayManager makes with the clip's Uri on start, stop and completion.
 */
package io.rong.imkit.manager

import android.net.Uri

interface IAudioPlayListener {
    fun onStart(uri: Uri?)
    fun onStop(uri: Uri?)
    fun onComplete(uri: Uri?)
}

/*
 * Stored row that pairs a voice message's id with its recognised text.
 */
package io.rong.imkit.entity

import org.litepal.crud.LitePalSupport

class VoiceText : LitePalSupport() {
    var messageId = 0
    var text: String? = null
}

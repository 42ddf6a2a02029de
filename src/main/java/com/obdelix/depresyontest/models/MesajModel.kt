package com.obdelix.depresyontest.models

/**
 * image_url and audio_url are exposed only as imageUrl and audioUrl.
 */
class MesajModel(
    var anonim: String? = null,
    var message: String? = null,
    var receiver: String? = null,
    var sender: String? = null,
    var yeni: String? = null,
    image_url: String? = null,
    audio_url: String? = null,
    var time: Long=0
) {
    var imageUrl = image_url
    var audioUrl = audio_url
    // The message's key in the chat, set by the screen that lists it; the record itself has none.
    var key: String? = null
}

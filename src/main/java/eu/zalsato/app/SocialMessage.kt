package eu.zalsato.app

/**
 * One message in a conversation. [image] is a data URI, if any.
 * [state] is one of STATE_SENT, STATE_SENDING or STATE_FAILED.
 */
data class SocialMessage(
    val id: Long,
    val text: String,
    val image: String?,
    val mine: Boolean,
    val at: Long,
    val state: Int = STATE_SENT,
) {
    /**
     * A blank data URI counts as no image.
     */
    val hasImage: Boolean get() = !image.isNullOrBlank()
    /**
     * Case-sensitive check on the data URI's MIME prefix only.
     */
    val isGif: Boolean get() = image?.startsWith("data:image/gif") == true

    companion object {
        const val STATE_SENT = 0
        const val STATE_SENDING = 1
        const val STATE_FAILED = 2
    }
}

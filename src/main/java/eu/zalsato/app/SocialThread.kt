/*
 * A thread summary holding a user, the last text with its timestamp, a mine flag and an unread
 * count.
 */
package eu.zalsato.app

data class SocialThread(
    val id: Int,
    val username: String,
    val avatar: String?,
    val last: String,
    val lastAt: Long,
    val mine: Boolean,
    val unread: Int,
)

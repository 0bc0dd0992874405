/*
 * A friend entry with an id, a username, an optional avatar and a staff flag that defaults to
 * false.
 */
package eu.zalsato.app

data class SocialFriend(val id: Int, val username: String, val avatar: String?, val staff: Boolean = false)

/*
 * A request record that pairs a requester id with that user's username.
 */
package eu.zalsato.app

data class SocialRequest(val requesterId: Int, val username: String)

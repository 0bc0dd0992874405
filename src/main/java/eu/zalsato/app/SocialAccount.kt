/*
 * Signed-in user record; SocialStore persists it and rebuilds it only when the id is positive.
 */
package eu.zalsato.app

data class SocialAccount(val id: Int, val username: String, val email: String?)

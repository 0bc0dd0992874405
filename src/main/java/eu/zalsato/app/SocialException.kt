/*
 * An exception that carries only a message, with no cause attached.
 */
package eu.zalsato.app

class SocialException(message: String) : Exception(message)

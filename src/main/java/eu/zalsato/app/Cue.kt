/*
 * A timed text line shown from startMs to endMs.
 */
package eu.zalsato.app

data class Cue(val startMs: Long, val endMs: Long, val text: String)

/*
 * A subtitle track that pairs a file reference with its display label; StreamInfo holds a list of
 * these.
 */
package eu.zalsato.app

data class SubtitleTrack(val file: String, val label: String)

/*
 * Describes a downloadable Android build with its checksum, size, notes and minimum SDK.
 */
package eu.zalsato.app

data class AndroidRelease(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: List<String>,
    val minSdk: Int
)

package eu.zalsato.app

object UpdateFormat {
    /** Human-readable byte count - "12.4 MB". Empty for zero or negative sizes. */
    fun size(bytes: Long): String = when {
        bytes <= 0 -> ""
        // Binary units: 1,572,864 bytes gives "1.5 MB".
        bytes >= 1L shl 30 -> String.format("%.1f GB", bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 -> String.format("%.1f MB", bytes / (1L shl 20).toDouble())
        // No decimals here: 1,536 bytes rounds to "2 KB".
        bytes >= 1L shl 10 -> String.format("%.0f KB", bytes / (1L shl 10).toDouble())
        else -> "$bytes B"
    }
}

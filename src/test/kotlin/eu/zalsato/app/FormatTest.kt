/*
 * Checks both byte formatters over one shared list of sizes, running from negative through the
 * kilobyte, megabyte and gigabyte boundaries.
 */
package eu.zalsato.app

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    private val sizes = listOf(-5L, 0L, 512L, 1536L, 1_048_575L, 1_048_576L, 1_572_864L, 3_221_225_472L)

    @Test fun formatBytesTruncatesKilobytesAndKeepsADotInEveryLocale() {
        Locale.setDefault(Locale.GERMANY)
        // Example: 1536 bytes gives "1 KB" here but "2 KB" from UpdateFormat.size.
        assertEquals(listOf("0 MB", "0 MB", "0 KB", "1 KB", "1023 KB", "1.0 MB", "1.5 MB", "3.00 GB"), sizes.map(::formatBytes))
    }

    @Test fun updateSizeIsEmptyForNothingAndRoundsKilobytes() {
        Locale.setDefault(Locale.US)
        assertEquals(listOf("", "", "512 B", "2 KB", "1024 KB", "1.0 MB", "1.5 MB", "3.0 GB"), sizes.map(UpdateFormat::size))
    }
}

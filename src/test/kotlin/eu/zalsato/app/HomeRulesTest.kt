/*
 * Checks ageText's unit steps and the new-series marker on Release titles.
 */
package eu.zalsato.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the New tab and the home feed strip rest on. */
class HomeRulesTest {
    @Test
    fun ageTextRoundsDownToTheLargestWholeUnit() {
        val now = System.currentTimeMillis()
        fun ago(seconds: Long) = ageText(now - seconds * 1000)
        // A time 60 s in the future still reads "just now".
        assertEquals("just now", ageText(now + 60_000))
        assertEquals("just now", ago(59))
        assertEquals("1 min ago", ago(60))
        assertEquals("59 min ago", ago(3_599))
        assertEquals("1 h ago", ago(3_600))
        assertEquals("23 h ago", ago(86_399))
        assertEquals("1 d ago", ago(86_400))
        // 2 × 86,400 + 5 = 172,805 s, which still floors to 2 d.
        assertEquals("2 d ago", ago(2 * 86_400 + 5))
    }

    @Test
    fun newSeriesMarkerIsDetectedAndDroppedFromTheTitle() {
        // The marker is stripped whether it follows an em dash or a hyphen or leads the title;
        // each title doubles as the failure message, so a failing case names itself.
        for (title in listOf("Orbit Academy — ÚJ SOROZAT", "Orbit Academy - ÚJ SOROZAT", "ÚJ SOROZAT Orbit Academy")) {
            val release = Release(106, 1, title, 0)
            assertEquals(title, "Orbit Academy", release.cleanTitle)
            assertTrue(title, release.isNewSeries)
        }
        assertFalse(Release(106, 2, "Orbit Academy", 0).isNewSeries)
    }
}

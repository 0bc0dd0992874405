package eu.zalsato.app

import eu.zalsato.app.widget.cellsFor
import org.junit.Assert.assertEquals
import org.junit.Test

/** How many rows a widget of a given height holds: 1 under 150 dp, then 2, 3, and 4 from 300 dp. */
class WidgetCellsTest {
    @Test fun cellsForHeightBounds() {
        val heights = listOf(0f, 149.9f, 150f, 219.9f, 220f, 299.9f, 300f, 900f)
        assertEquals(listOf(1, 1, 2, 2, 3, 3, 4, 4), heights.map(::cellsFor))
    }
}

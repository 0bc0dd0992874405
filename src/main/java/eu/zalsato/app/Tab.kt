/*
 * Lists the app's tabs, each with a display label and a filled Material icon; the order of
 * declaration sets each entry's ordinal.
 */
package eu.zalsato.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberNew
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Search("Search", Icons.Filled.Search),
    /**
     * The Releases entry is labelled "New", so its label differs from its constant name.
     */
    Releases("New", Icons.Filled.FiberNew),
    Friends("Friends", Icons.Filled.Forum),
    Profile("Profile", Icons.Filled.Person),
}

/*
 * Light or dark display choices, each with a string id and a display label.
 */
package eu.zalsato.app

enum class DisplayMode(val id: String, val label: String) {
    Theme("theme", "Match theme"),
    System("system", "System"),
    Dark("dark", "Dark"),
    Light("light", "Light")
}

/*
 * Holds a mutable flag recording whether the what's-new notice has been seen.
 */
package eu.zalsato.app

data class Feature(
    var seenWhatsNew: Boolean,
)

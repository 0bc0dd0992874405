package eu.zalsato.app

/** Intro or outro skip window. */
data class SkipSegment(val start: Double, val end: Double)

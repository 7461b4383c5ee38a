/*
 * Pairs a path name and colour index with its RTT samples in milliseconds.
 */
package com.dranotia.ui

data class PathSeries(val name: String, val colorIndex: Int, val rttMs: List<Float>)

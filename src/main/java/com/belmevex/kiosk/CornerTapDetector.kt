package com.belmevex.kiosk

import kotlin.collections.ArrayDeque

/**
 * Detects the admin gesture: rapid taps inside the top-left corner.
 * Pure logic, no Android types.
 */
class CornerTapDetector(
    private val requiredTaps: Int = DEFAULT_REQUIRED_TAPS,
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    /**
     * Holds the timestamps of the taps still inside the window, oldest first.
     */
    private val timestamps = ArrayDeque<Long>()

    /** Records a valid corner tap at [nowMs]. Returns true when the gesture completes. */
    fun registerTap(nowMs: Long): Boolean {
        timestamps.addLast(nowMs)
        // Taps older than windowMs relative to the newest tap are dropped. A tap exactly windowMs
        // old still counts, because the test is >.
        while (timestamps.isNotEmpty() && nowMs - timestamps.first() > windowMs) {
            timestamps.removeFirst()
        }
        return if (timestamps.size >= requiredTaps) {
            // Clearing after a hit means the next tap starts a fresh count instead of firing
            // again.
            timestamps.clear()
            true
        } else {
            false
        }
    }

    fun reset() = timestamps.clear()

    companion object {
        const val DEFAULT_REQUIRED_TAPS = 7
        const val DEFAULT_WINDOW_MS = 3000L

        // Both bounds are inclusive, so the zone is a square of zonePx + 1 pixels on each side.
        fun isInTopLeftCorner(x: Float, y: Float, zonePx: Int): Boolean =
            x in 0f..zonePx.toFloat() && y in 0f..zonePx.toFloat()
    }
}

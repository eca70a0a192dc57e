package com.ixletor.vstb7.player.ad

const val TIME_VALUE_UNKNOWN = -1.0
const val VALUE_UNKNOWN: Int = Int.MIN_VALUE

/**
 * Maps a content time offset to its ad position.
 *
 * @param timeOffset Current Content Position.
 * @return AdContentTimePosition.
 */
fun contentTimeToAdContentTimePosition(timeOffset: Double): AdContentTimePosition {
    // These are exact matches: 0.0 is preroll, the -1.0 sentinel is postroll, and any other offset
    // is midroll.
    return if (timeOffset == 0.0) {
        AdContentTimePosition.PREROLL
    } else if (timeOffset == TIME_VALUE_UNKNOWN) {
        AdContentTimePosition.POSTROLL
    } else {
        AdContentTimePosition.MIDROLL
    }
}

/*
 * Holds a quality selection type name paired with a bitrate value.
 */
package com.ixletor

class QualitySelection(
    val qualitySelectionType: String,
    val qualityBitRate: Int,
)

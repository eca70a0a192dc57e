/*
 * Declares how callers set caption text size, either fractionally or fixed, and caption style, or
 * select user defaults for either.
 */
package com.ixletor.vstb7.player.text

interface CaptionSettingsSelector {

    fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean = false)

    fun setFixedTextSize(unit: Int, size: Float)

    fun setStyle(captionStyle: CaptionStyle)

    fun setUserDefaultTextSize()

    fun setUserDefaultStyle()
}

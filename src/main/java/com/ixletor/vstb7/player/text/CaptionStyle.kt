/*
 * Groups caption colors, edge styling and an optional typeface into one immutable value.
 */
package com.ixletor.vstb7.player.text

import android.graphics.Color
import android.graphics.Typeface

/**
 * Only the foreground and background colors have no default.
 */
class CaptionStyle(
        val foregroundColor: Int,
        val backgroundColor: Int,
        val windowColor: Int = Color.TRANSPARENT,
        val edgeType: EdgeType = EdgeType.NONE,
        val edgeColor: Int = Color.WHITE,
        val typeface: Typeface? = null
)

/*
 * Holds a subtitle font size plus background and foreground colour strings.
 */
package com.ixletor

class SubtitleStyle(
  val fontSize:Int,
  val backgroundColor: String,
  val foregroundColor: String
)

/*
 * One name and value license token whose type is "header" unless another is given.
 */
package com.ixletor.vstb7.player.drm

data class DRMLicenseToken(val type: String = "header", val name: String, val value: String)

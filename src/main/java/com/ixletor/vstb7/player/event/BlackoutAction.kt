/*
 * Makes the platform model's BlackoutAction usable under the player event package name.
 */
package com.ixletor.vstb7.player.event

typealias BlackoutAction = com.ixletor.vstb7.platform.model.BlackoutAction

/*
 * Extends Player with its composed Player and registration of suspend steps run with a Player
 * receiver.
 */
package com.ixletor.vstb7.player

interface ComposablePlayer : Player {
	val composedPlayer: Player
	fun addPreLoadStep(step: suspend Player.() -> Unit)
	fun addHeartBeatStep(step: suspend Player.() -> Unit)
	fun addStateChangeStep(step: suspend Player.() -> Unit)
}

/*
 * If passed as SubMachine values, first-declared INACTIVE becomes the default initial state.
 */
package com.ixletor.vstb7.player.model

enum class BufferingState {
    INACTIVE, ACTIVE
}

/*
 * Caption edge style; NONE is declared first, with ordinal 0 of five.
 */
package com.ixletor.vstb7.player.text

enum class EdgeType {
    NONE, OUTLINE, DROP_SHADOW, RAISED, DEPRESSED
}

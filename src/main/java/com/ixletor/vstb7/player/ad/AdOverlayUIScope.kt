/*
 * Pairs an Android View with an integer scope tag; the UIScope annotation limits that tag to the
 * four companion constants, checked by lint only.
 */
package com.ixletor.vstb7.player.ad

import android.view.View
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

data class AdOverlayUIScope(
    val view: View,
    @AdOverlayUIScope.UIScope
    val uiScope: Int
) {
    /**
     * Source retention means the check exists only at build time; at runtime uiScope is a plain
     * Int.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(PLAYBACK_CONTROLS_UI_SCOPE, CLOSE_AD_UI_SCOPE, OTHER_UI_SCOPE, NOT_VISIBLE_UI_SCOPE)
    annotation class UIScope

    companion object {
        const val PLAYBACK_CONTROLS_UI_SCOPE: Int = 0

        const val CLOSE_AD_UI_SCOPE: Int = 1

        const val OTHER_UI_SCOPE: Int = 2

        const val NOT_VISIBLE_UI_SCOPE: Int = 3
    }
}

package com.ixletor.playback

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.attachRendererView
import com.ixletor.vstb7.player.detachRendererView

/**
 * The playback view: a FrameLayout that shows, filling it, the rendering view of the player whose
 * ID JS passes in the playerID prop.
 */
class QpNxgPlaybackViewManager : SimpleViewManager<FrameLayout>() {

    override fun getName() = REACT_CLASS

    public override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout = PlaybackView(reactContext)

    @ReactProp(name = "playerID")
    fun setPlayerID(view: FrameLayout, playerID: Int) {
        (view as PlaybackView).show(QpNxgPlayerModule.playerFor(playerID))
    }

    /**
     * Listens to its player (which holds listeners weakly, so the view keeps itself alive as one)
     * to attach the rendering view once load() has created it.
     */
    private class PlaybackView(context: Context) : FrameLayout(context), Player.Listener {
        private var player: Player? = null

        fun show(player: Player?) {
            this.player?.let {
                it.removeListener(this)
                it.detachRendererView(this)
            }
            this.player = player
            player?.addListener(this)
            attach()
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) = attach()

        private fun attach() {
            player?.attachRendererView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // RN lays out only the views it creates, so children added here are measured and laid out by hand.
        override fun requestLayout() {
            super.requestLayout()
            post { measureAndLayout() }
        }

        private fun measureAndLayout() {
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
    }

    companion object {
        /**
         * Name the JS side uses to render this view.
         */
        const val REACT_CLASS = "QpNxgPlaybackView"
    }
}

package com.ixletor.vstb7.player

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixletor.vstb7.player.ad.AdComposedPlayer

/**
 * Puts each ad view just above the player view. Each one is first removed from any previous
 * parent, since a view can have only one parent.
 */
private fun attachAdRenderingViews(
    adRenderingViews: List<FrameLayout>,
    viewContainer: ViewGroup,
    rendererLayoutParams: ViewGroup.LayoutParams?
) {
    var viewIndex = 0
    // viewIndex grows before each add, so the ad views land at 1, 2, … in list order, stacked over
    // the renderer at index 0.
    adRenderingViews.forEach { adRenderingView ->
        viewIndex++

        if (adRenderingView.parent != null) {
            (adRenderingView.parent as? ViewGroup)?.removeView(adRenderingView)
        }
        rendererLayoutParams?.run {
            viewContainer.addView(adRenderingView, viewIndex, this)
        } ?: kotlin.run {
            viewContainer.addView(adRenderingView, viewIndex)
        }
    }
}


/**
 * Attaches the renderer view of the given player into the given viewContainer.
 *
 * Will attach the given rendererLayoutParams, blank LayoutParams will be used otherwise.
 *
 * It is required that the given viewContainer is a FrameLayout.
 */
fun Player.attachRendererView(
    viewContainer: ViewGroup,
    rendererLayoutParams: ViewGroup.LayoutParams?
) {
    val adRenderingViews = retrieveAdRenderingViews()
    // Gravity is set on every call, and the cast throws unless the view's layout params are
    // FrameLayout.LayoutParams.
    playerView?.let { rendererView ->
        if (viewContainer.indexOfChild(rendererView) == -1) {
            detachPlayerViewFromCurrentParent()
            rendererLayoutParams?.run {
                // Index 0 keeps the renderer beneath all other children.
                viewContainer.addView(rendererView, 0, this)
            } ?: kotlin.run {
                viewContainer.addView(rendererView, 0)
            }
            adRenderingViews?.let {
                attachAdRenderingViews(it, viewContainer, rendererLayoutParams)
            }
        }
        (rendererView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
    }
}

private fun Player.detachPlayerViewFromCurrentParent() {
    playerView?.let { rendererView ->
        rendererView.parent?.let { parent ->
            (parent as? ViewGroup)?.removeView(playerView)
        }
    }
}

/**
 * Detaches the renderer view of the given player from the given viewContainer.
 *
 * It is required that the given viewContainer is a FrameLayout.
 */
fun Player.detachRendererView(viewContainer: ViewGroup) {
    // Does nothing when the view has another parent or none.
    playerView?.let { rendererView ->
        if (rendererView.parent == viewContainer) {
            (rendererView.parent as? ViewGroup)?.removeView(playerView)
        }
    }
}

/**
 * Only supported on ad players. Otherwise returns null.
 */
private fun Player.retrieveAdRenderingViews(): List<FrameLayout>? =
    if (this is ComposablePlayer) {
        (composedPlayer as? AdComposedPlayer)?.adPlayerViews
    } else {
        (this as? AdComposedPlayer)?.adPlayerViews
    }

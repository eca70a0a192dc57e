/*
 * Keeps caption style and text size choices in fields and forwards each one to a SubtitleView when
 * one is attached, so choices made before or between views are replayed. Each setter updates its
 * state first and then calls the view if the view is still reachable. attachSubtitleView swaps the
 * weak reference and replays the style, then the size. Text size has three exclusive modes: user
 * default, fractional or fixed. Style is either the user default or a stored CaptionStyle
 * converted to CaptionStyleCompat.
 */
package com.ixletor.vstb7.player.internal.analytics.subtitle

import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.SubtitleView
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.player.text.CaptionStyle
import com.ixletor.vstb7.player.text.EdgeType
import java.lang.ref.WeakReference

/**
 * This class is to take from the SDK consumer the settings to apply to a
 * [SubtitleView] instance. It takes user input when [SubtitleView] is not instantiated and will
 * hold those settings. Once [attachSubtitleView] is called, it will synchronize the settings which
 * were passed at the time. From then on, it passes subsequent settings
 * to the attached [SubtitleView]. This class also supports reapplying the settings to a passed-in
 * new [SubtitleView].
 */
internal class SubtitleViewCaptionSettings : CaptionSettingsSelector {

    /**
     * Weak, so these settings do not keep a discarded view in memory; once the view is collected,
     * the setters only update state.
     */
    private var subtitleViewRef: WeakReference<SubtitleView> = WeakReference(null)
    /**
     * At most one of the fractional and fixed sizes is non-null, because each setter clears the
     * other.
     */
    private var fractionalTextSize: Pair<Float, Boolean>? = null
    private var fixedTextSize: Pair<Int, Float>? = null
    /**
     * When true, the stored sizes are kept but ignored, because setUserDefaultTextSize does not
     * clear them.
     */
    private var useDefaultTextSize: Boolean = true

    /**
     * Starts as the library default so a style always exists; it is applied only while
     * useDefaultStyle is false.
     */
    private var captionStyle: CaptionStyle = CaptionStyleCompat.DEFAULT.toCaptionStyle()
    private var useDefaultStyle: Boolean = true

    private val subtitleView: SubtitleView? get() = subtitleViewRef.get()

    /**
     * Replaces any earlier view, which then receives no further updates.
     */
    fun attachSubtitleView(subtitleView: SubtitleView) {
        subtitleViewRef = WeakReference(subtitleView)

        applyStyle()
        applyTextSize()
    }

    override fun setFixedTextSize(unit: Int, size: Float) {
        fractionalTextSize = null
        useDefaultTextSize = false
        fixedTextSize = Pair(unit, size)

        subtitleView?.setFixedTextSize(unit, size)
    }

    override fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean) {
        fractionalTextSize = Pair(fractionOfHeight, ignorePadding)
        fixedTextSize = null
        useDefaultTextSize = false

        subtitleView?.setFractionalTextSize(fractionOfHeight, ignorePadding)
    }

    override fun setStyle(captionStyle: CaptionStyle) {
        useDefaultStyle = false
        this.captionStyle = captionStyle

        subtitleView?.setStyle(captionStyle.toCompatStyle())
    }

    override fun setUserDefaultStyle() {
        useDefaultStyle = true
        subtitleView?.setUserDefaultStyle()
    }

    override fun setUserDefaultTextSize() {
        useDefaultTextSize = true
        subtitleView?.setUserDefaultTextSize()
    }

    private fun applyStyle() {
        subtitleView?.let {
            if (useDefaultStyle) {
                it.setUserDefaultStyle()
            } else {
                it.setStyle(captionStyle.toCompatStyle())
            }
        }
    }

    private fun applyTextSize() {
        subtitleView?.let {
            if (useDefaultTextSize) {
                it.setUserDefaultTextSize()
            } else {
                // A fractional size wins when set; if neither pair is set while the default is
                // off, the view is left unchanged.
                fractionalTextSize?.let { textSize ->
                    it.setFractionalTextSize(textSize.first, textSize.second)
                } ?: fixedTextSize?.let { textSize ->
                    it.setFixedTextSize(textSize.first, textSize.second)
                }
            }
        }
    }

    private fun CaptionStyle.toCompatStyle(): CaptionStyleCompat =
            CaptionStyleCompat(foregroundColor, backgroundColor, windowColor,
                    edgeType.toCompatEdgeType(), edgeColor, typeface)

    private fun EdgeType.toCompatEdgeType() = when (this) {
        EdgeType.NONE -> CaptionStyleCompat.EDGE_TYPE_NONE
        EdgeType.OUTLINE -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        EdgeType.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
        EdgeType.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
        EdgeType.DEPRESSED -> CaptionStyleCompat.EDGE_TYPE_DEPRESSED
    }

    private fun CaptionStyleCompat.toCaptionStyle(): CaptionStyle =
            CaptionStyle(
                    foregroundColor, backgroundColor, windowColor, edgeType.toEdgeType(), edgeColor, typeface)


    /**
     * Any edge type outside the five known constants throws IllegalArgumentException, including
     * during the captionStyle initializer above.
     */
    private fun Int.toEdgeType() = when (this) {
        CaptionStyleCompat.EDGE_TYPE_NONE -> EdgeType.NONE
        CaptionStyleCompat.EDGE_TYPE_OUTLINE -> EdgeType.OUTLINE
        CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW -> EdgeType.DROP_SHADOW
        CaptionStyleCompat.EDGE_TYPE_RAISED -> EdgeType.RAISED
        CaptionStyleCompat.EDGE_TYPE_DEPRESSED -> EdgeType.DEPRESSED
        else -> throw IllegalArgumentException("Invalid Edge Type passed")
    }
}

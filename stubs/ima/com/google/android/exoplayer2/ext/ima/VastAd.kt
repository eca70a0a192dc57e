// Plain stand-in for ExoPlayer's IMA extension, used because that extension isn't served by any
// registry we reach: the ads of a VMAP (or plain VAST) ad tag, as the IMA SDK reports them.
package com.google.android.exoplayer2.ext.ima

import android.net.Uri
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.CompanionAd
import com.google.ads.interactivemedia.v3.api.UiElement
import com.google.ads.interactivemedia.v3.api.UniversalAdId
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** One inline VAST ad of ad break [group] (its AdPodInfo too); times in seconds, -1 if unknown. */
internal class VastAd(
    private val id: String, private val title: String?, private val system: String?, val durationS: Double,
    private val skipOffsetS: Double?, val uri: Uri, val group: Int, val index: Int, val total: Int,
    val timeOffsetS: Double, private val podIndex: Int, private val maxDurationS: Double
) : Ad, AdPodInfo {
    override fun getDuration() = durationS
    override fun getSkipTimeOffset() = skipOffsetS ?: -1.0
    override fun isSkippable() = skipOffsetS != null
    override fun getAdId() = id
    override fun getTitle() = title
    override fun getAdSystem() = system
    override fun getAdPodInfo(): AdPodInfo = this
    override fun isLinear() = true
    override fun getHeight() = 0
    override fun getWidth() = 0
    override fun getVastMediaBitrate() = 0
    override fun getVastMediaHeight() = 0
    override fun getVastMediaWidth() = 0
    override fun getAdvertiserName(): String? = null
    override fun getContentType(): String? = null
    override fun getCreativeAdId(): String? = null
    override fun getCreativeId(): String? = null
    override fun getDealId(): String? = null
    override fun getDescription(): String? = null
    override fun getSurveyUrl(): String? = null
    override fun getTraffickingParameters(): String? = null
    override fun getUniversalAdIdRegistry(): String? = null
    override fun getUniversalAdIdValue(): String? = null
    override fun getCompanionAds(): List<CompanionAd> = emptyList()
    override fun getUiElements(): Set<UiElement> = emptySet()
    override fun isUiDisabled() = false
    override fun getUniversalAdIds(): Array<UniversalAdId> = emptyArray()
    override fun getAdWrapperCreativeIds(): Array<String> = emptyArray()
    override fun getAdWrapperIds(): Array<String> = emptyArray()
    override fun getAdWrapperSystems(): Array<String> = emptyArray()
    // AdPodInfo: IMA counts ad positions from 1; pod index 0 is the pre-roll, -1 the post-roll.
    override fun getAdPosition() = index + 1
    override fun getTotalAds() = total
    override fun getTimeOffset() = timeOffsetS
    override fun getPodIndex() = podIndex
    override fun getMaxDuration() = maxDurationS
    override fun isBumper() = false
    override fun toString() = "Ad($id, break $group, ad ${index + 1} of $total, $uri)"
}

/**
 * The ad breaks of a VMAP document (a plain VAST document is one pre-roll), sorted by time with the
 * post-roll last; breaks without playable ads or with an offset other than start, end or
 * HH:MM:SS(.mmm) are left out. An AdTagURI in a break is read with [fetch].
 */
internal fun readAdBreaks(xml: String, fetch: (String) -> String): List<List<VastAd>> {
    val root = parse(xml)
    val breaks = root.all("AdBreak").ifEmpty { listOf(root) }.mapNotNull { brk ->
        val time = when (val t = brk.getAttribute("timeOffset")) { "", "start" -> 0.0; "end" -> -1.0; else -> seconds(t) }
        val ads = (brk.text("AdTagURI")?.let { parse(fetch(it)) } ?: brk).all("Ad").filter { it.text("MediaFile") != null }
        if (time == null || ads.isEmpty()) null else time to ads
    }.sortedBy { (time, _) -> if (time < 0) Double.MAX_VALUE else time }
    val preroll = breaks.firstOrNull()?.first == 0.0
    return breaks.mapIndexed { g, (time, ads) ->
        val durations = ads.map { seconds(it.text("Duration")) ?: -1.0 }
        ads.mapIndexed { i, ad ->
            VastAd(ad.getAttribute("id"), ad.text("AdTitle"), ad.text("AdSystem"), durations[i],
                ad.all("Linear").firstOrNull()?.getAttribute("skipoffset")?.takeIf { it.isNotEmpty() }?.let { seconds(it) ?: 0.0 },
                Uri.parse(ad.text("MediaFile")), g, i, ads.size, time, if (time < 0) -1 else if (preroll) g else g + 1,
                if (durations.any { it < 0 }) -1.0 else durations.sum())
        }
    }
}

/** HH:MM:SS or HH:MM:SS.mmm in seconds. */
private fun seconds(t: String?): Double? =
    t?.trim()?.split(':')?.takeIf { it.size == 3 }?.let { (h, m, s) -> h.toDouble() * 3600 + m.toDouble() * 60 + s.toDouble() }

private fun parse(xml: String): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
    .newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement

private fun Element.all(tag: String): List<Element> = getElementsByTagNameNS("*", tag).let { l -> List(l.length) { l.item(it) as Element } }

private fun Element.text(tag: String): String? = all(tag).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

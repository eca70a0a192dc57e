/*
 * Declares per-type track variant control: listing variants, setting a preferred one, reading the
 * active one, and bitrate limits.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.player.model.TrackVariantInfo

interface MediaTrackControllable {

	fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo>

	fun setPreferredTrackVariant(
		type: TrackVariantInfo.Type,
		variantInfo: TrackVariantInfo
	)

	/**
	 * TrackVariantInfo.NONE when there is no active variant for the type.
	 */
	fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo

	@Deprecated("Replaced with setPreferredBitrateThresholds")
	fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type,
	                                     peakBitrate: Int)

	/**
	 * Takes a maximum and a minimum together, with no track type, unlike the deprecated single
	 * peak setter above.
	 */
	fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int)
}

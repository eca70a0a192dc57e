package ph.com.calmebex.nba.model

/**
 * A receiver track as listed by the subtitle picker. The id is the MediaTrack id; -1 (the "Off"
 * row) activates no track.
 */
class TrackVariantInfo {
  var type: String? = null
  var languageCode: String? = null
  var displayName: String? = null
  var id: Long? = -1L
}

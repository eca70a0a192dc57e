package ph.com.calmebex.nba.model

import java.io.Serializable

/**
 * What the expanded cast controller shows, passed to it as the intent extra "metaData".
 */
class CastingMetadata : Serializable {
  var movieTitle: String? = null
  var metadata: String? = null
  var ratings: java.util.ArrayList<String>? = null
  var videoQualityList: java.util.ArrayList<String>? = null
}

/*
 * Receives the subtitle track that a row tap picks in SubtitleListAdapter.
 */
package ph.com.calmebex.nba.views

import ph.com.calmebex.nba.model.TrackVariantInfo

interface TrackSelectionCallback {
    fun onSubTitleSelected(track: TrackVariantInfo?)
}

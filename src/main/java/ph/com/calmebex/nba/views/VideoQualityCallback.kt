/*
 * Receives the quality label that a row tap picks in VideoQualityListAdapter.
 */
package ph.com.calmebex.nba.views

interface VideoQualityCallback {
    fun onVideoQualitySelected(videoQuality: String?)
}

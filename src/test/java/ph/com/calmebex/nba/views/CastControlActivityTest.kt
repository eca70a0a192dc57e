/*
 * Opens CastControlActivity the way JS does, through CastControlModule, over Mockito mocks from
 * CastContext down to MediaStatus. The static CastContext getters are mocked only inside the
 * mockStatic use block, and the activity's whole life runs there. The test reads the started
 * intent, builds the activity from it, checks the labels filled from the JS map, and then drives
 * the quality and subtitle popups. For each choice it checks the event JS received and the track
 * ids sent to the receiver. After the activity is destroyed, it checks that the activity's own
 * media client callback was removed.
 */
package ph.com.calmebex.nba.views

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.cast.*
import com.google.android.gms.cast.framework.*
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.ixletor.JsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.*
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import ph.com.calmebex.nba.CastControlModule
import ph.com.calmebex.nba.CastOptionsProvider
import ph.com.calmebex.nba.R

/**
 * The expanded controller as JS opens it, over a mocked session: it shows the metadata JS passed, and
 * its pickers tell JS and the receiver what was chosen.
 */
@RunWith(RobolectricTestRunner::class)
class CastControlActivityTest {
    @Test
    fun subtitleAndQualityPickersEmitTheChoice() {
        val js = JsHost()
        // The status gives two text tracks (1 English, 2 French) and one audio track (3 Spanish),
        // so the subtitle list can show that audio tracks are left out.
        val status = mock(MediaStatus::class.java)
        // doReturn stubbing records answers without calling the mocked getters.
        val client = mock(RemoteMediaClient::class.java).also { doReturn(status).`when`(it).mediaStatus }
        doReturn(MediaInfo.Builder("media-1").setMediaTracks(listOf(
            MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setLanguage("en").build(),
            MediaTrack.Builder(2, MediaTrack.TYPE_TEXT).setLanguage("fr").build(),
            MediaTrack.Builder(3, MediaTrack.TYPE_AUDIO).setLanguage("es").build())).build()).`when`(status).mediaInfo
        val session = mock(CastSession::class.java).also { doReturn(client).`when`(it).remoteMediaClient; doReturn(true).`when`(it).isConnected }
        val sessionManager = mock(SessionManager::class.java).also { doReturn(session).`when`(it).currentCastSession }
        val castContext = mock(CastContext::class.java).also { doReturn(sessionManager).`when`(it).sessionManager }
        // The OptionsProvider the manifest names makes this activity the expanded controller.
        val options = CastOptionsProvider().getCastOptions(RuntimeEnvironment.getApplication())
        assertEquals(CastControlActivity::class.java.name, options.castMediaOptions!!.expandedControllerActivityClassName)
        doReturn(options).`when`(castContext).castOptions
        // Collects every RemoteMediaClient.Callback registered, including any not from the
        // activity.
        val callbacks = ArgumentCaptor.forClass(RemoteMediaClient.Callback::class.java)
        // Outside this use block the static CastContext methods are real again, so the activity
        // must be created and destroyed inside it.
        mockStatic(CastContext::class.java).use { statics ->
            statics.`when`<CastContext> { CastContext.getSharedInstance(any()) }.thenReturn(castContext)
            statics.`when`<CastContext> { CastContext.zza(any()) }.thenReturn(castContext) // UIMediaController's way in
            // JS opens the controller through the app's CastControl module.
            js.module<CastControlModule>("CastControl").openCastControl(JsHost.map("title", "Media one",
                "metaData", "2024 · 1h 42m", "ratings", listOf("PG", "HD"), "videoQualityList", listOf("Auto", "1080p")))
            // The intent the module started is reused, so the activity gets the extras JS passed.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(CastControlActivity::class.java.name, intent.component!!.className)
            // setup drives the activity to resumed; closing the controller at the end of the block
            // destroys it.
            Robolectric.buildActivity(CastControlActivity::class.java, intent).setup().use { controller ->
                val activity = controller.get()
                assertEquals(listOf("Media one", "2024 · 1h 42m"), listOf(R.id.movie_title_lb, R.id.meta_data_lb)
                    .map { activity.findViewById<TextView>(it).text.toString() })
                val ratings = activity.findViewById<LinearLayout>(R.id.ratings_container)
                assertEquals(listOf("PG", "HD"), List(ratings.childCount) { (ratings.getChildAt(it) as TextView).text.toString() })
                // Checks that the picker is visible, clicks it to open the popup, then builds the
                // wanted row from the latest popup's adapter and clicks that row's radio button.
                fun pick(container: Int, row: Int) {
                    activity.findViewById<View>(container).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
                    val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
                    list.adapter.getView(row, null, list).findViewById<RadioButton>(R.id.track_item).performClick()
                }

                // Row 1 of ["Auto", "1080p"].
                pick(R.id.video_quality_selection_container, 1)
                assertEquals("1080p", js.lastEvent("videoQualitySelected"))
                assertEquals("1080p", activity.findViewById<TextView>(R.id.video_quality_lb).text.toString())

                // The receiver's text tracks fill the subtitle picker, "Off" first.
                verify(client, atLeastOnce()).registerCallback(callbacks.capture())
                // Firing the captured callbacks makes the activity read the mocked status and fill
                // the subtitle list.
                callbacks.allValues.forEach { it.onMetadataUpdated() }
                // Rows are Off, English, French; the display name expected for French is its
                // own-language name.
                pick(R.id.subtitle_selection_container, 2)
                assertEquals(mapOf("languageCode" to "fr", "displayName" to "français", "type" to "TEXT"),
                    (js.lastEvent("subTitleSelected") as ReadableMap).toHashMap())
                // Track id 2 is the French track.
                verify(client).setActiveMediaTracks(longArrayOf(2))
                pick(R.id.subtitle_selection_container, 0)
                assertEquals("Off", (js.lastEvent("subTitleSelected") as ReadableMap).getString("displayName"))
                // Choosing Off sends an empty array, clearing every active track.
                verify(client).setActiveMediaTracks(longArrayOf())
                // An active track of another type stays active.
                doReturn(longArrayOf(3, 2)).`when`(status).activeTrackIds
                pick(R.id.subtitle_selection_container, 1)
                // Picking English replaces text track 2 with 1 and keeps audio track 3 in its
                // place.
                verify(client).setActiveMediaTracks(longArrayOf(3, 1))
            }
            // The destroyed activity's callback is off the media client.
            verify(client).unregisterCallback(callbacks.allValues.single { it.javaClass.enclosingClass == CastControlActivity::class.java })
        }
    }
}

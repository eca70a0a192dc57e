/*
 * Drives a custom expanded Cast controller screen. It shows the title, metadata and ratings passed
 * in the launching intent, binds seek, skip, position, artwork and play/pause views to the Cast UI
 * media controller, and opens popup lists for subtitles and video quality. Text tracks are
 * collected from the receiver each time it reports new metadata, with an "Off" entry put first,
 * and picking one both changes the receiver's active tracks and sends an event to React Native.
 * Video quality choices come only from the intent and are shown in a label and sent to JS, not to
 * the receiver.
 */
package ph.com.calmebex.nba.views

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.google.android.gms.cast.MediaTrack
import ph.com.calmebex.nba.MainApplication
import ph.com.calmebex.nba.R
import ph.com.calmebex.nba.model.CastingMetadata
import ph.com.calmebex.nba.model.TrackVariantInfo
import ph.com.calmebex.nba.utils.Constants
import ph.com.calmebex.nba.utils.ConversionUtils
import java.io.Serializable
import java.util.ArrayList
import java.util.Locale

class CastControlActivity : ExpandedControllerActivity(),
  TrackSelectionCallback, VideoQualityCallback {

  /**
   * Last subtitle the user picked, null until the first pick; handed to each new subtitle popup
   * adapter.
   */
  private var mSelectedSubtitleTrack: TrackVariantInfo? = null
  /**
   * Last quality string the user picked; handed to each new quality popup adapter and shown in the
   * quality label.
   */
  private var mSelectedVideoQuality: String? = null
  /**
   * Skip distance in milliseconds for the forward and rewind buttons, i.e. 10 seconds.
   */
  private val FWD_RWD_TIME = 10000L
  /**
   * Text tracks from the latest metadata update, with the Off entry first when any exist; also
   * used to tell which active track ids are text tracks.
   */
  private val mAvailableTracks = ArrayList<TrackVariantInfo>()
    /**
   * Refreshes the list of text tracks whenever the receiver reports new media metadata.
   */
  private val mRemoteMediaClientListener: RemoteMediaClient.Callback =
      object : RemoteMediaClient.Callback() {

        override fun onMetadataUpdated() {
            // get all available text tracks
            getAllAvailableTextTracksFromReceiver()
        }
      }
  /**
   * The content view must be set first because both steps look up views in it.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_cast_control)
    renderMetaData()
    bindCastControllers()
  }

  override fun onDestroy() {
    // The media client outlives this activity: the callback registered in bindCastControllers goes.
    uiMediaController.remoteMediaClient?.unregisterCallback(mRemoteMediaClientListener)
    super.onDestroy()
  }

  /**
   * If the extras, the key or its value are missing, the labels, ratings and quality selector stay
   * as the layout defines them.
   */
  private fun renderMetaData() {
    val extras = this.intent.extras
    if (extras != null) {
      if (extras.containsKey(Constants.CAST_META_DATA)) {
        val dataSerializable: Serializable? =
          intent.getSerializableExtra(Constants.CAST_META_DATA)
        if (dataSerializable != null) {
          val metadata = dataSerializable as CastingMetadata
          findViewById<TextView>(R.id.movie_title_lb).text = metadata.movieTitle
          findViewById<TextView>(R.id.meta_data_lb).text = metadata.metadata
          renderRatingView(metadata.ratings)
          initVideoQualitySelectionView(metadata.videoQualityList)
        }
      }
    }
  }

  /**
   * Clears the container and inflates one TextView per rating, so a repeat call replaces rather
   * than appends; a null or empty list leaves the container empty.
   */
  private fun renderRatingView(ratings: java.util.ArrayList<String>?) {
    findViewById<LinearLayout>(R.id.ratings_container).removeAllViews()
    if (ratings != null && ratings.isNotEmpty()) {
      for (rating in ratings) {
        val factory = LayoutInflater.from(this)
        val ratingView = factory.inflate(R.layout.ratings_view, null) as TextView
        ratingView.text = rating
        findViewById<LinearLayout>(R.id.ratings_container).addView(ratingView)
      }
    }
  }

  /**
   * Works on uiMediaController from the base activity; if it has no remote media client yet, the
   * metadata callback is not registered and the subtitle list is never filled.
   */
  private fun bindCastControllers() {
    val controller = uiMediaController
    val client = controller.remoteMediaClient
    client?.registerCallback(mRemoteMediaClientListener)
    controller.bindSeekBar(findViewById<SeekBar>(R.id.player_seekbar))
    controller.bindViewToForward(findViewById<ImageView>(R.id.action_forword), FWD_RWD_TIME)
    controller.bindViewToRewind(findViewById<ImageView>(R.id.action_rewind), FWD_RWD_TIME)
    controller.bindTextViewToStreamPosition(
      findViewById<TextView>(R.id.current_duration),
      true
    )
    // Hints ask for an expanded-controller image 210dp by 146dp, converted to pixels.
    controller.bindImageViewToImageOfCurrentItem(
      findViewById<ImageView>(R.id.movie_thumbnail_img),
      ImageHints(
        ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND,
        ConversionUtils.dpToPixel(210F, this).toInt(),
        ConversionUtils.dpToPixel(146F, this).toInt()
      ),
      R.drawable.cast_album_art_placeholder
    )
    // Copies the base activity's status text once; this label does not follow later changes to
    // that text.
    findViewById<TextView>(R.id.cast_device_name_lb).text =
      this.statusTextView.text.toString()

    // If either drawable cannot be loaded, the play/pause button is left unbound.
    val playImage = ContextCompat.getDrawable(this, R.drawable.ic_play)
    val pauseImage = ContextCompat.getDrawable(this, R.drawable.ic_pause)
    if (playImage != null && pauseImage != null) {
      controller.bindImageViewToPlayPauseToggle(
        findViewById<ImageView>(R.id.action_play_pause),
        // The pause image also shows for stop (live streams that cannot pause): Cast 21.x needs one.
        playImage, pauseImage, pauseImage, null,
        false
      )
    }

    // Closing only leaves this screen; the cast session keeps running.
    findViewById<ImageView>(R.id.close_cast_control).setOnClickListener {
      this.finish()
    }
    findViewById<Button>(R.id.stop_casting_btn).setOnClickListener {
      this.stopCasting()
    }
  }

  /**
   * Rebuilds the track list from scratch on each call; a null client, status, media info or track
   * list leaves it empty, which hides the subtitle selector.
   */
  private fun getAllAvailableTextTracksFromReceiver() {
    mAvailableTracks.clear()
    val remoteMediaClient = uiMediaController.remoteMediaClient
    if (remoteMediaClient != null) {
      val mediaStatus = remoteMediaClient.mediaStatus
      if (mediaStatus != null) {
        val mediaInfo = mediaStatus.mediaInfo
        if (mediaInfo != null) {
          val allAvailableTracks = mediaInfo.mediaTracks
          if (allAvailableTracks != null) {
            for (mediaTrack in allAvailableTracks) {
              // Only text tracks are kept; audio and video tracks are skipped.
              if (mediaTrack.type == MediaTrack.TYPE_TEXT) {
                mAvailableTracks.add(toTrackVariantInfo(mediaTrack))
              }
            }
          }
        }
      }
    }

    /**
     * add "Off" option if there is subtitle in the stream
     */
    if (mAvailableTracks.isNotEmpty()) {
      // Put at index 0 so it is the first popup entry; since at least one real track exists, the
      // list then holds two or more entries.
      val offTrack = TrackVariantInfo()
      offTrack.type = Constants.TEXT
      offTrack.languageCode = ""
      offTrack.displayName = "Off"
      mAvailableTracks.add(0, offTrack)
    }

    initTextTrackView(mAvailableTracks)
  }

  /**
   * Shows the selector for two or more entries, or for a single entry that has a language code,
   * and hides it for null, empty, or one entry without a code; e.g. [Off, en] shows it. The click
   * listener keeps a reference to this same list object, so each click opens a popup built from
   * its current contents.
   */
  private fun initTextTrackView(subTitleList: ArrayList<TrackVariantInfo>?) {
    if (subTitleList != null && subTitleList.isNotEmpty()) {
      if (subTitleList.size == 1) {
        if (subTitleList[0].languageCode.isNullOrEmpty()) {
          findViewById<LinearLayout>(R.id.subtitle_selection_container).visibility = View.GONE
        } else {
          findViewById<LinearLayout>(R.id.subtitle_selection_container).visibility = View.VISIBLE
        }
      } else {
        findViewById<LinearLayout>(R.id.subtitle_selection_container).visibility = View.VISIBLE
      }

    } else {
      findViewById<LinearLayout>(R.id.subtitle_selection_container).visibility = View.GONE
    }
    findViewById<LinearLayout>(R.id.subtitle_selection_container).setOnClickListener {
      if (subTitleList != null) {
        this.getSubTitleListPopUpWindow(
          subTitleList,
          findViewById<TextView>(R.id.cast_device_name_lb)
        ).show()
      }
    }
  }

  /**
   * The selector is visible only for a non-null, non-empty list; like the subtitle popup, this one
   * is anchored to the device name label.
   */
  private fun initVideoQualitySelectionView(videoQualityList: java.util.ArrayList<String>?) {
    if (videoQualityList != null && videoQualityList.isNotEmpty()) {
      findViewById<LinearLayout>(R.id.video_quality_selection_container).visibility = View.VISIBLE
    } else {
      findViewById<LinearLayout>(R.id.video_quality_selection_container).visibility = View.GONE
    }
    findViewById<LinearLayout>(R.id.video_quality_selection_container).setOnClickListener {
      if (videoQualityList != null) {
        this.getVideoQualityListPopUpWindow(
          videoQualityList,
          findViewById<TextView>(R.id.cast_device_name_lb)
        ).show()
      }
    }
  }

  /**
   * Names the language in that language itself, e.g. "fr" gives "français"; an empty code gives an
   * empty name.
   */
  private fun getLanguageDisplayName(languageCode: String): String {
    val locale = Locale(languageCode)
    return locale.getDisplayLanguage(locale)
  }

  private fun setPreferredTextTrackVariant(
    track: TrackVariantInfo?
  ) {
    // The active text tracks are replaced by at most this one id; an id of -1 leaves none. Active
    // tracks of other types stay.
    val tracksToBeActivated = ArrayList<Long>()
    // A null track leaves the receiver's tracks unchanged.
    if (track != null) {
      uiMediaController.remoteMediaClient?.mediaStatus?.activeTrackIds
        ?.filterTo(tracksToBeActivated) { id -> mAvailableTracks.none { it.id == id } }
      if (track.id != -1L) {
        tracksToBeActivated.add(track.id!!)
      }

      val remoteMediaClient = uiMediaController.remoteMediaClient
      remoteMediaClient?.setActiveMediaTracks(tracksToBeActivated.toLongArray())
    }
  }

  /**
   * The display name is built from the language code alone, so two tracks in the same language
   * show the same name, and a null language gives an empty name.
   */
  private fun toTrackVariantInfo(mediaTrack: MediaTrack): TrackVariantInfo {
    val trackVariantInfo = TrackVariantInfo()
    trackVariantInfo.type = getTrackVariantInfoType(mediaTrack.type)
    trackVariantInfo.languageCode = mediaTrack.language
    trackVariantInfo.displayName = getLanguageDisplayName(mediaTrack.language ?: "")
    trackVariantInfo.id = mediaTrack.id

    return trackVariantInfo
  }

  private fun getTrackVariantInfoType(type: Int): String {
    return when (type) {
      MediaTrack.TYPE_TEXT -> {
        Constants.TEXT
      }
      MediaTrack.TYPE_AUDIO -> {
        Constants.AUDIO
      }
      MediaTrack.TYPE_VIDEO -> {
        Constants.VIDEO
      }
      else -> {
        Constants.UNKNOWN
      }
    }
  }

  private fun stopCasting() {
    val castContext = CastContext.getSharedInstance(this)
    val sessionManager = castContext.sessionManager
    // Passing true also stops playback on the receiver, not only the local session.
    sessionManager.endCurrentSession(true)
  }

  /**
   * A new adapter and popup are built on each click, given the current subtitle choice and this
   * activity as the selection callback.
   */
  private fun getSubTitleListPopUpWindow(
    items: MutableList<TrackVariantInfo> = mutableListOf(),
    anchor: View?
  ): ListPopupWindow {
    val adapter = SubtitleListAdapter(
      this,
      R.layout.subtitle_item,
      items,
      this.mSelectedSubtitleTrack,
      this
    )

    return getListPopupView(adapter, anchor)
  }

  /**
   * Same as the subtitle popup, but the adapter gets the current quality string and reports back
   * through onVideoQualitySelected.
   */
  private fun getVideoQualityListPopUpWindow(
    items: MutableList<String> = mutableListOf(),
    anchor: View?
  ): ListPopupWindow {
    val adapter = VideoQualityListAdapter(
      this,
      R.layout.subtitle_item,
      items,
      this.mSelectedVideoQuality,
      this
    )

    return getListPopupView(adapter, anchor)
  }

  /**
   * The width is set to the widest measured item so entries fit; the popup is modal and uses the
   * app's track selection background.
   */
  private fun getListPopupView(
    adapter: ListAdapter,
    anchor: View?
  ): ListPopupWindow {
    val listPopupWindow = ListPopupWindow(this)
    listPopupWindow.setAdapter(adapter)
    listPopupWindow.width = measureContentWidth(this, adapter)
    listPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
    listPopupWindow.isModal = true
    listPopupWindow.anchorView = anchor
    listPopupWindow.promptPosition = ListPopupWindow.POSITION_PROMPT_ABOVE
    listPopupWindow.horizontalOffset = 0
    listPopupWindow.verticalOffset = 0
    listPopupWindow.setBackgroundDrawable(
      ContextCompat.getDrawable(
        this,
        R.drawable.track_selection_bg
      )
    )

    return listPopupWindow
  }

  /**
   * Measures every item with no size limit and returns the widest, or 0 for an empty adapter. A
   * view is reused as convertView only while consecutive items share a view type, which matches
   * the adapter contract; the throwaway FrameLayout only serves as the parent for getView.
   */
  private fun measureContentWidth(context: Context, listAdapter: ListAdapter): Int {
    val count = listAdapter.count
    var itemType = 0

    val parent = FrameLayout(context)

    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

    var maxWidth = 0
    var itemView: View? = null

    var i = 0

    while (i < count) {
      val positionType = listAdapter.getItemViewType(i)
      if (positionType != itemType) {
        itemType = positionType
        itemView = null
      }

      itemView = listAdapter.getView(i, itemView, parent)
      itemView.measure(widthMeasureSpec, heightMeasureSpec)

      val itemWidth = itemView.measuredWidth

      if (itemWidth > maxWidth) {
        maxWidth = itemWidth
      }
      i++
    }

    return maxWidth
  }


  /**
   * Sends the chosen track to JS as a map. Nothing is sent while React has no current context, and
   * any exception, such as the application not being a MainApplication, is logged rather than
   * thrown.
   */
  private fun emitSelectedSubtitle() {
    try {
      val selectedSubTitleInfo: WritableMap =
        ConversionUtils.toSelectedSubtitleJs(mSelectedSubtitleTrack)
      val application = application as MainApplication
      val reactContext =
        application.reactNativeHost.reactInstanceManager
          .currentReactContext
      if (reactContext != null) {
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit(Constants.SUBTITLE_SELECTED, selectedSubTitleInfo)
      }
    } catch (e: Exception) {
      Log.e("ReactNative", "Caught Exception: " + e.message)
    }
  }

  /**
   * Sends the quality string itself, which may be null, rather than a map; failures are logged the
   * same way as for subtitles.
   */
  private fun emitSelectedVideoQuality() {
    try {
      val application = application as MainApplication
      val reactContext =
        application.reactNativeHost.reactInstanceManager
          .currentReactContext
      if (reactContext != null) {
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit(Constants.VIDEO_QUALITY_SELECTED, mSelectedVideoQuality)
      }
    } catch (e: Exception) {
      Log.e("ReactNative", "Caught Exception: " + e.message)
    }
  }

  /**
   * JS is told about the choice before the receiver's active tracks are changed.
   */
  override fun onSubTitleSelected(subTitle: TrackVariantInfo?) {
    mSelectedSubtitleTrack = subTitle

    this.emitSelectedSubtitle()
    this.setPreferredTextTrackVariant(this.mSelectedSubtitleTrack)
  }

  /**
   * Only the label and JS are updated; nothing is sent to the receiver.
   */
  override fun onVideoQualitySelected(videoQuality: String?) {
    mSelectedVideoQuality = videoQuality

    findViewById<TextView>(R.id.video_quality_lb).text = this.mSelectedVideoQuality
    this.emitSelectedVideoQuality()
  }
}

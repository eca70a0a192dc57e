package com.ixletor.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Use the Audio Focus API to take control of audio playback.
 */
class AudioFocusHelper(
    appContext: Context,
    // Callback for audio focus changes.
    private val listener: AudioManager.OnAudioFocusChangeListener,
    /**
     * Identifies the player that uses this helper.
     */
    var playerId: Int
) {

    private val audioManager: AudioManager = appContext.getSystemService(Context.AUDIO_SERVICE)
            as AudioManager

    // For Android 8.0 and above.
    private lateinit var focusRequest: AudioFocusRequest

    /**
     * Requests ownership of the audio focus.
     */
    fun requestFocus(): Boolean {
        val result: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                // Each call replaces focusRequest, so abandonFocus releases only the most recent
                // request.
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(listener)
                    .build()
                audioManager.requestAudioFocus(focusRequest)
            } else {
                // Fallback to a deprecated method.
                audioManager.requestAudioFocus(
                    listener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        // Any result other than granted, such as a failed request, returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result
    }

    /**
     * Relinquishes ownership of the audio focus.
     */
    fun abandonFocus(): Boolean {
        val result: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // On Android 8.0 and above there is nothing to abandon before requestFocus has run.
                if (::focusRequest.isInitialized) audioManager.abandonAudioFocusRequest(focusRequest) else AudioManager.AUDIOFOCUS_REQUEST_FAILED
            else {
                // The deprecated call must get the same listener that was passed to
                // requestAudioFocus so the system can match the release.
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(listener)
            }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result
    }

}

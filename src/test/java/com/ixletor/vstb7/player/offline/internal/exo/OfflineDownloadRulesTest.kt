/*
 * Checks three rules of offline downloads: how ExoPlayer download states map to the app's
 * DownloadState, which DASH streams a download stream preference selects, and how a Widevine
 * licence is fetched and kept. The second and third tests drive an OfflineHost and read back what
 * it stored for each request id. Each OfflineHost is kept in the host field, so tearDown closes it
 * even when an assertion fails. The DRM test edits a temporary copy of the stub server's media to
 * add Widevine protection, and swaps MediaDrm for FakeWidevineCdm, so the stored key set can be
 * compared byte for byte.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.media.MediaDrm
import android.net.Uri
import android.util.Base64
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadProgress
import com.google.android.exoplayer2.offline.DownloadRequest
import com.ixletor.JsHost
import com.ixletor.playback.offline.OfflineHost
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadRulesTest {
    /**
     * Stays null in the state-mapping test, which makes no host, so the ?. call in tearDown does
     * nothing there.
     */
    private var host: OfflineHost? = null

    @After
    fun tearDown() {
        host?.close()
    }

    @Test
    fun exoPlayerDownloadStatesMapToDownloadStates() {
        // One request is reused for every state; only the state, stop reason and failure reason
        // change between the Download objects built below.
        val request = DownloadRequest.Builder("id", Uri.parse("http://127.0.0.1/manifest.mpd")).setData("{}".toByteArray()).build()
        // This map is both the expected result and the list of states to try: mapValues keeps each
        // ExoPlayer state as the key and replaces the value with what ExoDownload reports. Two
        // pairs are not one-to-one: RESTARTING maps to QUEUED and STOPPED to PAUSED.
        val expected = mapOf(Download.STATE_QUEUED to DownloadState.QUEUED, Download.STATE_RESTARTING to DownloadState.QUEUED,
            Download.STATE_DOWNLOADING to DownloadState.DOWNLOADING, Download.STATE_STOPPED to DownloadState.PAUSED,
            Download.STATE_COMPLETED to DownloadState.COMPLETED, Download.STATE_FAILED to DownloadState.FAILED, Download.STATE_REMOVING to DownloadState.REMOVING)
        assertEquals(expected, expected.mapValues { (state, _) ->
            val failure = if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE
            // A non-zero stop reason is passed only with STATE_STOPPED, because Download rejects
            // one for queued or downloading states; the other arguments are zero times and length
            // with empty progress.
            ExoDownload(Download(request, state, 0, 0, 0, if (state == Download.STATE_STOPPED) 1 else 0, failure, DownloadProgress()), null).state
        })
    }

    @Test
    fun streamPreferenceSelectsTheClosestVideoBitrateAndTheAskedTextLanguages() {
        // Stored in the field before use so tearDown can close it.
        val host = OfflineHost().also { this.host = it }
        // Builds the preference map: the bitrate is passed as a Double, audio variants stay empty,
        // and each language asked for becomes one VTT text entry.
        fun preference(bitrate: Int, vararg text: String) = JsHost.map("preferredVideoBitrate", bitrate.toDouble(), "preferredAudioVariants", listOf<Any>(),
            "preferredTextVariants", text.map { mapOf("languageCode" to it, "mimeType" to "text/vtt", "type" to "TEXT") })
        host.enqueue(host.request("high", "media-1", "downloadStreamPreference", preference(80_000, "en")))
        host.enqueue(host.request("low", "media-2", "downloadStreamPreference", preference(50_000)))
        // DASH stream keys group/track: video 0 (40 and 90 kbit/s), audio 1, English text 2
        fun keys(id: String) = host.stored(id).download.request.streamKeys.map { "${it.groupIndex}/${it.streamIndex}" }.sorted()
        // Worked case: 80 kbit/s is 10 away from the 90 kbit/s track and 40 away from the 40
        // kbit/s one, so video stream 1 is chosen; the audio track and the English text follow.
        assertEquals(listOf("0/1", "1/0", "2/0"), keys("high"))
        // 50 kbit/s is 10 from 40 and 40 from 90, so video stream 0 is chosen; with no text
        // language asked, group 2 has no key while audio is still kept.
        assertEquals(listOf("0/0", "1/0"), keys("low"))
        // The request names no DRM scheme, so nothing is stored as a key set.
        assertEquals(0, host.stored("low").offlineKeySet.size)
    }

    @Test
    @Config(shadows = [FakeWidevineCdm::class])
    fun widevineLicenceIsFetchedWithThePlatformTokenAndKeptWithTheRequestData() {
        // The PSSH payload is what the fake CDM turns into the challenge, so the same bytes are
        // expected back as the stored key set.
        val pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "key-1".toByteArray())
        // The media are copied to a temporary directory so the manifest edit below leaves the
        // shared stub files untouched.
        val media = Files.createTempDirectory("drm-media").toFile()
        File("stubs/server/media").copyRecursively(media)
        // Declares the cenc namespace by inserting it before xmlns:xlink, then puts a Widevine
        // ContentProtection with the Base64 PSSH first inside adaptation set 0; the manifest must
        // already contain both strings or the edit silently does nothing.
        File(media, "stream/manifest.mpd").apply {
            writeText(readText().replace("xmlns:xlink", "xmlns:cenc=\"urn:mpeg:cenc:2013\" xmlns:xlink").replace(Regex("(<AdaptationSet id=\"0\"[^>]*>)"),
                "$1<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>${Base64.encodeToString(pssh, Base64.NO_WRAP)}</cenc:pssh></ContentProtection>"))
        }
        // Points the host's stub server at the edited copy.
        val host = OfflineHost("stub.mediaDir" to media.path).also { this.host = it }
        val platform = host.js.module<com.ixletor.QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer")
        // Disposed and then initialised with the stub server's token endpoint, so the licence
        // request below carries a token issued by that same server.
        host.call { platform.dispose(it) }
        host.call { platform.initWithConfig(JsHost.platformConfig("${host.server.baseUrl()}/oauth2/token", "qp-secret"), it) }
        val licenceUrl = "${host.server.baseUrl()}/drm/license"

        // The expiration arrives as a Double and is expected back as the Long 1_700_000_000_000.
        host.enqueue(host.request("drm", "media-1", "drmScheme", "WIDEVINE", "drmLicenseURL", licenceUrl, "expiration", 1.7e12))
        // The stub server echoes the challenge (the PSSH box) for a valid platform token; the CDM keeps the licence as the key set.
        val stored = host.stored("drm")
        // Both values are compared in one list, so a failure shows metadata and expiration
        // together.
        assertEquals(listOf("{\"title\":\"drm\"}", 1_700_000_000_000L), listOf(stored.metadata, stored.expiration))
        // The chain that yields the PSSH: FakeWidevineCdm makes the init data the challenge, the
        // server echoes it as the licence, and provideKeyResponse returns the licence as the key
        // set.
        assertArrayEquals(pssh, stored.offlineKeySet)

        var licence: ByteArray? = null
        // Asks the default delegate for a licence outside any download; the response arrives
        // through the callback, so the test waits for it below.
        PlatformPlayer.defaultDRMDelegate().onKeyResponseRequired(host.url("media-1"), DRMKeyRequest(licenceUrl, "challenge".toByteArray())) { data, _ -> licence = data }
        host.waitUntil { licence != null }
        assertEquals("challenge", String(licence!!))
    }

    /** Test stand-in for a device's Widevine CDM (MediaDrm has none under Robolectric): the init data is the challenge, the licence the key set. */
    @Implements(MediaDrm::class)
    class FakeWidevineCdm {
        /**
         * A fixed one-byte session id, so sessions open without native DRM.
         */
        @Implementation
        protected fun openSessionNative(level: Int) = byteArrayOf(1)

        /**
         * KeyRequest has no public constructor, so it is built and filled through reflection; its
         * data is the init data, which makes the PSSH the challenge.
         */
        @Implementation
        protected fun getKeyRequest(scope: ByteArray, init: ByteArray?, mimeType: String?, keyType: Int, optional: HashMap<String, String>?): MediaDrm.KeyRequest =
            ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
                ReflectionHelpers.setField(it, "mData", init)
                // An empty default URL, so the CDM supplies no licence server address of its own.
                ReflectionHelpers.setField(it, "mDefaultUrl", "")
            }

        /**
         * The licence bytes themselves become the key set id, which is why the stored key set can
         * be compared with the PSSH.
         */
        @Implementation
        protected fun provideKeyResponse(scope: ByteArray, response: ByteArray) = response
    }
}

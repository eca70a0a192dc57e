/*
 * Collects player settings through chained setters that each return this builder via apply, and
 * build turns them into a CorePlayer. Unset fields keep their declared defaults or null. build
 * accepts only an Application as the platform context.
 */
package com.ixletor.vstb7.player

import android.app.Application
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.CoreLogger
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig

class PlayerBuilder {

	/* Obligatory */
	private var mediaURL: String = ""
	private var mediaType: MediaType = MediaType.DASH
	private var drmScheme: DRMScheme = DRMScheme.WIDEVINE

	/* Optional */
	private var downloadID: String = ""
	private var userAgent: String = "NexGenExoPlayer"
	private var drmLicenseURL: String? = null
	private var thumbnailPreviewEndpointUrl: String? = null
	private var thumbnailPreviewConfig: ThumbnailPreviewConfig? = null
	private var maxConcurrentThumbnailDownloads: Int? = null
	private var playbackProperties: PlaybackProperties = PlaybackProperties()
	/**
	 * Evaluated per builder instance, so each builder starts with the logger CoreLogger returns at
	 * construction.
	 */
	private var logger: Logger = CoreLogger.getLogger()

	fun mediaURL(url: String) = apply {
		mediaURL = url
	}

	fun mediaType(type: MediaType) = apply {
		mediaType = type
	}

	fun drmLicenseURL(url: String) = apply {
		drmLicenseURL = url
	}

	fun drmScheme(scheme: DRMScheme) = apply {
		drmScheme = scheme
	}

	fun logger(logger: Logger) = apply {
		this.logger = logger
	}

	fun playbackProperties(properties: PlaybackProperties) = apply {
		this.playbackProperties = properties
	}

	fun downloadID(id: String) = apply {
		downloadID = id
	}

	fun userAgent(agent: String) = apply {
		userAgent = agent
	}

	/**
	 * All three thumbnail fields are set together, so a later call that omits the optional
	 * arguments resets them to null.
	 */
	fun thumbnailPreviewProperties(thumbnailPreviewEndpointUrl: String,
								   maxConcurrentThumbnailDownloads: Int? = null,
								   thumbnailPreviewConfig: ThumbnailPreviewConfig? = null) = apply {
		this.thumbnailPreviewEndpointUrl = thumbnailPreviewEndpointUrl
		this.maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads
		this.thumbnailPreviewConfig = thumbnailPreviewConfig
	}

	fun build(platformContext: Any?): Player {
		// check throws IllegalStateException for a null or non-Application context, and it
		// smart-casts platformContext to Application for the constructor below.
		check(platformContext is Application)
		/* Use downloadID if available */
		val contentId = if (downloadID.isNotBlank()) downloadID else mediaURL
		// contentId is passed apart from mediaURL; for example, a downloadID of three spaces is
		// blank, so contentId falls back to mediaURL.
		return CorePlayer(mediaURL,
		                  mediaType,
		                  drmLicenseURL,
		                  drmScheme,
		                  contentId,
		                  platformContext, logger, userAgent, playbackProperties, thumbnailPreviewEndpointUrl, maxConcurrentThumbnailDownloads, this.thumbnailPreviewConfig)
	}
}

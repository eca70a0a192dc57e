package com.ixletor.vstb7.player.drm

/**
 * Defines the key request object
 * @param defaultLicenseURL     The default url to get the DRM license
 * @param data                  Contains the DRM license information
 * @param requestProperties     Contains the pair HTTP request headers/value
 */
data class DRMKeyRequest(val defaultLicenseURL: String, val data: ByteArray, val requestProperties: Map<String, String> = emptyMap())

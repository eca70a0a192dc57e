/*
 * Holds descriptive fields of a VAST ad as nullable strings, each defaulting to null so callers
 * set only what the ad supplies.
 */
package com.ixletor.vstb7.player.ad

data class AdVASTProperties(
    val adSystem : String? = null,
    val adTitle : String? = null,
    val adServingId : String? = null,
    val adId : String? = null,
    val creativeId : String? = null,
    val category : String? = null,
    val description : String? = null,
    val advertiser : String? = null,
    val pricing : String? = null,
    val survey : String? = null,
    val expires : String? = null
)

/*
 * Groups an ad's verification resources with an optional parameters string and vendor key, both
 * null by default.
 */
package com.ixletor.vstb7.player.ad.om

data class AdVerification(val verificationResources: List<VerificationResource>,
                          val verificationParameters: String? = null,
                          val vendorKey: String? = null)

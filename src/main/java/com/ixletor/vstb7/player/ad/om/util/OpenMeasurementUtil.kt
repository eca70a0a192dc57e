package com.ixletor.vstb7.player.ad.om.util

import com.ixletor.vstb7.player.ad.om.AdVerification

const val JS_RESOURCE_NAME = "JavaScriptResource"
const val JS_RESOURCE_ATTR_KEY_API_FRAMEWORK = "apiFramework"
const val JS_RESOURCE_ATTR_VAL_OMID = "omid"

/**
 * Find OM JavaScript URL given AdVerification parsed from VAST XML
 *
 * @param adVerification [AdVerification]
 */
fun findJavaScriptResourceURL(adVerification: AdVerification): String? {
    // Returns the value of the first JavaScriptResource whose apiFramework attribute is exactly
    // omid. Returns null when nothing matches, including for an empty list.
    return adVerification.verificationResources
            .find {JS_RESOURCE_NAME == it.name && it.attributes.containsKey(JS_RESOURCE_ATTR_KEY_API_FRAMEWORK) && JS_RESOURCE_ATTR_VAL_OMID == it.attributes[JS_RESOURCE_ATTR_KEY_API_FRAMEWORK]}
            ?.value
}

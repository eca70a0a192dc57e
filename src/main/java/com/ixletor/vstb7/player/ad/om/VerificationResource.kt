/*
 * One named resource with a string value and attributes; findJavaScriptResourceURL matches its
 * name and apiFramework attribute.
 */
package com.ixletor.vstb7.player.ad.om

data class VerificationResource(
        val name: String,
        val value: String,
        val attributes: Map<String, String>)

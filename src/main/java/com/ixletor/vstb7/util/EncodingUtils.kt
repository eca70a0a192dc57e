package com.ixletor.vstb7.util

import java.nio.charset.Charset

/**
 * Charset only affects the string-to-bytes step; "é" becomes two bytes in UTF-8.
 */
fun String.toBase64(charset: Charset = Charsets.UTF_8): String = encodeBase64(toByteArray(charset))

fun ByteArray.toBase64(): String = encodeBase64(this)

fun String.decodeBase64(): ByteArray = decodeBase64ToArray(this)
